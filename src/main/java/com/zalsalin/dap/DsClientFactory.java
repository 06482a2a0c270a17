/*
 * Chooses which client wrapper to build by probing three platform class names in a fixed order and
 * taking the first that loads. isDsClientAvailable runs the same probes without building anything.
 */
package com.zalsalin.dap;

import android.content.Context;
import android.util.Log;

final class DsClientFactory
{
    private static final String TAG = "DsClientFactory";

    private DsClientFactory(){
    }

    public static IDsClient createDsClient(Context context, DsClientEventListener listener) {
        IDsClient ds = null;

        // When several classes exist, the probe order decides the wrapper; the method returns null
        // when none loads.
        if (load("android.dolby.DsClient"))
            ds = new DsClient13Wrapper(context, listener);
        else if (load("android.media.dolby.DolbySurroundClient"))
            ds = new DsClient07Wrapper(context, listener);
        else if (load("android.media.dolby.DsClient"))
            ds = new DsClient10Wrapper(context, listener);

        return ds;
    }

    public static boolean isDsClientAvailable() {
        return load("android.dolby.DsClient") || load("android.media.dolby.DolbySurroundClient") || load("android.media.dolby.DsClient");
    }

    /**
     * Any Exception from Class.forName counts as absent.
     */
    private static boolean load(String className) {
        boolean retVal = false;
        try {
            Class.forName(className);
            Log.d(TAG, "DsClient is " + className);
            retVal = true;
        }
        catch (Exception e) {
            DLog.d(TAG, "Exception finding + '" + className + "' : " + e.getMessage());
        }
        return retVal;
    }
}

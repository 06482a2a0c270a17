/*
 * Adapts a platform audio-effect client, created by reflection, to the IDsClient interface and
 * relays its events to one DsClientEventListener. The constructor builds the client and a table of
 * four default parameter maps. init then registers this object for events and binds the service,
 * and release unbinds it. The connect and disconnect callbacks toggle a flag that gates setDsOn,
 * while the other calls go straight to the client and turn any exception into a log entry and a
 * default return value. setSelectedDolbyProfile combines selecting a profile with rewriting
 * single-valued parameters from the default table.
 */
package com.zalsalin.dap;

import android.content.Context;
import android.dolby.DsClient;
import android.dolby.DsClientSettings;
import android.dolby.IDsClientEvents;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Wrapper for the DS1.3 client
 */

class DsClient13Wrapper implements IDsClientEvents, IDsClient
{
    private static final String TAG = "DsClient13Wrapper";

    private DsClient mDsClient = null;
    /**
     * The class object and the raw instance are kept alongside the typed mDsClient so setDsOn can
     * look up methods by name and call whichever one this client provides; all three stay null if
     * construction fails.
     */
    private Class<?> mClientClass = null;
    private Object mClientInstance = null;
    /**
     * Only onClientConnected sets this, and onClientDisconnected or release clears it. While it is
     * false, setDsOn does nothing.
     */
    private boolean mDsClientConnected = false;
    /**
     * Set once init has bound the service; release unbinds and clears it.
     */
    private boolean mDsClientBound = false;
    /**
     * The same context is used to bind in init and to unbind in release.
     */
    private Context mContext = null;
    private DsClientEventListener mListener = null;
    /**
     * Indexed by profile number, from 0 for the first map built in the constructor up to 3. Each
     * map pairs a parameter key with the single value setSelectedDolbyProfile writes. The list
     * stays empty if the client could not be created, because the maps are built after it.
     */
    private ArrayList<HashMap<String,Integer>> mDsApParams=new ArrayList<HashMap<String,Integer>>();

    /**
     * Leaves the client, context and listener null, so init fails inside its try and never marks
     * the service bound.
     */
    public DsClient13Wrapper() {
        mDsClientConnected = false;
    }

    // Called by DsClientFactory
    public DsClient13Wrapper(Context context, DsClientEventListener listener) {
        mDsClientConnected = false;

        mContext = context;
        mListener = listener;

        // Any failure here, such as the class being absent, is logged and leaves mDsClient null.
        // Each later call that reaches the client then throws inside its own try and returns its
        // default, while release does nothing because init never set the bound flag.
        try {
            mClientClass = Class.forName("android.dolby.DsClient");

            // newInstance uses the public no-argument constructor, and the one object is kept both
            // raw and cast, so typed and reflective calls reach the same client.
            mClientInstance = mClientClass.newInstance();
            mDsClient = (DsClient)mClientInstance;

            // Dolby default audio processing parameters, one map per profile
            HashMap<String,Integer> profile1Map = new HashMap<String, Integer>();
            profile1Map.put("aoon",2);
            profile1Map.put("dea",5);
            profile1Map.put("ded",0);
            profile1Map.put("deon",1);
            profile1Map.put("dhrg",0);
            profile1Map.put("dhsb",96);
            profile1Map.put("dssa",10);
            profile1Map.put("dssb",96);
            profile1Map.put("dssf",200);
            profile1Map.put("dvla",7);
            profile1Map.put("dvle",1);
            profile1Map.put("dvme",0);
            profile1Map.put("geon",0);
            profile1Map.put("iea" ,10);
            profile1Map.put("ieon",0);
            profile1Map.put("ngon",2);
            profile1Map.put("plb" ,0);
            profile1Map.put("plmd",4);
            profile1Map.put("vdhe" ,2);
            profile1Map.put("vmb" ,144);
            profile1Map.put("vmon",2);
            profile1Map.put("vspe" ,2);

            mDsApParams.add(profile1Map);

            HashMap<String,Integer> profile2Map = new HashMap<String, Integer>();
            profile2Map.put("aoon",2);
            profile2Map.put("dea",7);
            profile2Map.put("ded",0);
            profile2Map.put("deon",0);
            profile2Map.put("dhrg",0);
            profile2Map.put("dhsb",48);
            profile2Map.put("dssa",10);
            profile2Map.put("dssb",0);
            profile2Map.put("dssf",200);
            profile2Map.put("dvla",4);
            profile2Map.put("dvle",1);
            profile2Map.put("dvme",0);
            profile2Map.put("geon",0);
            profile2Map.put("iea" ,10);
            profile2Map.put("ieon",1);
            profile2Map.put("ngon",2);
            profile2Map.put("plb" ,0);
            profile2Map.put("plmd",4);
            profile2Map.put("vdhe" ,2);
            profile2Map.put("vmb" ,144);
            profile2Map.put("vmon",2);
            profile2Map.put("vspe" ,2);

            mDsApParams.add(profile2Map);

            HashMap<String,Integer> profile3Map = new HashMap<String, Integer>();
            profile3Map.put("aoon",2);
            profile3Map.put("dea",7);
            profile3Map.put("ded",0);
            profile3Map.put("deon",0);
            profile3Map.put("dhrg",0);
            profile3Map.put("dhsb",0);
            profile3Map.put("dssa",10);
            profile3Map.put("dssb",0);
            profile3Map.put("dssf",200);
            profile3Map.put("dvla",0);
            profile3Map.put("dvle",1);
            profile3Map.put("dvme",0);
            profile3Map.put("geon",0);
            profile3Map.put("iea" ,10);
            profile3Map.put("ieon",0);
            profile3Map.put("ngon",2);
            profile3Map.put("plb" ,0);
            profile3Map.put("plmd",4);
            profile3Map.put("vdhe" ,2);
            profile3Map.put("vmb" ,144);
            profile3Map.put("vmon",2);
            profile3Map.put("vspe" ,2);

            mDsApParams.add(profile3Map);

            HashMap<String,Integer> profile4Map = new HashMap<String, Integer>();
            profile4Map.put("aoon",2);
            profile4Map.put("dea",10);
            profile4Map.put("ded",0);
            profile4Map.put("deon",1);
            profile4Map.put("dhrg",0);
            profile4Map.put("dhsb",0);
            profile4Map.put("dssa",10);
            profile4Map.put("dssb",0);
            profile4Map.put("dssf",200);
            profile4Map.put("dvla",0);
            profile4Map.put("dvle",0);
            profile4Map.put("dvme",0);
            profile4Map.put("geon",0);
            profile4Map.put("iea" ,10);
            profile4Map.put("ieon",0);
            profile4Map.put("ngon",2);
            profile4Map.put("plb" ,0);
            profile4Map.put("plmd",4);
            profile4Map.put("vdhe" ,0);
            profile4Map.put("vmb" ,144);
            profile4Map.put("vmon",0);
            profile4Map.put("vspe" ,0);

            mDsApParams.add(profile4Map);
            Log.i(TAG, "DS client1.3 created on thread:"+Thread.currentThread().getName()+" id:"+Thread.currentThread().getId());
        }
        catch (Exception e) {
            Log.e(TAG, "Exception creating DS client: " + e.getMessage());
            e.printStackTrace();
        }
    }


    // IDsClientEvents callbacks
    public void onClientConnected() {
        // The flag is set before the listener is told, so a listener that calls setDsOn from
        // inside this callback already passes its guard.
        Log.d(TAG, "-> onClientConnected " +Thread.currentThread().getName()+" id:"+Thread.currentThread().getId());
        mDsClientConnected = true;
        mListener.onClientConnected();
        DLog.d(TAG, "<- onClientConnected:" + mDsClientConnected);
    }

    public void onClientDisconnected() {
        DLog.d(TAG, "-> onClientDisconnected");
        // Cleared before notifying, so any setDsOn the listener issues in response is ignored.
        mDsClientConnected = false;
        mListener.onClientDisconnected();
        DLog.d(TAG, "<- onClientDisconnected:" + mDsClientConnected);
    }

    /**
     * Forwarded under the listener's own method name; this and the other relayed events make no
     * connection check.
     */
    public void onDsOn(boolean dsOn) {
        DLog.d(TAG, "-> onDolbySurroundOn");
        mListener.onDolbySurroundOn(dsOn);
    }

    public void onProfileNameChanged(int profile, String name) {
        mListener.onProfileNameChanged(profile, name);
    }

    public void onProfileSelected(int profile) {
        DLog.d(TAG, "-> onProfileSelected");
        mListener.onProfileSelected(profile);
    }

    public void onProfileSettingsChanged(int profile) {
        DLog.d(TAG, "-> onProfileSettingsChanged");
        mListener.onProfileSettingsChanged(profile);
    }

    /**
     * Only logged: DsClientEventListener has no method for equalizer changes, so this event goes
     * no further.
     */
    public void onEqSettingsChanged(int profile, int band) {
        DLog.d(TAG, "-> onEqSettingsChanged");
    }


    // IDsClient calls
    public void init() {
        try {
            Log.i(TAG, "Binding DS1.3+ Service");
            // The listener is registered before binding so the connect callback reaches this
            // wrapper. Until it arrives, setDsOn stays a no-op.
            mDsClient.setEventListener(this);
            // mDsClientBound is set only after bindDsService returns without throwing, so a failed
            // bind leaves release with nothing to undo.
            mDsClient.bindDsService(mContext);
            mDsClientBound = true;
        }
        catch (Exception e) {
            Log.e(TAG, "Exception binding DS client: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * When not connected, the request is dropped without a log entry and is not retried once the
     * connection arrives.
     */
    public void setDsOn(boolean on) {
        if (mDsClientConnected) {
            try {
                // First try to call DS1.5 function:
                DLog.d(TAG, "->setDsOn on/off:" + mDsClient.getDsOn() + " changed to:" + on);
                // The checked variant is looked up by name first. If the client lacks it, or the
                // call throws, control falls to the catch and the plain setDsOn is tried. The
                // getDsOn call in the log line above sits in the same try, so an exception there
                // also diverts to the fallback.
                mClientClass.getMethod("setDsOnChecked", boolean.class).invoke(mClientInstance, on);
                DLog.d(TAG, "->DS1.5 setDsOnChecked");
            }
            catch (Exception e) {
                Log.e(TAG, "Exception setting DS client " + (on ? "on" : "off") + " (checked) : " + e.getMessage());
                try {
                    // Call DS1.3 function
                    DLog.d(TAG, "->DS1.3 setDsOn on/off:" + mDsClient.getDsOn() + " changed to:" + on);
                    // If this fallback also fails, only the error is logged and the caller gets no
                    // signal.
                    mClientClass.getMethod("setDsOn", boolean.class).invoke(mClientInstance, on);
                }
                catch (Exception e2) {
                    Log.e(TAG, "Exception setting DS client " + (on ? "on" : "off") + " : " + e2.getMessage());
                    e2.printStackTrace();
                }
            }
        }
    }

    /**
     * As in the other getters below, an exception is logged and the initial value is returned,
     * here false, so a caller cannot tell a failure from a real off state.
     */
    public boolean getDsOn() {
        boolean ret = false;
        try {
            ret = mDsClient.getDsOn();
            DLog.d(TAG, "->getDsOn: " + ret);
        }
        catch (Exception e) {
            Log.e(TAG, "Exception getting DS client on state : " + e.getMessage());
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Returns 0 on failure, so a caller looping over profiles does nothing.
     */
    public int getProfileCount() {
        int ret = 0;
        try {
            ret = mDsClient.getProfileCount();
            DLog.d(TAG, "->getProfileCount: " + ret);
        }
        catch (Exception e) {
            Log.e(TAG, "Exception getting number of DS profiles : " + e.getMessage());
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * A null from the client also ends up here as null, because the toString call in the log
     * throws into the catch.
     */
    public String[] getProfileNames() {
        String[] ret = null;
        try {
            ret = mDsClient.getProfileNames();
            DLog.d(TAG, "->getProfileNames: " + ret.toString());
        }
        catch (Exception e) {
            Log.e(TAG, "Exception getting DS profile names : " + e.getMessage());
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Selects the profile first, then, for profiles 0 to 3, walks that profile's default map and
     * overwrites each parameter the client reports as a one-element array whose value differs.
     * Example: for profile 1 the default for dea is 7; a read of [5] becomes [7] and is written
     * back, while a read of [7] or a two-element array causes no write. Profile 4 or -1 is only
     * selected. HashMap iteration gives no fixed order of writes.
     */
    public void setSelectedDolbyProfile(int profile) {
        try {
            mDsClient.setSelectedProfile(profile);
            if ( profile>=0 && profile<mDsApParams.size()) {
                HashMap<String,Integer>  theApParams = mDsApParams.get(profile);
                Iterator<Map.Entry<String,Integer>> it = theApParams.entrySet().iterator();
                while (it.hasNext()) {
                    Map.Entry<String,Integer> pair = it.next();

                    String key = pair.getKey();
                    Integer value = pair.getValue();
                    // An exception from any read or write ends the loop, leaving some parameters
                    // changed and others not; the catch below only logs it.
                    int[] readParams= mDsClient.getDsApParam(key);
                    // Only single-valued parameters are overwritten with the Dolby default
                    if ( readParams.length==1) {
                        DLog.d(TAG, "ak params, profile: "+profile+ " key: "+key + " OEM setting:"+ readParams[0] + " Dolby setting:"+value);

                        // value is unboxed to int for this comparison, so numbers are compared,
                        // not references.
                        if ( value !=readParams[0] )
                        {
                            // The array from the client is edited in place and passed back, so the
                            // write keeps its length of one.
                            readParams[0]=value;
                            mDsClient.setDsApParam(key,readParams);
                        }
                    }
                }
            }
        }
        catch (Exception e)
        {
            Log.e(TAG, "Exception selecting Dolby Default DS profile '" + profile + "' : " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Selects without touching any parameter, unlike setSelectedDolbyProfile.
     */
    public void setSelectedProfile(int profile) {
        try {
            mDsClient.setSelectedProfile(profile);
            DLog.d(TAG, "->setSelectedProfile : " + profile);
        }
        catch (Exception e) {
            Log.e(TAG, "Exception selecting DS profile '" + profile + "' : " + e.getMessage());
            e.printStackTrace();
        }
    }

    public int getSelectedProfile() {
        int ret = 0;
        try {
            ret = mDsClient.getSelectedProfile();
            DLog.d(TAG, "->getSelectedProfile : " + ret);
        }
        catch (Exception e) {
            Log.e(TAG, "Exception getting DS profile : " + e.getMessage());
            e.printStackTrace();
        }
        return ret;
    }

    public void setProfileSettings(int profile, Object settings) {
        // The interface passes settings as Object; anything that is not a DsClientSettings, null
        // included, is dropped without a log entry.
        if (settings instanceof DsClientSettings) {
            try {
                mDsClient.setProfileSettings(profile, (DsClientSettings)settings);
            }
            catch (Exception e) {
                Log.e(TAG, "Exception setting DS profile settings : " + e.getMessage());
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns null on failure; on success the client's own settings type is returned behind
     * Object.
     */
    public Object getProfileSettings(int profile) {
        DsClientSettings ret = null;
        try {
            ret = mDsClient.getProfileSettings(profile);
        }
        catch (Exception e) {
            Log.e(TAG, "Exception setting DS profile settings : " + e.getMessage());
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * As in the other setters, errors are only logged and the caller is not told.
     */
    public void resetProfile(int profile) {
        try {
            mDsClient.resetProfile(profile);
        }
        catch (Exception e) {
            Log.e(TAG, "Exception resetting DS profile '" + profile + "' : " + e.getMessage());
            e.printStackTrace();
        }
    }

    public void setProfileName(int profile, String name) {
        try {
            mDsClient.setProfileName(profile, name);
        }
        catch (Exception e) {
            Log.e(TAG, "Exception setting DS profile '" + profile + "' name : " + e.getMessage());
            e.printStackTrace();
        }
    }

    public String getDsVersion() {
        String ret = null;
        try {
            ret = mDsClient.getDsVersion();
        }
        catch (Exception e) {
            Log.e(TAG, "Exception getting DS version : " + e.getMessage());
            e.printStackTrace();
        }
        return ret;
    }

    public String getDsApVersion() {
        String ret = null;
        try {
            ret = mDsClient.getDsApVersion();
        }
        catch (Exception e) {
            Log.e(TAG, "Exception getting DS library version : " + e.getMessage());
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Returns false on failure, which reads the same as an unmodified profile.
     */
    public boolean isProfileModified(int profile) {
        boolean ret = false;
        try {
            ret = mDsClient.isProfileModified(profile);
        }
        catch (Exception e) {
            Log.e(TAG, "Exception checking DS profile '" + profile + "' is modified: " + e.getMessage());
            e.printStackTrace();
        }
        return ret;
    }

    public void setIeqPreset(int profile, int preset) {
        try {
            mDsClient.setIeqPreset(profile, preset);
        }
        catch (Exception e) {
            Log.e(TAG, "Exception setting DS IEQ preset '" + preset +  "' : "+ e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Returns 0 on failure, which cannot be told apart from a real preset 0.
     */
    public int getIeqPreset(int profile) {
        int ret = 0;
        try {
            ret = mDsClient.getIeqPreset(profile);
        }
        catch (Exception e) {
            Log.e(TAG, "Exception getting DS IEQ preset : " + e.getMessage());
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Unbinds whenever init has bound the service, connected yet or not. The flags are cleared
     * first so setDsOn stops, and the event listener is removed before unbinding. There is no try,
     * so client exceptions reach the caller.
     */
    public void release() {
        if (mDsClientBound) {
            DLog.d(TAG, "Unbinding DS1.3+ client");
            mDsClientBound = false;
            mDsClientConnected = false;
            mDsClient.setEventListener(null);
            mDsClient.unBindDsService(mContext);
        }
    }

    public void setNonPersistentMode(boolean on) {
        try {
            mDsClient.setNonPersistentMode(on);
        }
        catch (Exception e) {
            Log.e(TAG, "Exception setting DS non-persistent mode: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Returns 0 on failure.
     */
    public int getBandCount() {
        int ret = 0;
        try {
            ret = mDsClient.getBandCount();
        }
        catch (Exception e) {
            Log.e(TAG, "Exception getting DS band count: " + e.getMessage());
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Returns null on failure.
     */
    public int[] getBandFrequencies() {
        int[] ret = null;
        try {
            ret = mDsClient.getBandFrequencies();
        }
        catch (Exception e) {
            Log.e(TAG, "Exception getting DS band frequencies: " + e.getMessage());
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * profile, cmd and data go to the client unchanged.
     */
    public void setGeq(int profile, int cmd, float[] data) {
        try {
            mDsClient.setGeq(profile, cmd, data);
        }
        catch (Exception e) {
            Log.e(TAG, "Exception setting DS GEQ: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Returns null on failure.
     */
    public float[] getGeq(int profile, int cmd) {
        float[] ret = null;
        try {
            ret = mDsClient.getGeq(profile, cmd);
        }
        catch (Exception e) {
            Log.e(TAG, "Exception getting DS GEQ: " + e.getMessage());
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Writes a raw parameter with no check against the default table, unlike
     * setSelectedDolbyProfile.
     */
    public void setDsApParam(String key, int[] value) {
        try {
            mDsClient.setDsApParam(key, value);
        }
        catch (Exception e) {
            Log.e(TAG, "Exception setting DS internal parameteres: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Returns null when the client throws. setSelectedDolbyProfile calls the client directly
     * instead, so its own read failures end its loop.
     */
    public int[] getDsApParam(String key) {
        int[] ret = null;
        try {
            ret = mDsClient.getDsApParam(key);
        }
        catch (Exception e) {
            Log.e(TAG, "Exception getting DS internal parameteres: " + e.getMessage());
            e.printStackTrace();
        }
        return ret;
    }
}

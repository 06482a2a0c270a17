package com.lanlaza.nexplayerengine;

import android.util.Log;

/**
 * Debug log of the caption renderer, passed on to android.util.Log.
 */
public class NexLog {
    public static void d(String tag, String message) {
        Log.d(tag, message);
    }
}

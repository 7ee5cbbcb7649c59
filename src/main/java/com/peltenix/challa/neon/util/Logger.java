/*
 * Sends debug and error messages to logcat under one tag.
 */
package com.peltenix.challa.neon.util;

import android.util.Log;

/**
 * Writes the app's messages to logcat under one tag.
 */
public class Logger {

    private static final String TAG = "ChallaNeon";

    public static void log(String msg) {
        // String.valueOf turns a null message into "null".
        Log.d(TAG, String.valueOf(msg));
    }

    public static void logException(String msg, Throwable t) {
        Log.e(TAG, String.valueOf(msg), t);
    }
}

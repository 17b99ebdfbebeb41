package com.solsavan.teutilslib;

import android.util.Log;

/**
 * The app's logger: writes to the Android log under the given priority and tag.
 */
public class TELogger {

    private static final String TAG = "TE";

    public static void log(int level, String tag, String msg) {
        Log.println(level, tag, String.valueOf(msg));
    }

    public static void log(String msg) {
        Log.i(TAG, String.valueOf(msg));
    }
}

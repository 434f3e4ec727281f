/*
 * Writes debug, warning and error messages to the Android log under one fixed tag. String.valueOf
 * turns a null message into "null".
 */
package com.priterex.android.essentialkit.utilities;

import android.util.Log;

public class Logger {

    private static final String TAG = "NativePlugin";

    public static void debug(String message) {
        Log.d(TAG, String.valueOf(message));
    }

    public static void warning(String message) {
        Log.w(TAG, String.valueOf(message));
    }

    public static void error(String message) {
        Log.e(TAG, String.valueOf(message));
    }
}

/*
 * Reads, writes and removes single string values in a named SharedPreferences file opened with the
 * given mode. The writes use commit, which stores the change before returning.
 */
package com.priterex.android.essentialkit.utilities;

import android.content.Context;

public class SharedPreferencesUtil {

    /**
     * The value stored under key in the preferences file, null when absent.
     */
    public static String getKey(String file, int mode, Context context, String key) {
        return context.getSharedPreferences(file, mode).getString(key, null);
    }

    public static void setKey(String file, int mode, Context context, String key, String value) {
        context.getSharedPreferences(file, mode).edit().putString(key, value).commit();
    }

    public static void deleteKey(String file, int mode, Context context, String key) {
        context.getSharedPreferences(file, mode).edit().remove(key).commit();
    }
}

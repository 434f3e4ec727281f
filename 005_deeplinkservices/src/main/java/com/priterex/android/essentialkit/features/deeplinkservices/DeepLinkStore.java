/*
 * Persists at most one pending launch deep link under a single key in a private shared-preferences
 * file. Saving replaces any earlier value, and the get, save and delete methods all address the
 * same file and key.
 */
package com.priterex.android.essentialkit.features.deeplinkservices;

import android.content.Context;

import com.priterex.android.essentialkit.utilities.SharedPreferencesUtil;

public class DeepLinkStore {

    /**
     * Changing either name leaves links saved under the old names unreadable.
     */
    private static final String SAVED_KEYS_FILE = "essential-kit-saved-deep-link-keys-data";
    private static final String LAUNCH_DEEP_LINK_KEY = "launch-deep-link";

    public static String getLaunchDeepLink(Context context)
    {
        return SharedPreferencesUtil.getKey(SAVED_KEYS_FILE, Context.MODE_PRIVATE, context, LAUNCH_DEEP_LINK_KEY);
    }

    public static void saveLaunchDeepLink(Context context, String value)
    {
        SharedPreferencesUtil.setKey(SAVED_KEYS_FILE, Context.MODE_PRIVATE, context, LAUNCH_DEEP_LINK_KEY, value);
    }

    public static void deleteLaunchDeepLink(Context context)
    {
        SharedPreferencesUtil.deleteKey(SAVED_KEYS_FILE, Context.MODE_PRIVATE, context, LAUNCH_DEEP_LINK_KEY);
    }
}

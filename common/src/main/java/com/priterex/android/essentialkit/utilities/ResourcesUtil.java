package com.priterex.android.essentialkit.utilities;

import android.content.Context;
import android.content.res.Resources;

public class ResourcesUtil {

    /**
     * The app's string resource of that name; null when there is none.
     */
    public static String getString(Context context, String name) {
        Resources resources = context.getResources();
        int id = resources.getIdentifier(name, "string", context.getPackageName());
        return id == 0 ? null : resources.getString(id);
    }
}

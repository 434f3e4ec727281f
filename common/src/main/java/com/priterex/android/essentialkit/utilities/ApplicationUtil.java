/*
 * Static helpers that ask the Context and PackageManager about the app itself: its permission,
 * label, foreground state, launcher activity and whether another package is installed. Each lookup
 * failure is turned into a null or false return instead of an exception.
 */
package com.priterex.android.essentialkit.utilities;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

public class ApplicationUtil {

    public static boolean hasPermission(Context context, String permission) {
        return PermissionUtil.hasPermission(context, permission);
    }

    /**
     * The app's label.
     */
    public static String getApplicationName(Context context) {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }

    /**
     * 1 while the app is in the foreground, else 0.
     */
    public static int getAppState(Context context) {
        ActivityManager.RunningAppProcessInfo processInfo = new ActivityManager.RunningAppProcessInfo();
        // Fills processInfo for the calling process.
        ActivityManager.getMyMemoryState(processInfo);
        // Only IMPORTANCE_FOREGROUND gives 1; a visible or background importance gives 0.
        return processInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND ? 1 : 0;
    }

    /**
     * The class of the package's launcher activity; null when it has none.
     */
    public static Class<?> getMainLauncherActivity(Context context) {
        Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // A package without a launcher activity gets no launch intent, so both null cases log and
        // return null.
        if (launchIntent == null || launchIntent.getComponent() == null) {
            Logger.error("No launcher activity found for " + context.getPackageName());
            return null;
        }

        try {
            // The class is loaded by name, so it must be on this app's class path; otherwise the
            // result is null.
            return Class.forName(launchIntent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            Logger.error("Launcher activity class not found : " + e.getMessage());
            return null;
        }
    }

    public static boolean isPackageInstalled(Context context, String packageName) {
        try {
            // Any package the PackageManager cannot resolve, including one not visible to this
            // app, throws NameNotFoundException and is reported as not installed.
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}

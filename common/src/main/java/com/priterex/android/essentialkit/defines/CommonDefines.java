package com.priterex.android.essentialkit.defines;

public class CommonDefines {

    /**
     * Folder, under the app's cache dir, for the files that features write to share or return.
     */
    public static final String SHARING_DIR = "sharing";
}

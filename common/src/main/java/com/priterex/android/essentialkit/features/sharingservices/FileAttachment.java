/*
 * Pairs a URI with a MIME type for sharing intents. One factory wraps an existing URI; the other
 * first writes raw bytes to a cache file under CommonDefines.SHARING_DIR and uses that file's URI.
 */
package com.priterex.android.essentialkit.features.sharingservices;

import android.content.Context;
import android.net.Uri;

import com.priterex.android.essentialkit.defines.CommonDefines;
import com.priterex.android.essentialkit.utilities.FileUtil;
import com.priterex.android.essentialkit.utilities.Logger;

public class FileAttachment
{
    /**
     * Public and mutable; ShareSheet reads it to grant read permission to receiving apps.
     */
    public Uri    uri;
    public String mimeType;

    private FileAttachment(Uri uri, String mimeType)
    {
        this.uri = uri;
        this.mimeType = mimeType;
    }


    /**
     * Creates file attachment object from uri
     */
    public static FileAttachment create(Uri uri, String mimeType)
    {
        return new FileAttachment(uri, mimeType);
    }


    /**
     * Creates file attachment object from raw data, stored in the local cache
     */
    public static FileAttachment create(Context applicationContext, byte[] data, String mimeType, String fileName)
    {

        Logger.error("fileName : " + fileName);
        // Null data yields a null attachment instead of a file, so callers can end up appending
        // null to their lists.
        if (data == null)
        {
            return null;
        }

        Uri fileUri = FileUtil.createLocalCacheFileUri(applicationContext, data, data.length, CommonDefines.SHARING_DIR, fileName);

        return new FileAttachment(fileUri, mimeType);
    }
}

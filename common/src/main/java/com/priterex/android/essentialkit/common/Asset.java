package com.priterex.android.essentialkit.common;

import android.content.Context;
import android.net.Uri;

import com.priterex.android.essentialkit.utilities.FileUtil;
import com.priterex.android.essentialkit.utilities.Logger;

import java.io.InputStream;

/**
 * A media item (an image) known by its uri; the game reads its bytes through getBytes.
 */
public class Asset {

    private final Context context;
    private final Uri uri;

    private Asset(Context context, Uri uri) {
        this.context = context;
        this.uri = uri;
    }

    /**
     * The asset's bytes, read from its uri through the ContentResolver; null when they can't be read.
     */
    public byte[] getBytes() {
        try (InputStream input = context.getContentResolver().openInputStream(uri)) {
            return FileUtil.readAll(input);
        } catch (Exception e) {
            Logger.error("Failed reading asset " + uri + " : " + e);
            return null;
        }
    }

    public static class Builder {

        private final Context context;
        private Uri uri;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder withUri(Uri uri) {
            this.uri = uri;
            return this;
        }

        public Asset build() {
            return new Asset(context, uri);
        }
    }
}

package com.priterex.android.essentialkit.common;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Serves the files under the app's cache dir as content:// uris, so that other apps (a mail or
 * share target, the camera) can read or write the files the features hand them. The app's manifest
 * declares it with the authority getAuthority gives and android:grantUriPermissions="true".
 */
public class CacheFileProvider extends ContentProvider {

    public static String getAuthority(Context context) {
        return context.getPackageName() + ".cachefileprovider";
    }

    /**
     * The uri of a file under the cache dir; null for a file elsewhere.
     */
    public static Uri getUri(Context context, File file) {
        String cacheDir = context.getCacheDir().getAbsolutePath() + "/";
        String path = file.getAbsolutePath();
        if (!path.startsWith(cacheDir)) {
            return null;
        }
        return new Uri.Builder().scheme("content").authority(getAuthority(context))
                .encodedPath(Uri.encode(path.substring(cacheDir.length()), "/")).build();
    }

    /**
     * The cache file behind one of this provider's uris; null for any other uri.
     */
    public static File getFile(Context context, Uri uri) {
        if (!"content".equals(uri.getScheme()) || !getAuthority(context).equals(uri.getAuthority())) {
            return null;
        }
        File cacheDir = context.getCacheDir();
        File file = new File(cacheDir, uri.getPath());
        try {
            // A path that climbs out of the cache dir (..) is not served.
            return file.getCanonicalPath().startsWith(cacheDir.getCanonicalPath() + "/") ? file : null;
        } catch (IOException e) {
            return null;
        }
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        File file = getFile(getContext(), uri);
        if (file == null) {
            throw new FileNotFoundException(uri.toString());
        }
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        File file = getFile(getContext(), uri);
        if (file == null) {
            return null;
        }
        MatrixCursor cursor = new MatrixCursor(new String[] { OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE });
        cursor.addRow(new Object[] { file.getName(), file.length() });
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        String extension = MimeTypeMap.getFileExtensionFromUrl(uri.toString());
        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        return type != null ? type : "application/octet-stream";
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        File file = getFile(getContext(), uri);
        return file != null && file.delete() ? 1 : 0;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("Files are written by the features, not inserted");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("Files are written by the features, not updated");
    }
}

package com.priterex.android.essentialkit.utilities;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.priterex.android.essentialkit.common.CacheFileProvider;
import com.priterex.android.essentialkit.common.interfaces.IMonitorFileResultListener;
import com.priterex.android.essentialkit.features.sharingservices.FileAttachment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

public class FileUtil {

    /**
     * How long monitorFile waits for a file, and how often it looks.
     */
    private static final long MONITOR_TIMEOUT_MILLIS = 10000;
    private static final long MONITOR_INTERVAL_MILLIS = 50;

    /**
     * The file called name in dir under the app's cache dir; dir is created when missing.
     */
    public static File getLocalFile(Context context, String dir, String name) {
        File folder = new File(context.getCacheDir(), dir);
        folder.mkdirs();
        return new File(folder, name);
    }

    /**
     * Writes the first length bytes of data to the cache file and returns its uri. With null data
     * no file is left behind, so that whoever is handed the uri writes a fresh one.
     */
    public static Uri createLocalCacheFileUri(Context context, byte[] data, int length, String dir, String name) {
        File file = getLocalFile(context, dir, name);
        if (data == null) {
            file.delete();
        } else if (getSavedFile(data, length, file.getParentFile(), name, false) == null) {
            return null;
        }
        return getUriFromFile(context, file);
    }

    /**
     * A content uri that other apps can be granted, for a file under the cache dir (see
     * CacheFileProvider); a file uri for a file elsewhere.
     */
    public static Uri getUriFromFile(Context context, File file) {
        Uri uri = CacheFileProvider.getUri(context, file);
        return uri != null ? uri : Uri.fromFile(file);
    }

    /**
     * Writes the image at source to destination, scaled down so that neither side exceeds maxSize;
     * an image within maxSize is written unchanged.
     */
    public static void limitImageToMaxResolution(Context context, int maxSize, Uri source, File destination) {
        try {
            byte[] data;
            try (InputStream input = context.getContentResolver().openInputStream(source)) {
                data = readAll(input);
            }

            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(data, 0, data.length, bounds);
            int largestSide = Math.max(bounds.outWidth, bounds.outHeight);

            if (largestSide > maxSize) {
                Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
                float scale = (float) maxSize / largestSide;
                int width = Math.max(1, Math.round(bitmap.getWidth() * scale));
                int height = Math.max(1, Math.round(bitmap.getHeight() * scale));
                Bitmap scaled = Bitmap.createScaledBitmap(bitmap, width, height, true);
                Bitmap.CompressFormat format = "image/png".equals(bounds.outMimeType) ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG;
                ByteArrayOutputStream output = new ByteArrayOutputStream();
                scaled.compress(format, 100, output);
                data = output.toByteArray();
            }

            try (FileOutputStream output = new FileOutputStream(destination)) {
                output.write(data);
            }
        } catch (Exception e) {
            Logger.error("Failed limiting image resolution : " + e);
        }
    }

    /**
     * Writes the first length bytes of data to name in dir, creating dir; append adds to an existing
     * file. Returns the file's path, null on failure.
     */
    public static String getSavedFile(byte[] data, int length, File dir, String name, boolean append) {
        File file = new File(dir, name);
        dir.mkdirs();
        try (FileOutputStream output = new FileOutputStream(file, append)) {
            output.write(data, 0, length);
            return file.getAbsolutePath();
        } catch (Exception e) {
            Logger.error("Failed saving file " + file + " : " + e);
            return null;
        }
    }

    /**
     * Waits, off the calling thread, until the file at path exists and has stopped growing, then
     * reports onResult(true, file); reports onResult(false, file) when it does not within the wait.
     */
    public static void monitorFile(String path, final IMonitorFileResultListener listener) {
        final File file = new File(path);
        new Thread(new Runnable() {
            @Override
            public void run() {
                long deadline = System.currentTimeMillis() + MONITOR_TIMEOUT_MILLIS;
                long lastLength = -1;
                while (System.currentTimeMillis() < deadline) {
                    long length = file.exists() ? file.length() : -1;
                    if (length > 0 && length == lastLength) {
                        listener.onResult(true, file);
                        return;
                    }
                    lastLength = length;
                    try {
                        Thread.sleep(MONITOR_INTERVAL_MILLIS);
                    } catch (InterruptedException e) {
                        break;
                    }
                }
                Logger.warning("File not ready : " + file);
                listener.onResult(false, file);
            }
        }).start();
    }

    /**
     * Deletes the local files behind the attachments.
     */
    public static void deleteFileAttachments(Context context, List<FileAttachment> attachments) {
        for (FileAttachment attachment : attachments) {
            if (attachment == null || attachment.uri == null) {
                continue;
            }
            File file = "file".equals(attachment.uri.getScheme()) ? new File(attachment.uri.getPath()) : CacheFileProvider.getFile(context, attachment.uri);
            if (file != null) {
                file.delete();
            }
        }
    }

    public static byte[] readAll(InputStream input) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int length;
        while ((length = input.read(buffer)) != -1) {
            output.write(buffer, 0, length);
        }
        return output.toByteArray();
    }
}

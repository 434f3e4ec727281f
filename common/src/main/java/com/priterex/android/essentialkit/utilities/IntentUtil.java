/*
 * Builds Intents for picking media from the gallery, for capturing a camera image into a
 * caller-supplied Uri, and for sending file attachments. Each method only builds and returns the
 * Intent; starting it and reading the result is up to the caller. buildIntent turns the
 * attachments into a stream extra, a single mime type and a ClipData so that the receiving app can
 * read every uri.
 */
package com.priterex.android.essentialkit.utilities;

import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

import com.priterex.android.essentialkit.features.sharingservices.FileAttachment;

import java.util.ArrayList;
import java.util.List;

public class IntentUtil {

    /**
     * Picks one item of mimeType from the device's gallery.
     */
    public static Intent getGalleryIntent(String mimeType) {
        Intent intent = new Intent(Intent.ACTION_PICK);
        // Data and type are set in one call because setData alone clears the type and setType
        // alone clears the data.
        intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, mimeType);
        return intent;
    }

    /**
     * Captures an image into output.
     */
    public static Intent getCameraIntent(Context context, Uri output) {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, output);
        // The grant flags let the camera app write the captured image into output.
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        return intent;
    }

    /**
     * An intent for action carrying the attachments as streams with their mime type, readable by
     * the receiving app, and aimed at packageName when it is not null. Several attachments make a
     * SEND_MULTIPLE of a send.
     */
    public static Intent buildIntent(String action, Uri data, String packageName, List<FileAttachment> attachments) {
        Intent intent = new Intent(action);
        if (data != null) {
            intent.setData(data);
        }
        if (packageName != null) {
            intent.setPackage(packageName);
        }

        ArrayList<Uri> uris = new ArrayList<>();
        String mimeType = null;
        for (FileAttachment attachment : attachments) {
            if (attachment == null || attachment.uri == null) {
                continue;
            }
            uris.add(attachment.uri);
            mimeType = mimeType == null || mimeType.equals(attachment.mimeType) ? attachment.mimeType : "*/*";
        }

        // Null attachments and attachments without a uri are skipped, so with none left the intent
        // is plain text with no stream.
        if (uris.isEmpty()) {
            intent.setType("text/plain");
            return intent;
        }

        intent.setType(mimeType);
        // Only ACTION_SEND becomes SEND_MULTIPLE. For any other action, only the first uri goes
        // into EXTRA_STREAM, but every uri still goes into the ClipData.
        if (uris.size() > 1 && Intent.ACTION_SEND.equals(action)) {
            intent.setAction(Intent.ACTION_SEND_MULTIPLE);
            intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        } else {
            intent.putExtra(Intent.EXTRA_STREAM, uris.get(0));
        }

        // Listing every uri in the ClipData is what makes FLAG_GRANT_READ_URI_PERMISSION cover all
        // of them.
        ClipData clipData = ClipData.newRawUri(null, uris.get(0));
        for (int i = 1; i < uris.size(); i++) {
            clipData.addItem(new ClipData.Item(uris.get(i)));
        }
        intent.setClipData(clipData);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        return intent;
    }
}

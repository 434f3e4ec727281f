/*
 * Drives MediaServices on a Robolectric Activity by playing each party it deals with: the system
 * permission dialog, a gallery picker, the camera app and the MediaStore provider. The helpers
 * take the next activity started for result as an Intent for the test to answer, idling the main
 * looper so that posted work and result delivery run. The tests cover access status before and
 * after the user's answer, picked and captured images scaled so neither side exceeds 2048, failure
 * on cancel or missing output, and saved bytes stored as a MediaStore row together with its file.
 */
package com.priterex.android.essentialkit.features.mediaservices;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import com.priterex.android.essentialkit.common.Asset;
import com.priterex.android.essentialkit.common.ByteBuffer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MediaServicesTest {

    /** The device's MediaStore: keeps the rows inserted and updated, and the bytes written. */
    public static class MediaStoreProvider extends ContentProvider {
        /**
         * Each insert appends one row, and the row's index is the id in the returned uri, so the
         * first insert gets id 0.
         */
        final List<ContentValues> rows = new ArrayList<>();
        boolean refuseWrites;

        public boolean onCreate() { return true; }

        public Uri insert(Uri uri, ContentValues values) {
            // The values are copied, so later changes by the caller do not alter the stored row.
            rows.add(new ContentValues(values));
            return ContentUris.withAppendedId(uri, rows.size() - 1);
        }

        public int update(Uri uri, ContentValues values, String where, String[] args) {
            // Looks the row up by the id in the uri and merges in the new values, so a later
            // IS_PENDING of 0 replaces an earlier one.
            rows.get((int) ContentUris.parseId(uri)).putAll(values);
            return 1;
        }

        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // With refuseWrites set, every openFile fails the way a full disk would.
            if (refuseWrites) throw new FileNotFoundException("storage full");
            // The mode string, such as "w", is parsed into ParcelFileDescriptor flags, and the
            // bytes go to a cache file named after the id (media0 for the first row).
            return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.parseMode(mode));
        }

        /**
         * file(uri) lets a test read back the bytes written for an entry.
         */
        File file(Uri uri) { return new File(getContext().getCacheDir(), "media" + ContentUris.parseId(uri)); }
        public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        public int delete(Uri u, String s, String[] a) { return 0; }
        public String getType(Uri u) { return null; }
    }

    /** What the game's listeners were told. */
    static class Result implements IMediaServices.IMediaAssetSelectionListener, IMediaServices.ISaveAssetToGalleryListener {
        Asset asset;
        String error;
        boolean saved;
        public void onSuccess(Asset asset) { this.asset = asset; }
        public void onSuccess() { saved = true; }
        public void onFailure(String error) { this.error = error; }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    /**
     * Built on the Activity, because permission requests and activity results go through it.
     */
    private final MediaServices media = new MediaServices(activity);
    /**
     * The statuses passed to access listeners, in the order they arrived.
     */
    private final List<Object> answers = new ArrayList<>();

    /**
     * Idles first so that posted requests have started. It fails with a NullPointerException if
     * nothing was started.
     */
    private Intent started() {
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(activity).getNextStartedActivityForResult().intent;
    }

    /**
     * Delivers the result and then idles, so callbacks posted to the main thread have run before
     * the test asserts.
     */
    private void answer(Intent request, int code, Intent data) {
        shadowOf(activity).receiveResult(request, code, data);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Plays the permission dialog; checks which permissions it asked for. */
    private void userAnswers(boolean grant, String... asked) {
        Intent request = started();
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, request.getAction());
        assertArrayEquals(asked, request.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES));
        int[] results = new int[asked.length];
        Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        // The grant is also recorded on the application shadow, because the later status checks
        // read held permissions from it rather than from the result intent.
        if (grant) shadowOf(app).grantPermissions(asked);
        answer(request, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, asked)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
    }

    private static byte[] png(int width, int height) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    /**
     * inJustDecodeBounds reads only the width and height, without decoding the pixels.
     */
    private static List<Integer> size(byte[] image) {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(image, 0, image.length, bounds);
        return List.of(bounds.outWidth, bounds.outHeight);
    }

    @Test
    public void galleryReadAccessFollowsTheUsersAnswer() {
        String read = "android.permission.READ_EXTERNAL_STORAGE";
        // Nothing is granted yet, so the status starts as Denied.
        assertEquals(GalleryAccessStatus.Denied, media.getGalleryReadAccessStatus());
        media.requestGalleryReadAccess("to pick", answers::add);
        // The denied request reports Denied; the second, granted request reports Authorized, each
        // one adding a single entry.
        userAnswers(false, read);
        media.requestGalleryReadAccess("to pick", answers::add);
        userAnswers(true, read);
        assertEquals(List.of(GalleryAccessStatus.Denied, GalleryAccessStatus.Authorized), answers);
        assertEquals(GalleryAccessStatus.Authorized, media.getGalleryReadAccessStatus());
    }

    @Test
    public void galleryReadWriteAccessNeedsBoth() {
        // With READ already held, the dialog must list only WRITE, and granting it makes both
        // held.
        shadowOf(app).grantPermissions("android.permission.READ_EXTERNAL_STORAGE");
        assertEquals(GalleryAccessStatus.Denied, media.getGalleryReadWriteAccessStatus());
        media.requestGalleryReadWriteAccess("to save", answers::add);
        userAnswers(true, "android.permission.WRITE_EXTERNAL_STORAGE");
        assertEquals(List.of(GalleryAccessStatus.Authorized), answers);
        assertEquals(GalleryAccessStatus.Authorized, media.getGalleryReadWriteAccessStatus());
    }

    @Test
    public void cameraAccessFollowsTheUsersAnswer() {
        assertEquals(CameraAccessStatus.Denied, media.getCameraAccessStatus());
        media.requestCameraAccess("to capture", answers::add);
        userAnswers(true, "android.permission.CAMERA");
        assertEquals(List.of(CameraAccessStatus.Authorized), answers);
        assertEquals(CameraAccessStatus.Authorized, media.getCameraAccessStatus());
    }

    @Test
    public void pickedImageComesBackScaledWithin2048() throws Exception {
        File picked = new File(app.getFilesDir(), "picked.png");
        // A 4096 by 30 image has to be halved to fit within 2048, which gives 2048 by 15 with the
        // aspect ratio kept.
        Files.write(picked.toPath(), png(4096, 30));
        ComponentName gallery = new ComponentName("com.example.gallery", "com.example.gallery.Picker");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(gallery);
        IntentFilter filter = new IntentFilter(Intent.ACTION_PICK);
        filter.addDataType("image/*");
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(gallery, filter);
        Result result = new Result();
        media.pickAssetFromGallery("image/*", "Choose", result);

        Intent pick = started();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        assertEquals("image/*", pick.getType());
        answer(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));

        assertEquals(List.of(2048, 15), size(result.asset.getBytes()));
        // The picked file itself stays at full size; only the returned asset is scaled.
        assertEquals(List.of(4096, 30), size(Files.readAllBytes(picked.toPath())));
    }

    /** Plays the camera app: it writes photo (null: nothing) to the uri it was given and answers OK. */
    private Result capture(byte[] photo) throws Exception {
        Result result = new Result();
        media.captureImageFromCamera("Capture", result);
        Intent capture = started();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        if (photo != null) {
            // Writes the photo to the uri given in EXTRA_OUTPUT, as a camera app would.
            try (OutputStream out = app.getContentResolver().openOutputStream(capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
                out.write(photo);
            }
        }
        // The result data is null, as it is from a camera that was given an output uri.
        answer(capture, Activity.RESULT_OK, null);
        return result;
    }

    @Test
    public void eachCaptureComesBackScaledWithin2048AndNothingWrittenGivesFailure() throws Exception {
        // A 40 by 2560 image is scaled by 2048 / 2560 = 0.8, giving 32 by 2048.
        assertEquals(List.of(32, 2048), size(capture(png(40, 2560)).asset.getBytes()));
        byte[] smaller = png(10, 20);
        // A 10 by 20 image is already within the limit, so its bytes come back exactly as written.
        assertArrayEquals(smaller, capture(smaller).asset.getBytes());

        // An OK answer with nothing written to the output must still be reported as a failure.
        Result nothingWritten = capture(null);
        assertNull(nothingWritten.asset);
        assertNotNull(nothingWritten.error);
    }

    @Test
    public void noAppOrCancelGivesFailure() {
        Result picking = new Result();
        media.pickAssetFromGallery("image/*", "Choose", picking);
        Intent chooser = started();
        // With no gallery app registered, the pick is wrapped in a chooser. Cancelling the chooser
        // must fail the selection.
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(Intent.ACTION_PICK, chooser.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getAction());
        answer(chooser, Activity.RESULT_CANCELED, null);

        Result cancelled = new Result();
        media.captureImageFromCamera("Capture", cancelled);
        answer(started(), Activity.RESULT_CANCELED, null);

        for (Result result : List.of(picking, cancelled)) {
            assertNull(result.asset);
            assertNotNull(result.error);
        }
    }

    @Test
    public void savedBytesLandInMediaStoreUnderTheAppsPictures() throws Exception {
        // Registering the provider under MediaStore.AUTHORITY routes MediaStore inserts, updates
        // and file opens to it.
        MediaStoreProvider store = Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        byte[] jpeg = {(byte) 0xFF, (byte) 0xD8, 1, 2, 3, (byte) 0xFF, (byte) 0xD9};
        Result result = new Result();
        // The bytes are saved as they are and compared byte for byte after the save.
        media.saveAssetToGallery("Shots", new ByteBuffer(jpeg), result);

        assertEquals(true, result.saved);
        ContentValues row = store.rows.get(0);
        String appName = app.getApplicationInfo().loadLabel(app.getPackageManager()).toString();
        // The entry goes under Pictures followed by the app's label.
        assertEquals("Pictures/" + appName, row.getAsString(MediaStore.Images.ImageColumns.RELATIVE_PATH));
        assertEquals("image/jpeg", row.getAsString(MediaStore.Images.ImageColumns.MIME_TYPE));
        // IS_PENDING ends at 0, so the row is no longer marked as pending once the save completes.
        assertEquals(0, (int) row.getAsInteger(MediaStore.Images.ImageColumns.IS_PENDING));
        // The first insert got id 0, so this uri names the file that the saved bytes were written
        // to.
        Uri entry = ContentUris.withAppendedId(MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY), 0);
        assertArrayEquals(jpeg, Files.readAllBytes(store.file(entry).toPath()));
    }

    @Test
    public void failedGalleryWriteGivesFailure() {
        MediaStoreProvider store = Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        // Every file open now fails, so writing the bytes fails after the row has been inserted.
        store.refuseWrites = true;
        Result result = new Result();
        media.saveAssetToGallery("Shots", new ByteBuffer(new byte[] {1, 2}), result);

        assertEquals(false, result.saved);
        assertNotNull(result.error);
        // Even after the failed write, the inserted row ends with IS_PENDING at 0.
        assertEquals(0, (int) store.rows.get(0).getAsInteger(MediaStore.Images.ImageColumns.IS_PENDING));
    }
}

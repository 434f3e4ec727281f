/*
 * Wraps Android permission prompts and checks, gallery picking, camera capture and gallery saving
 * for one Activity. Permission requests report Authorized or Denied to a listener, while the
 * status getters only check and never prompt. Picking and capturing launch an intent through
 * ConnectorFragment, pass the resulting image through FileUtil.limitImageToMaxResolution with
 * MAX_IMAGE_SIZE, and hand an Asset to the listener. Saving writes the bytes to a timestamped .jpg
 * file first. On Android Q and later it then copies that file into MediaStore; on older versions
 * it broadcasts a media scan for the file.
 */
package com.priterex.android.essentialkit.features.mediaservices;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import com.priterex.android.essentialkit.common.Asset;
import com.priterex.android.essentialkit.common.ByteBuffer;
import com.priterex.android.essentialkit.common.ConnectorFragment;
import com.priterex.android.essentialkit.common.annotations.RunOnUiThread;
import com.priterex.android.essentialkit.common.interfaces.IFeature;
import com.priterex.android.essentialkit.common.interfaces.IFragmentResultListener;
import com.priterex.android.essentialkit.defines.CommonDefines;
import com.priterex.android.essentialkit.helpers.interfaces.IPermissionRequestCallback;
import com.priterex.android.essentialkit.utilities.ApplicationUtil;
import com.priterex.android.essentialkit.utilities.FileUtil;
import com.priterex.android.essentialkit.utilities.IntentUtil;
import com.priterex.android.essentialkit.utilities.Logger;
import com.priterex.android.essentialkit.utilities.PermissionUtil;
import com.priterex.android.essentialkit.utilities.StringUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

public class MediaServices implements IFeature {

    /**
     * The limit given to FileUtil.limitImageToMaxResolution for both gallery picks and camera
     * captures.
     */
    private final int MAX_IMAGE_SIZE = 2048;
    /**
     * Used for permission prompts, intent launches, local file paths, the content resolver and the
     * application name.
     */
    private Activity context;

    public MediaServices(Activity context) {
        this.context = context;
    }

    /**
     * The listener is called with no null check, so callers must pass one. It gets Authorized or
     * Denied depending on which PermissionUtil callback fires.
     */
    @RunOnUiThread
    public void requestGalleryReadAccess(String permissionInfo, final IMediaServices.IRequestGalleryAccessListener listener) {
        PermissionUtil.requestPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE, permissionInfo, new IPermissionRequestCallback() {
            @Override
            public void onPermissionGrant() {
                listener.onComplete(GalleryAccessStatus.Authorized);
            }

            @Override
            public void onPermissionDeny() {
                listener.onComplete(GalleryAccessStatus.Denied);
            }
        });
    }

    public GalleryAccessStatus getGalleryReadAccessStatus() {
        boolean status = PermissionUtil.hasPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE);
        return (status ? GalleryAccessStatus.Authorized : GalleryAccessStatus.Denied);
    }

    /**
     * Read and write must both be granted. If either is missing the result is Denied. Nothing is
     * requested here.
     */
    public GalleryAccessStatus getGalleryReadWriteAccessStatus() {
        boolean hadReadAccess = getGalleryReadAccessStatus() == GalleryAccessStatus.Authorized;
        boolean hasWriteAccess = getGalleryWriteAccessStatus() == GalleryAccessStatus.Authorized;
        boolean finalAccess = hadReadAccess && hasWriteAccess;
        return (finalAccess ? GalleryAccessStatus.Authorized : GalleryAccessStatus.Denied);
    }

    /**
     * Both permissions go to PermissionUtil in one request with a single callback, so the listener
     * gets one combined Authorized or Denied.
     */
    public void requestGalleryReadWriteAccess(String permissionInfo, final IMediaServices.IRequestGalleryAccessListener listener) {
        List<String> permissionList = new ArrayList<>();
        permissionList.add(Manifest.permission.READ_EXTERNAL_STORAGE);
        permissionList.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);

        PermissionUtil.requestPermissions(context, permissionList, permissionInfo, new IPermissionRequestCallback() {
            @Override
            public void onPermissionGrant() {
                listener.onComplete(GalleryAccessStatus.Authorized);
            }

            @Override
            public void onPermissionDeny() {
                listener.onComplete(GalleryAccessStatus.Denied);
            }
        });
    }

    public GalleryAccessStatus getGalleryWriteAccessStatus() {
        boolean status = PermissionUtil.hasPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        return (status ? GalleryAccessStatus.Authorized : GalleryAccessStatus.Denied);
    }

    @RunOnUiThread
    public void requestCameraAccess(String permissionInfo, final IMediaServices.IRequestCameraAccessListener listener) {
        PermissionUtil.requestPermission(context, Manifest.permission.CAMERA, permissionInfo, new IPermissionRequestCallback() {
            @Override
            public void onPermissionGrant() {
                listener.onComplete(CameraAccessStatus.Authorized);
            }

            @Override
            public void onPermissionDeny() {
                listener.onComplete(CameraAccessStatus.Denied);
            }
        });
    }

    public CameraAccessStatus getCameraAccessStatus() {
        boolean status = PermissionUtil.hasPermission(context, Manifest.permission.CAMERA);
        return (status ? CameraAccessStatus.Authorized : CameraAccessStatus.Denied);
    }


    /**
     * The returned Asset points at a local copy in the sharing directory, not at the URI the
     * picker returned. The listener may be null, in which case the result is dropped.
     */
    @RunOnUiThread
    public void pickAssetFromGallery(String mimeType, String pickerTitle, final IMediaServices.IMediaAssetSelectionListener listener) {
        Intent intent = IntentUtil.getGalleryIntent(mimeType);
        PackageManager manager = context.getPackageManager();
        List<ResolveInfo> resolveInfos = manager.queryIntentActivities(intent, 0);
        int availableIntentCount = resolveInfos.size();
        // A chooser wraps the intent when there are zero or several handlers. With exactly one
        // handler the intent is launched directly. For example, three gallery apps show a chooser
        // with pickerTitle, while a single app opens straight away.
        if (availableIntentCount > 1 || availableIntentCount == 0) {
            intent = Intent.createChooser(intent, pickerTitle);
        }

        if (intent != null) {
            ConnectorFragment.launchIntent(intent, context, new IFragmentResultListener() {
                @Override
                public void onResult(int result, Intent data, boolean intentLaunchedSuccessfully) {
                    // The result code and the launch flag must both succeed. On success,
                    // data.getData() is used without a null check.
                    if (result == Activity.RESULT_OK && intentLaunchedSuccessfully) {
                        Uri selectedImgUri = data.getData();
                        Logger.debug("Image uri : " + selectedImgUri);

                        // The file name is the current time in milliseconds, so each pick writes a
                        // new file instead of overwriting an earlier one.
                        File destinationFile = FileUtil.getLocalFile(context, CommonDefines.SHARING_DIR, "" + System.currentTimeMillis());
                        FileUtil.limitImageToMaxResolution(context, MAX_IMAGE_SIZE, selectedImgUri, destinationFile);

                        Asset asset = (new Asset.Builder(context))
                                .withUri(Uri.fromFile(destinationFile))
                                .build();

                        if (listener != null) {
                            listener.onSuccess(asset);
                        }
                    } else {
                        if (listener != null) {
                            listener.onFailure("Failed getting image from gallery!");
                        }
                    }

                }
            });
        } else {
            if (listener != null) {
                listener.onFailure("Failed getting image from gallery!");
            }
        }

    }

    /**
     * Every capture uses the same file name in the sharing directory, so a new capture replaces
     * the previous image file. The Asset is built from the same URI that was handed to the camera.
     */
    @RunOnUiThread
    public void captureImageFromCamera(String title, final IMediaServices.IMediaAssetSelectionListener listener) {
        final String fileName = "camera_capture_image";
        final Uri imageUri = FileUtil.createLocalCacheFileUri(context, null, 0, CommonDefines.SHARING_DIR, fileName);
        Intent intent = IntentUtil.getCameraIntent(context, imageUri);

        if (intent != null) {
            ConnectorFragment.launchIntent(intent, context, new IFragmentResultListener() {
                @Override
                public void onResult(int result, Intent data, boolean intentLaunchedSuccessfully) {
                    // The file is looked up again by name after the camera returns. Its existence,
                    // together with RESULT_OK and a successful launch, is what counts as a
                    // successful capture.
                    File imageFileDestination = FileUtil.getLocalFile(context, CommonDefines.SHARING_DIR, fileName);
                    if (result == Activity.RESULT_OK
                            && intentLaunchedSuccessfully
                            && imageFileDestination.exists()) {

                        // The source URI and the destination refer to the same cache file, so the
                        // image is limited in place before the Asset is built.
                        FileUtil.limitImageToMaxResolution(context, MAX_IMAGE_SIZE, imageUri, imageFileDestination);
                        Logger.debug("onResult(imageUri) : " + imageUri + " Result : " + result + " Data : " + data);
                        Logger.debug("onResult(imageFileDestination) : " + imageFileDestination);
                        Asset asset = (new Asset.Builder(context))
                                .withUri(imageUri)
                                .build();

                        if (listener != null) {
                            listener.onSuccess(asset);
                        }


                    } else {
                        if (listener != null) {
                            listener.onFailure("Failed capturing image from camera");
                        }
                    }
                }
            });
        } else {
            if (listener != null) {
                listener.onFailure("Failed capturing image from camera");
            }
        }
    }

    /**
     * The listener is used without null checks on every path, so it must not be null. The data is
     * always written under a .jpg name, whatever its actual format.
     */
    @RunOnUiThread
    public void saveAssetToGallery(String folderName, ByteBuffer assetData, IMediaServices.ISaveAssetToGalleryListener listener) {
        String path;
        String externalFilesPath = null;

        // The base directory depends on the platform level. Q and later use the app's own
        // Documents folder as a staging area for the MediaStore copy below. KitKat through P use
        // the public Pictures folder, and older versions use the external storage root.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            externalFilesPath = context.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS).getPath();
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            externalFilesPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getPath();
        } else {
            externalFilesPath = Environment.getExternalStorageDirectory().getPath();
        }

        // A null or empty folderName writes directly into the base directory. Otherwise folderName
        // becomes a subdirectory, for example ".../Pictures/MyAlbum/".
        if (!StringUtil.isNullOrEmpty(folderName)) {
            path = externalFilesPath + "/" + folderName + "/";
        } else {
            path = externalFilesPath + "/";
        }

        byte[] bytes = assetData.getBytes();
        // The path is replaced by the value getSavedFile returns. A null result leads to the
        // "Failed creating image from byte array" branch at the end.
        path = FileUtil.getSavedFile(bytes, bytes.length, new File(path), System.currentTimeMillis() + ".jpg", false);

        if (path != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // A fresh timestamp is taken here, so the MediaStore name can differ from the
                // staging file's name by a few milliseconds.
                String updatedFileName = System.currentTimeMillis() + ".jpg";
                ContentValues values = new ContentValues();
                values.put(MediaStore.Images.ImageColumns.TITLE, updatedFileName);
                values.put(MediaStore.Images.ImageColumns.DISPLAY_NAME, updatedFileName);
                values.put(MediaStore.Images.ImageColumns.MIME_TYPE, "image/jpeg");
                // Marking the entry pending while bytes are copied into it keeps it hidden from
                // other apps until the finally block sets the flag back to 0.
                values.put(MediaStore.Images.ImageColumns.IS_PENDING, 1);
                // The gallery entry goes under Pictures/ followed by the application name, not
                // under folderName, which only affects the staging path.
                values.put(MediaStore.Images.ImageColumns.RELATIVE_PATH, "Pictures/" + ApplicationUtil.getApplicationName(context));
                ContentResolver resolver = context.getContentResolver();
                Uri galleryUri = MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
                Uri targetAssetUri = resolver.insert(galleryUri, values);

                File existingImageFile = new File(path);
                // The streams and the descriptor are closed on every path, failed copies included.
                try (FileInputStream inputStream = new FileInputStream(existingImageFile);
                     ParcelFileDescriptor fd = context.getContentResolver().openFileDescriptor(targetAssetUri, "w");
                     FileOutputStream outputStream = new FileOutputStream(fd.getFileDescriptor())) {
                    // The copy runs in 2048-byte chunks. read returns -1 at end of file, which
                    // ends the loop because of the "> 0" test.
                    byte[] buf = new byte[2048];
                    int len;
                    while ((len = inputStream.read(buf)) > 0) {
                        outputStream.write(buf, 0, len);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    listener.onFailure("Failed inserting image to gallery!");
                    // The finally block still runs before this return, so the entry is un-pended
                    // even after a failed copy. With no entry inserted there is nothing to update.
                    return;
                } finally {
                    // The same ContentValues object is reused, and clearing it first makes the
                    // update change only IS_PENDING and not the title, name or path.
                    values.clear();
                    values.put(MediaStore.Images.ImageColumns.IS_PENDING, 0);
                    if (targetAssetUri != null) {
                        context.getContentResolver().update(targetAssetUri, values, null, null);
                    }
                }

            } else {
                // Before Q, the file already sits in a shared folder, and the scan broadcast asks
                // the media scanner to index it so galleries can list it.
                File file = new File(path);
                Uri contentUri = Uri.fromFile(file);
                Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                mediaScanIntent.setData(contentUri);
                context.sendBroadcast(mediaScanIntent);
            }
            // Success is only reported once the copy loop finishes or the broadcast is sent,
            // because a failed copy returns from the catch block first.
            listener.onSuccess();
        } else {
            listener.onFailure("Failed creating image from byte array");
        }
    }

    /**
     * A fixed display name for this feature, returned whatever the device state.
     */
    @Override
    public String getFeatureName() {
        return "Media Gallery";
    }
}

/*
 * Builds a generic share in which text, an optional URL and file attachments go into an
 * ACTION_SEND intent shown through the system chooser. Attachments arrive either directly from
 * bytes or asynchronously from a path watched by FileUtil.monitorFile. loadingCount tracks the
 * files still pending, and show waits on a background thread until that count reaches zero. Before
 * launch, each app that can take the intent is granted read access to each attachment URI. When
 * the result comes back, the attachments are handed for deletion before the listener hears the
 * outcome.
 */
package com.priterex.android.essentialkit.features.sharingservices;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.AsyncTask;

import com.priterex.android.essentialkit.common.ByteBuffer;
import com.priterex.android.essentialkit.common.ConnectorFragment;
import com.priterex.android.essentialkit.common.annotations.RunOnUiThread;
import com.priterex.android.essentialkit.common.interfaces.IFeature;
import com.priterex.android.essentialkit.common.interfaces.IFragmentResultListener;
import com.priterex.android.essentialkit.common.interfaces.IMonitorFileResultListener;
import com.priterex.android.essentialkit.defines.CommonDefines;
import com.priterex.android.essentialkit.utilities.FileUtil;
import com.priterex.android.essentialkit.utilities.IntentUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

@RunOnUiThread
public class ShareSheet implements IFeature {

    private Context context;

    private String text = "";
    private String urlString = "";

    private ISharing.IShareSheetListener listener;
    /**
     * Synchronized so that adds from monitorFile callbacks and from addAttachment do not race on
     * the list.
     */
    List<FileAttachment> attachments = Collections.synchronizedList(new ArrayList<>());
    /**
     * Counts the addAttachmentAsync files whose monitor callback has not yet fired; show holds off
     * while it is above zero.
     */
    private final AtomicInteger loadingCount = new AtomicInteger();

    public ShareSheet(Context context) {
        this.context = context;
    }

    /**
     * Formed as the application cache directory + "/" + SHARING_DIR.
     */
    public String getSaveDirectory(){
        return context.getApplicationContext().getCacheDir().getAbsolutePath() + "/" + CommonDefines.SHARING_DIR;
    }

    public void setText(String value){
        text = value;
    }

    public void setUrl(String urlString){
        this.urlString = urlString;
    }

    public void addAttachmentAsync(String path, final String mimeType){
        // Counted before monitoring starts, so a show() called right afterwards waits for this
        // file.
        loadingCount.incrementAndGet();
        FileUtil.monitorFile(path, new IMonitorFileResultListener() {
            @Override
            public void onResult(boolean isSuccess, File file) {
                if(isSuccess){
                    Uri uri = FileUtil.getUriFromFile(context,file);
                    attachments.add(FileAttachment.create(uri,mimeType));
                }
                // Uncounted whether or not the file arrived, so a failed file is left out instead
                // of holding show() forever.
                loadingCount.decrementAndGet();
            }
        });

    }

    public void addAttachment(ByteBuffer data, String mimeType, String fileName){
        attachments.add(FileAttachment.create(context,data.getBytes(),mimeType, fileName));
    }

    @RunOnUiThread
    public void show(final ISharing.IShareSheetListener listener){
        this.listener = listener;

        // The wait runs on a background thread from AsyncTask's default executor, polling
        // loadingCount every 10 ms. This puts the files from addAttachmentAsync in the list before
        // buildIntent reads it.
        AsyncTask.execute(
                new Runnable() {
                    @Override
                    public void run() {

                        // Wait until async attachments finish loading
                        while (loadingCount.get() > 0){
                            try {
                                Thread.sleep(10);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                        showInternal();
                    }
                }
        );
    }

    private void showInternal(){
        Intent intent = IntentUtil.buildIntent(Intent.ACTION_SEND,null,null,attachments);
        CharSequence data;
        // urlString starts empty rather than null, so unless setUrl(null) is called the text is
        // joined with a newline. Text "Hi" and no URL give "Hi\n", and text "Hi" with URL u gives
        // "Hi\nu".
        if(urlString != null){
            data = text + "\n" + urlString;
        }
        else{
            data = text;
        }
        intent.putExtra(Intent.EXTRA_TEXT, data);
        System.out.println("Sharing intent : " + intent);

        // The chooser wraps the send intent under the title "Share using". The permission query
        // below runs on the inner intent, since that is the intent the target apps resolve.
        Intent chooser = Intent.createChooser(intent, "Share using");

        // Every package able to take the shared intent gets read permission on each attachment URI,
        // so whichever target is picked can open the files.
        List<ResolveInfo> resInfoList =
                context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);

        for (ResolveInfo resolveInfo : resInfoList) {
            String packageName = resolveInfo.activityInfo.packageName;
            for (FileAttachment each : attachments) {
                context.grantUriPermission(packageName, each.uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }
        }

        ConnectorFragment.launchIntent(chooser,(Activity) context, new IFragmentResultListener() {
            @Override
            public void onResult(int resultCode, Intent data,boolean intentLaunchedSuccessfully) {
                // Runs on every result, before the listener is told, so the attachment list is
                // passed to FileUtil.deleteFileAttachments whatever the outcome.
                cleanup();

                if (listener != null) {
                    Enums.ShareSheetResult composerResult = Enums.ShareSheetResult.Unknown;

                    // A launch with RESULT_OK gives Done and a launch with any other code stays
                    // Unknown. A failed launch gives Cancelled.
                    if (intentLaunchedSuccessfully) {
                        if (resultCode == Activity.RESULT_OK) {
                            composerResult = Enums.ShareSheetResult.Done;
                        }
                    } else {
                        composerResult = Enums.ShareSheetResult.Cancelled;
                    }
                    listener.onAction(composerResult);
                }
            }
        });
    }

    @Override
    public String getFeatureName() {
        return "Share sheet";
    }

    private void cleanup() {
        FileUtil.deleteFileAttachments(context,attachments);
    }
}

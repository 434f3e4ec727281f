/*
 * Shares text, a url and files through the system chooser. Files come from bytes written to the
 * cache or from paths watched by FileUtil.monitorFile; loadingCount tracks watched paths whose
 * callback has not yet run, and show's background task waits for it to reach zero. showInternal
 * then grants read access on every attachment URI to every app that can take the intent, launches
 * the chooser through ConnectorFragment, and on the result passes the attachments to
 * FileUtil.deleteFileAttachments before reporting a ShareSheetResult.
 */
package com.priterex.android.essentialkit.features.sharingservices;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.AsyncTask;

import com.priterex.android.essentialkit.common.BytesWrapper;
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

/**
 * Default share sheet
 */
@RunOnUiThread
public class ShareSheet implements IFeature
{
    /**
     * Cast to Activity in showInternal, so it must be an Activity despite the constructor
     * parameter name.
     */
    private Context  context;
    private String   text = "";
    /**
     * Starts non-null, so unless setUrl(null) is called, showInternal always appends a newline and
     * the url to the text.
     */
    private String   urlString = "";
    /**
     * Wrapped in a synchronized list because both monitorFile callbacks and addAttachment add to
     * it.
     */
    List<FileAttachment> attachments = Collections.synchronizedList(new ArrayList<FileAttachment>());
    private ISharing.IShareSheetListener listener;
    /**
     * Count of addAttachmentAsync calls whose monitor callback has not yet run; show holds the
     * launch until it is zero.
     */
    private final AtomicInteger loadingCount = new AtomicInteger();

    /**
     * Constructor
     */
    public ShareSheet(Context applicationContext)
    {
        context = applicationContext;
    }

    /**
     * Returns save directory path of app on Android device
     */
    public String getSaveDirectory()
    {
        return context.getApplicationContext().getCacheDir().getAbsolutePath() + "/" + CommonDefines.SHARING_DIR;
    }

    /**
     * Sets the text to be shared via native share sheet
     */
    public void setText(String text)
    {
        this.text = text;
    }

    /**
     * Set the url to share via native share sheet
     */
    public void setUrl(String urlString)
    {
        this.urlString = urlString;
    }

    /**
     * Adds the attachment using the path at shared folder on Android device.
     */
    public void addAttachmentAsync(String imageFullPath, final String mimeType)
    {
        // Incremented before monitoring starts, so a show call made right after this one already
        // waits for this file.
        loadingCount.incrementAndGet();
        FileUtil.monitorFile(imageFullPath, new IMonitorFileResultListener()
        {
            @Override
            public void onResult(boolean isSuccess, File file)
            {
                if (isSuccess)
                {
                    Uri uri = FileUtil.getUriFromFile(context, file);
                    attachments.add(FileAttachment.create(uri, mimeType));
                }
                // Decremented on failure too, so an unusable path is dropped rather than holding
                // show; only a successful result adds an attachment.
                loadingCount.decrementAndGet();
            }
        });
    }

    /**
     * Adds the attachment using BytesWrapper data. Share sheet handles the storing of attachments locally.
     */
    public void addAttachment(BytesWrapper data, String mimeType, String fileName)
    {

        attachments.add(FileAttachment.create(context, data.getBytes(), mimeType, fileName));
    }


    /**
     * Presents the share sheet to share.
     */
    @RunOnUiThread
    public void show(final ISharing.IShareSheetListener listener)
    {
        this.listener = listener;
        AsyncTask.execute(new Runnable()
        {
            @Override
            public void run()
            {
                // Polls every 10 ms and ignores interrupts after printing them; if a monitor
                // callback never runs, the chooser is never shown.
                while (loadingCount.get() > 0)
                {
                    try
                    {
                        Thread.sleep(10);
                    }
                    catch (InterruptedException e)
                    {
                        e.printStackTrace();
                    }
                }
                showInternal();
            }
        });
    }


    private void showInternal()
    {
        Intent intent = IntentUtil.buildIntent(Intent.ACTION_SEND, null, null, attachments);
        // Text Hi with url u gives Hi, a newline, then u; with a null url only the text is sent.
        CharSequence text = urlString != null ? (this.text + "\n" + urlString) : this.text;
        intent.putExtra(Intent.EXTRA_TEXT, text);

        System.out.println("Sharing intent : " + intent);
        Intent shareIntent = Intent.createChooser(intent, "Share using");
        PackageManager packageManager = context.getPackageManager();
        // Matches the inner send intent rather than the chooser, and grants each matching package
        // read access to each attachment URI, so whichever target is picked can open the files.
        List<ResolveInfo> resInfoList = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        for (ResolveInfo resolveInfo : resInfoList)
        {
            String packageName = resolveInfo.activityInfo.packageName;
            for (FileAttachment each : attachments)
            {
                context.grantUriPermission(packageName, each.uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }
        }

        ConnectorFragment.launchIntent(shareIntent, (Activity) context, new IFragmentResultListener()
        {
            @Override
            public void onResult(int resultCode, Intent data, boolean isSuccess)
            {
                // Runs before the listener on every result, including a failed launch, so the
                // attachments are handed for deletion whatever the outcome.
                cleanup();

                if (listener != null)
                {
                    Enums.ShareSheetResult composerResult = Enums.ShareSheetResult.Unknown;
                    // A launched intent with RESULT_OK gives Done, a launched intent with any
                    // other code stays Unknown, and a failed launch gives Cancelled.
                    if (isSuccess)
                    {
                        if (resultCode == Activity.RESULT_OK)
                        {
                            composerResult = Enums.ShareSheetResult.Done;
                        }
                    }
                    else
                    {
                        composerResult = Enums.ShareSheetResult.Cancelled;
                    }
                    listener.onAction(composerResult);
                }
            }
        });
    }

    @Override
    public String getFeatureName()
    {
        return "Share sheet";
    }

    private void cleanup()
    {
        FileUtil.deleteFileAttachments(context, attachments);
    }
}

/*
 * Builds an SMS compose intent and launches it through ConnectorFragment. show starts a background
 * task that waits while isWaitingForAttachments is true, then showInternal joins the recipients
 * into an smsto: URI, puts the body under the sms_body extra and launches it. The outcome becomes
 * a MessageComposerResult for the listener given to show. canSendText checks for any handler of a
 * bare smsto: URI.
 */
package com.priterex.android.essentialkit.features.sharingservices;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.text.Html;

import com.priterex.android.essentialkit.common.BytesWrapper;
import com.priterex.android.essentialkit.common.ConnectorFragment;
import com.priterex.android.essentialkit.common.annotations.RunOnUiThread;
import com.priterex.android.essentialkit.common.interfaces.IFeature;
import com.priterex.android.essentialkit.common.interfaces.IFragmentResultListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Message composer for texting
 */
public class MessageComposer implements IFeature
{
    private List<FileAttachment> attachments = new ArrayList<FileAttachment>();
    /**
     * Cast to Activity in showInternal, so it must be an Activity despite the constructor
     * parameter name.
     */
    private Context              context;


    /**
     * Kept as CharSequence so an HTML body reaches sms_body as the Spanned text from
     * Html.fromHtml.
     */
    private CharSequence body;
    private String   subject;
    private String[] toRecipients;

    ISharing.IMessageComposerListener listener;
    /**
     * Read by the task started in show; while it is true, that task sleeps in 1 ms steps before
     * launching.
     */
    boolean                           isWaitingForAttachments = false;

    /**
     * Constructor
     */
    public MessageComposer(Context applicationContext)
    {
        this.context = applicationContext;
    }

    /**
     * Text message capability
     */
    public static boolean canSendText(Context applicationContext)
    {
        PackageManager packageManager = applicationContext.getPackageManager();
        Intent         intent         = createMessageIntent();
        // True only if some installed activity accepts ACTION_SENDTO with an smsto: URI that names
        // no recipient.
        return intent.resolveActivity(packageManager) != null;
    }

    /**
     * Message attachments capability
     */
    public static boolean canSendAttachments(Context applicationContext)
    {
        return false;
    }

    /**
     * Message subject capability
     */
    public static boolean canSendSubject(Context applicationContext)
    {
        return false;
    }

    /**
     * Create Message intent
     */
    private static Intent createMessageIntent()
    {
        return new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:"));
    }

    /**
     * Set Receipients to the compose intent
     */
    public void setRecipients(String[] recipients)
    {
        this.toRecipients = recipients;
    }

    /**
     * Set Subject for message
     */
    public void setSubject(String subject)
    {
        this.subject = subject;
    }

    /**
     * Set Body
     */
    public void setBody(String body, boolean isHTML)
    {
        this.body = isHTML ? Html.fromHtml(body) : body;
    }

    /**
     * Add attachment
     */
    public void addAttachment(BytesWrapper data, String mimeType, String fileName)
    {
        // Null bytes in the wrapper make create return null, which is still appended; a null
        // wrapper throws here.
        attachments.add(FileAttachment.create(context, data.getBytes(), mimeType, fileName));
    }

    /**
     * Show message composer dialog
     */
    @RunOnUiThread
    public void show(final ISharing.IMessageComposerListener listener)
    {
        this.listener = listener;
        AsyncTask.execute(new Runnable()
        {
            @Override
            public void run()
            {
                // An interrupt is printed and the loop goes on, so only the flag turning false
                // ends the wait.
                while (isWaitingForAttachments)
                {
                    try
                    {
                        Thread.sleep(1);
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
        // Each recipient is followed by a semicolon: {"111", "222"} gives "111;222;" and the URI
        // smsto:111;222;, while null recipients leave a plain smsto: URI.
        String recipientsListStr = "";
        if (toRecipients != null)
        {
            for (String each : toRecipients)
            {
                recipientsListStr += (each + ";");
            }
        }
        Uri sendTo = Uri.parse("smsto:" + recipientsListStr);

        Intent messageIntent = new Intent(Intent.ACTION_SENDTO, sendTo);
        // sms_body is a literal key, not one of the Intent EXTRA constants.
        messageIntent.putExtra("sms_body", body);

        ConnectorFragment.launchIntent(messageIntent, (Activity) context, new IFragmentResultListener()
        {
            @Override
            public void onResult(int resultCode, Intent data, boolean isSuccess)
            {
                if (listener != null)
                {
                    Enums.MessageComposerResult composerResult = Enums.MessageComposerResult.Unknown;
                    // A launched intent with RESULT_OK gives Sent, a launched intent with any
                    // other code stays Unknown, and a failed launch gives Cancelled.
                    if (isSuccess)
                    {
                        if (resultCode == Activity.RESULT_OK)
                        {
                            composerResult = Enums.MessageComposerResult.Sent;
                        }
                    }
                    else
                    {
                        composerResult = Enums.MessageComposerResult.Cancelled;
                    }
                    listener.onAction(composerResult);
                }
            }
        });
    }

    private String getDefaultSmsPackageName()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
        {
        }
        return null;
    }

    @Override
    public String getFeatureName()
    {
        return "Message Composer";
    }
}

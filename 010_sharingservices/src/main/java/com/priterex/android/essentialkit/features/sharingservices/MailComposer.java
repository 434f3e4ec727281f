/*
 * Collects a mail's subject, body, recipients and byte attachments through plain setters, then on
 * show builds an ACTION_SEND intent typed message/rfc822 from whatever the fields hold at that
 * moment and launches it through ConnectorFragment from a background task. The launch outcome
 * becomes a MailComposerResult for the listener given to show. canSendMail checks the same action
 * and type that the launched intent carries.
 */
package com.priterex.android.essentialkit.features.sharingservices;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.text.Html;

import com.priterex.android.essentialkit.common.BytesWrapper;
import com.priterex.android.essentialkit.common.ConnectorFragment;
import com.priterex.android.essentialkit.common.annotations.RunOnUiThread;
import com.priterex.android.essentialkit.common.interfaces.IFeature;
import com.priterex.android.essentialkit.common.interfaces.IFragmentResultListener;
import com.priterex.android.essentialkit.utilities.IntentUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Mail composer
 */
public class MailComposer implements IFeature
{
    /**
     * Filled only by addAttachment and handed whole to IntentUtil.buildIntent; nothing removes
     * entries, so a later show call still includes earlier attachments.
     */
    private List<FileAttachment> attachments = new ArrayList<FileAttachment>();
    /**
     * Used to create attachment files and, in showInternal, cast to Activity to launch the intent,
     * so it must be an Activity despite the constructor parameter name.
     */
    private Context              context;

    /**
     * A CharSequence so that an HTML body keeps the styled Spanned text from Html.fromHtml when it
     * is placed in EXTRA_TEXT.
     */
    private CharSequence body;
    private String       subject;
    private String[]     toRecipients;
    private String[]     bccRecipients;
    private String[]     ccRecipients;

    ISharing.IMailComposerListener listener;


    /**
     * Constructor
     */
    public MailComposer(Context applicationContext)
    {
        this.context = applicationContext;
    }

    /**
     * Mail eligability
     */
    public static boolean canSendMail(Context applicationContext)
    {
        PackageManager packageManager = applicationContext.getPackageManager();
        Intent         intent         = createMailIntent();
        // True only if some installed activity accepts ACTION_SEND with the message/rfc822 type
        // that getDataIntent also uses.
        return intent.resolveActivity(packageManager) != null;
    }


    /**
     * Set subject for mail compose intent
     */
    public void setSubject(String subject)
    {
        this.subject = subject;
    }

    /**
     * Set body for mail compose intent
     */
    public void setBody(String body, boolean isHTML)
    {
        this.body = isHTML ? Html.fromHtml(body) : body;
    }

    /**
     * Add toRecipients to compose intent
     */
    public void setToRecipients(String[] mailIds)
    {
        this.toRecipients = mailIds;
    }

    /**
     * Add bccRecipients to compose intent
     */
    public void setBccRecipients(String[] mailIds)
    {
        this.bccRecipients = mailIds;
    }

    /**
     * Add ccRecipients to compose intent
     */
    public void setCcRecipients(String[] mailIds)
    {
        this.ccRecipients = mailIds;
    }

    /**
     * Add file attachments to be shared
     */
    public void addAttachment(BytesWrapper data, String mimeType, String fileName)
    {
        // When the wrapper's bytes are null, create returns null and that null is still appended;
        // a null wrapper throws here.
        attachments.add(FileAttachment.create(context, data.getBytes(), mimeType, fileName));
    }

    /**
     * Present mail composer
     */
    @RunOnUiThread
    public void show(final ISharing.IMailComposerListener listener)
    {
        this.listener = listener;

        // showInternal runs on AsyncTask's shared background executor, so this method returns
        // before the intent is launched.
        AsyncTask.execute(new Runnable()
        {
            @Override
            public void run()
            {
                showInternal();
            }
        });
    }

    private void showInternal()
    {
        Intent mailIntent = getDataIntent();
        ConnectorFragment.launchIntent(mailIntent, (Activity) context, new IFragmentResultListener()
        {

            @Override
            public void onResult(int resultCode, Intent data, boolean intentLaunchedSuccessfully)
            {
                if (listener != null)
                {
                    Enums.MailComposerResult composerResult = Enums.MailComposerResult.Unknown;
                    // A launched intent with RESULT_OK gives Sent, a launched intent with any
                    // other code stays Unknown, and a failed launch gives Cancelled.
                    if (intentLaunchedSuccessfully)
                    {
                        if (resultCode == Activity.RESULT_OK)
                        {
                            composerResult = Enums.MailComposerResult.Sent;
                        }
                    }
                    else
                    {
                        composerResult = Enums.MailComposerResult.Cancelled;
                    }
                    listener.onAction(composerResult);
                }
            }
        });
    }

    private static Intent createMailIntent()
    {
        Intent mailIntent = new Intent(Intent.ACTION_SEND);
        mailIntent.setType("message/rfc822");
        return mailIntent;
    }

    private Intent getDataIntent()
    {
        Intent dataIntent = IntentUtil.buildIntent(Intent.ACTION_SEND, null, null, attachments);
        // Runs after buildIntent so the type is message/rfc822 whatever buildIntent set, and any
        // data URI is cleared.
        dataIntent.setDataAndType(null, "message/rfc822");
        dataIntent.putExtra(Intent.EXTRA_TEXT, body);
        dataIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        // Recipient arrays that were never set are put as null extras rather than left out.
        dataIntent.putExtra(Intent.EXTRA_EMAIL, toRecipients);
        dataIntent.putExtra(Intent.EXTRA_CC, ccRecipients);
        dataIntent.putExtra(Intent.EXTRA_BCC, bccRecipients);
        return dataIntent;
    }

    @Override
    public String getFeatureName()
    {
        return "Mail Composer";
    }
}

/*
 * Collects a subject, a body, recipient lists and attachments for an email, then launches an
 * ACTION_SEND intent of type message/rfc822 through ConnectorFragment and reports the outcome to a
 * listener. The setters only store values, and nothing reads them until show. show moves to a
 * background thread, builds the intent from the fields and launches it against the context, which
 * must be an Activity. canSendMail can be called first to check that some installed activity
 * accepts such an intent.
 */
package com.priterex.android.essentialkit.features.sharingservices;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.text.Html;

import com.priterex.android.essentialkit.common.ByteBuffer;
import com.priterex.android.essentialkit.common.ConnectorFragment;
import com.priterex.android.essentialkit.common.annotations.RunOnUiThread;
import com.priterex.android.essentialkit.common.interfaces.IFeature;
import com.priterex.android.essentialkit.common.interfaces.IFragmentResultListener;
import com.priterex.android.essentialkit.utilities.IntentUtil;

import java.util.ArrayList;
import java.util.List;

public class MailComposer implements IFeature {


    private Context context;
    private String subject;
    private String[] toRecipients;
    private String[] bccRecipients;
    private String[] ccRecipients;
    /**
     * CharSequence so it can hold either a plain String or the styled text that Html.fromHtml
     * produces.
     */
    private CharSequence body;
    private List<FileAttachment> attachments;

    ISharing.IMailComposerListener listener;
    public MailComposer(Context context) {
        attachments = new ArrayList<>();
        this.context = context;
    }

    /**
     * True when the package manager resolves at least one activity for a bare send intent of type
     * message/rfc822; a null resolution means no installed app handles mail.
     */
    public static boolean canSendMail(Context context){
        PackageManager packageManager = context.getPackageManager();
        Intent intent = createMailIntent();
        return (intent.resolveActivity(packageManager) != null);
    }

    public void setSubject(String subject){
        this.subject = subject;
    }

    /**
     * With isHtml true the markup is parsed into styled text, so tags such as <b> become
     * formatting instead of literal characters.
     */
    public void setBody(String body, boolean isHtml){
        this.body = isHtml ? Html.fromHtml(body) : body;
    }

    public void setToRecipients(String[] recipients){
        toRecipients = recipients;
    }
    public void setBccRecipients(String[] recipients){
        bccRecipients = recipients;
    }
    public void setCcRecipients(String[] recipients){
        ccRecipients= recipients;
    }

    public void addAttachment(ByteBuffer data, String mimeType, String fileName){

        attachments.add(FileAttachment.create(context,data.getBytes(),mimeType, fileName));
    }

    /**
     * Keeps the listener in a field for the result callback, then builds and launches the intent
     * on a background thread from AsyncTask's default executor.
     */
    @RunOnUiThread
    public void show(final ISharing.IMailComposerListener listener){

        this.listener = listener;

        AsyncTask.execute(
                new Runnable() {
                    @Override
                    public void run() {
                        showInternal();
                    }
                }
        );
    }

    private void showInternal(){
      Intent dataIntent = getDataIntent();

        ConnectorFragment.launchIntent(dataIntent, (Activity) context, new IFragmentResultListener() {
            @Override
            public void onResult(int resultCode, Intent data, boolean intentLaunchedSuccessfully) {

                // A launch with RESULT_OK gives Sent, and a launch with any other code, such as
                // RESULT_CANCELED, stays Unknown. A failed launch gives Cancelled.
                if (listener != null) {
                    Enums.MailComposerResult composerResult = Enums.MailComposerResult.Unknown;

                    if (intentLaunchedSuccessfully) {
                        if (resultCode == Activity.RESULT_OK) {
                            composerResult = Enums.MailComposerResult.Sent;
                        }
                    } else {
                        composerResult = Enums.MailComposerResult.Cancelled;
                    }
                    listener.onAction(composerResult);
                }
            }
        });
    }

    private static Intent createMailIntent(){
        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        emailIntent.setType("message/rfc822");
        return emailIntent;
    }

    private  Intent getDataIntent() {

        // setDataAndType sets the rfc822 type, the same type canSendMail checks for, with a null
        // data URI. Recipient arrays go in as String[] extras, and any field never set goes in as
        // a null extra.
        Intent emailIntent = IntentUtil.buildIntent(Intent.ACTION_SEND, null,null,attachments);
        emailIntent.setDataAndType(null,"message/rfc822");

        emailIntent.putExtra(Intent.EXTRA_TEXT, body);
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        emailIntent.putExtra(Intent.EXTRA_EMAIL, toRecipients);
        emailIntent.putExtra(Intent.EXTRA_CC, ccRecipients);
        emailIntent.putExtra(Intent.EXTRA_BCC, bccRecipients);

        return emailIntent;
    }


    @Override
    public String getFeatureName() {
        return "Mail Composer";
    }
}

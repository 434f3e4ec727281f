/*
 * Prepares an SMS. Setters store the recipients and body, and show moves to a background thread
 * that waits while isWaitingForAttachments is set. It then builds an ACTION_SENDTO intent with an
 * smsto: URI and launches it through ConnectorFragment on the context, which must be an Activity.
 * The launch result is mapped to a MessageComposerResult and passed to the listener given to show.
 * Static checks report whether any app handles smsto:, and give fixed answers for attachment and
 * subject support.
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

import com.priterex.android.essentialkit.common.ByteBuffer;
import com.priterex.android.essentialkit.common.ConnectorFragment;
import com.priterex.android.essentialkit.common.annotations.RunOnUiThread;
import com.priterex.android.essentialkit.common.interfaces.IFeature;
import com.priterex.android.essentialkit.common.interfaces.IFragmentResultListener;

import java.util.ArrayList;
import java.util.List;

public class MessageComposer implements IFeature {

    private Context context;

    private String subject;
    private String[] toRecipients;

    private CharSequence body;
    private List<FileAttachment> attachments = new ArrayList<>();
    /**
     * Polled by the worker that show starts; while it is true, showInternal is held back, with the
     * flag checked about once per millisecond.
     */
    boolean isWaitingForAttachments = false;

    ISharing.IMessageComposerListener listener;

    public MessageComposer(Context context) {

        this.context = context;
    }

    /**
     * True when some activity resolves an ACTION_SENDTO intent for the bare smsto: URI.
     */
    public static boolean canSendText(Context context){
        PackageManager packageManager = context.getPackageManager();
        Intent intent = createMessageIntent();
        return (intent.resolveActivity(packageManager) != null);
    }

    /**
     * Gives a fixed answer of false, whatever context is passed.
     */
    public static boolean canSendAttachments(Context context){
       return false;
    }

    public static boolean canSendSubject(Context context){
        return false;
    }

    private static Intent createMessageIntent(){
        return new Intent(Intent.ACTION_SENDTO,Uri.parse("smsto:"));
    }



    public void setRecipients(String[] recipients){
        toRecipients = recipients;
    }

    public void setSubject(String value){
        subject = value;
    }

    public void setBody(String body, boolean isHtml){
        this.body = isHtml ? Html.fromHtml(body) : body;
    }
    public void addAttachment(ByteBuffer data, String mimeType, String fileName){

    attachments.add(FileAttachment.create(context,data.getBytes(),mimeType, fileName));
    }

    @RunOnUiThread
    public void show(final ISharing.IMessageComposerListener listener){

        this.listener = listener;

        AsyncTask.execute(
                new Runnable() {
                    @Override
                    public void run() {

                        // Wait until pending attachments are ready
                        while (isWaitingForAttachments) {
                            try {
                                Thread.sleep(1);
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

          // Each recipient is followed by a semicolon, so {"123", "456"} yields "123;456;" and the
          // URI smsto:123;456;. With no recipients the URI is just smsto:.
          String recipientsListStr = "";
          if(toRecipients != null) {
              for (String each : toRecipients) {
                  recipientsListStr += each + ";";
              }
          }

        Uri smsUri = Uri.parse("smsto:" + recipientsListStr);
        Intent intent = new Intent(Intent.ACTION_SENDTO, smsUri);
        // The body goes in the sms_body extra, which messaging apps read to prefill the text. A
        // styled body from Html.fromHtml is passed as a CharSequence.
        intent.putExtra("sms_body", body);
        ConnectorFragment.launchIntent(intent, (Activity) context, new IFragmentResultListener() {
            @Override
            public void onResult(int resultCode, Intent data, boolean intentLaunchedSuccessfully) {

                // A launched intent with RESULT_OK gives Sent and any other result code leaves
                // Unknown. A failed launch gives Cancelled.
                if (listener != null) {
                    Enums.MessageComposerResult composerResult = Enums.MessageComposerResult.Unknown;

                    if (intentLaunchedSuccessfully) {
                        if (resultCode == Activity.RESULT_OK) {
                            composerResult = Enums.MessageComposerResult.Sent;
                        }
                    } else {
                        composerResult = Enums.MessageComposerResult.Cancelled;
                    }
                    listener.onAction(composerResult);
                }
            }
        });
    }

    private String getDefaultSmsPackageName(){
        String packageName = null;
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
        }
        return packageName;
    }

    @Override
    public String getFeatureName() {
        return "Message Composer";
    }
}

/*
 * Shares text, a URL and attachments to one chosen app by aiming an ACTION_SEND intent at that
 * app's package. The composer type selects the package through getTargetPackageName, which
 * isComposerAvailable also uses to check that the app is installed. show keeps the listener, then
 * builds and launches the intent on a background thread through ConnectorFragment, with the
 * context cast to Activity. It maps the launch result to a SocialShareComposerResult.
 */
package com.priterex.android.essentialkit.features.sharingservices;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import com.priterex.android.essentialkit.common.ByteBuffer;
import com.priterex.android.essentialkit.common.ConnectorFragment;
import com.priterex.android.essentialkit.common.annotations.RunOnUiThread;
import com.priterex.android.essentialkit.common.interfaces.IFeature;
import com.priterex.android.essentialkit.common.interfaces.IFragmentResultListener;
import com.priterex.android.essentialkit.utilities.ApplicationUtil;
import com.priterex.android.essentialkit.utilities.IntentUtil;
import com.priterex.android.essentialkit.utilities.Logger;

import java.util.ArrayList;
import java.util.List;

public class SocialShareComposer implements IFeature {

    private static final String FACEBOOK_PACKAGE_NAME = "com.facebook.katana";
    private static final String TWITTER_PACKAGE_NAME = "com.twitter.android";
    private static final String INSTAGRAM_PACKAGE_NAME = "com.instagram.android";
    private static final String WHATSAPP_PACKAGE_NAME = "com.whatsapp";

    private Context context;
    private String text;
    private String urlString;
    List<FileAttachment> attachments;
    /**
     * Must be set before show, because switching on a null enum throws NullPointerException inside
     * getTargetPackageName.
     */
    private Enums.SocialShareComposerType composerType;

    private ISharing.ISocialShareComposerListener listener;

    public SocialShareComposer(Context context) {
        attachments = new ArrayList<>();
        this.context = context;
    }

    /**
     * Maps the type to its package and asks ApplicationUtil whether that package is installed; a
     * type with no mapped package passes null.
     */
    public static boolean isComposerAvailable(Context context, Enums.SocialShareComposerType type) {
        return ApplicationUtil.isPackageInstalled(context, getTargetPackageName(type));
    }

    public void setComposerType(Enums.SocialShareComposerType type){
        composerType = type;
    }

    public void setText(String text){
        this.text = text;
    }
    public void setUrl(String urlString){
        this.urlString = urlString;
    }
    public void addAttachment(ByteBuffer data, String mimeType, String fileName){

    attachments.add(FileAttachment.create(context,data.getBytes(),mimeType, fileName));
    }

    @RunOnUiThread
    public void show(final ISharing.ISocialShareComposerListener listener){

        this.listener = listener;

        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                showInternal();
            }
        });
    }

    private void showInternal(){

        // The third argument carries the chosen app's package name for buildIntent, together with
        // the attachment list.
        Intent intent = IntentUtil.buildIntent(Intent.ACTION_SEND, null, getTargetPackageName(composerType), attachments);

        CharSequence data;
        // Text and URL are joined by a newline when both are set, so "Hi" and u give "Hi\nu". With
        // only one set, that one is used alone, and with neither, data stays null and no
        // EXTRA_TEXT is added.
        if(urlString != null){
            if(text != null){
                data = text + "\n" + urlString;
            }else{
                data = urlString;
            }
        }
        else{
            data = text;
        }
        if(data != null){
            intent.putExtra(Intent.EXTRA_TEXT, data);
        }

        ConnectorFragment.launchIntent(intent, (Activity) context, new IFragmentResultListener() {
            @Override
            public void onResult(int resultCode, Intent data, boolean intentLaunchedSuccessfully) {

                // A launch with RESULT_OK gives Done and a launch with another code stays Unknown.
                // A failed launch gives Cancelled.
                if (listener != null) {
                    Enums.SocialShareComposerResult composerResult = Enums.SocialShareComposerResult.Unknown;

                    if (intentLaunchedSuccessfully) {
                        if (resultCode == Activity.RESULT_OK) {
                            composerResult = Enums.SocialShareComposerResult.Done;
                        }
                    } else {
                        composerResult = Enums.SocialShareComposerResult.Cancelled;
                    }
                    listener.onAction(composerResult);
                }
            }
        });
    }

    /**
     * Each of the four supported types maps to a fixed package constant. Any other value logs an
     * error and returns null.
     */
    private static String getTargetPackageName(Enums.SocialShareComposerType type) {
        String packageName = null;

        switch (type) {
            case Facebook:
                packageName = FACEBOOK_PACKAGE_NAME;
                break;

            case Twitter:
                packageName = TWITTER_PACKAGE_NAME;
                break;

            case Instagram:
                packageName = INSTAGRAM_PACKAGE_NAME;
                break;

            case Whatsapp:
                packageName = WHATSAPP_PACKAGE_NAME;
                break;

            default:
                Logger.error("Unsupported service type !");
                break;
        }
        return packageName;
    }
    @Override
    public String getFeatureName() {
        return "Social Share";
    }

}

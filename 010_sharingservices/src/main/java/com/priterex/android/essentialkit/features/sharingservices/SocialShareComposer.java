/*
 * Shares text, a url and cached byte attachments with one specific app chosen by composerType.
 * show starts a background task whose showInternal builds an ACTION_SEND intent carrying that
 * app's package, adds the combined text, and launches it through ConnectorFragment, reporting a
 * SocialShareComposerResult to the listener. getTargetPackageName maps the enum to a fixed package
 * name for both the launch and the static isComposerAvailable check, so setComposerType must be
 * called before show.
 */
package com.priterex.android.essentialkit.features.sharingservices;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import com.priterex.android.essentialkit.common.BytesWrapper;
import com.priterex.android.essentialkit.common.ConnectorFragment;
import com.priterex.android.essentialkit.common.annotations.RunOnUiThread;
import com.priterex.android.essentialkit.common.interfaces.IFeature;
import com.priterex.android.essentialkit.common.interfaces.IFragmentResultListener;
import com.priterex.android.essentialkit.utilities.ApplicationUtil;
import com.priterex.android.essentialkit.utilities.IntentUtil;
import com.priterex.android.essentialkit.utilities.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * Social post to share
 */
public class SocialShareComposer implements IFeature
{
    // Private class constants
    // Package names
    private static final String FACEBOOK_PACKAGE_NAME  = "com.facebook.katana";
    private static final String TWITTER_PACKAGE_NAME   = "com.twitter.android";
    private static final String INSTAGRAM_PACKAGE_NAME = "com.instagram.android";
    private static final String WHATSAPP_PACKAGE_NAME  = "com.whatsapp";

    private Enums.SocialShareComposerType composerType;

    List<FileAttachment> attachments = new ArrayList<FileAttachment>();
    private ISharing.ISocialShareComposerListener listener;

    /**
     * Cast to Activity in showInternal, so it must be an Activity despite the constructor
     * parameter name.
     */
    private Context context;
    private String text;
    private String urlString;

    /**
     * Constructor
     */
    public SocialShareComposer(Context applicationContext)
    {
        context = applicationContext;
    }

    /**
     * True if corresponding preloaded app is found in the device. False otherwise
     */
    public static boolean isComposerAvailable(Context applicationContext, Enums.SocialShareComposerType composerType)
    {
        // For None, the switch default logs an error and a null package name is passed on.
        return ApplicationUtil.isPackageInstalled(applicationContext, getTargetPackageName(composerType));
    }

    /**
     * Sets SocialShareComposerType for the service type
     */
    public void setComposerType(Enums.SocialShareComposerType type)
    {
        composerType = type;
    }


    /**
     * Text to share
     */
    public void setText(String value)
    {
        text = value;
    }

    /**
     * Url to share
     */
    public void setUrl(String urlString)
    {
        this.urlString = urlString;
    }

    /**
     * Adds the attachment using BytesWrapper data. The composer handles the storing of attachments locally.
     */
    public void addAttachment(BytesWrapper data, String mimeType, String fileName)
    {
        // Null bytes in the wrapper make create return null, which is still appended; a null
        // wrapper throws here.
        attachments.add(FileAttachment.create(context,data.getBytes(), mimeType, fileName));
    }

    /**
     * Present composer
     */
    @RunOnUiThread
    public void show(final ISharing.ISocialShareComposerListener listener)
    {
        this.listener = listener;

        // showInternal runs on AsyncTask's shared background executor, so this method returns
        // before the launch.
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
        // For None, the package handed to IntentUtil.buildIntent is null.
        Intent intent = IntentUtil.buildIntent(Intent.ACTION_SEND, null, getTargetPackageName(composerType), attachments);

        // Text Hi with url u gives Hi, a newline, then u; only a url gives the url alone; only
        // text gives the text; neither gives null.
        CharSequence text = urlString != null ? (this.text != null ? this.text + "\n" + urlString : urlString) : this.text;

        // With neither text nor url set, no EXTRA_TEXT is added at all.
        if (text != null)
        {
            intent.putExtra(Intent.EXTRA_TEXT, text);
        }

        ConnectorFragment.launchIntent(intent, (Activity)context, new IFragmentResultListener()
        {
            @Override
            public void onResult(int resultCode, Intent data, boolean isSuccess)
            {
                if (listener != null)
                {
                    Enums.SocialShareComposerResult composerResult = Enums.SocialShareComposerResult.Unknown;
                    // A launched intent with RESULT_OK gives Done, a launched intent with any
                    // other code stays Unknown, and a failed launch gives Cancelled.
                    if (isSuccess)
                    {
                        if (resultCode == Activity.RESULT_OK)
                        {
                            composerResult = Enums.SocialShareComposerResult.Done;
                        }
                    }
                    else
                    {
                        composerResult = Enums.SocialShareComposerResult.Cancelled;
                    }
                    listener.onAction(composerResult);
                }
            }
        });
    }

    private static String getTargetPackageName(Enums.SocialShareComposerType composerType)
    {
        String packageName = null;
        // Switching on a null composerType throws NullPointerException; None and any other
        // unlisted value fall to default and return null.
        switch (composerType)
        {
            case Facebook:
                packageName = SocialShareComposer.FACEBOOK_PACKAGE_NAME;
                break;
            case Twitter:
                packageName = SocialShareComposer.TWITTER_PACKAGE_NAME;
                break;
            case Instagram:
                packageName = SocialShareComposer.INSTAGRAM_PACKAGE_NAME;
                break;
            case Whatsapp:
                packageName = SocialShareComposer.WHATSAPP_PACKAGE_NAME;
                break;
            default:
                Logger.error("Unsupported service type !");
                break;
        }
        return packageName;
    }

    @Override
    public String getFeatureName()
    {
        return "Social Share";
    }
}

/*
 * Delivers deep links to a listener. initialise keeps the listener in a shared static field, then
 * replays any launch link held by DeepLinkStore and deletes it.
 */
package com.priterex.android.essentialkit.features.deeplinkservices;

import android.content.Context;

import com.priterex.android.essentialkit.common.interfaces.IFeature;
import com.priterex.android.essentialkit.utilities.Logger;

public class DeepLinkServices implements IFeature
{
    private Context context;

    /**
     * Static, so it is shared by every instance and stays null until initialise runs.
     */
    public static IDeepLinkServices.IDeepLinkRequestListener deepLinkListener;

    public DeepLinkServices(Context context)
    {
        this.context = context;
    }

    public void initialise(IDeepLinkServices.IDeepLinkRequestListener listener)
    {
        deepLinkListener = listener;

        // Read already saved deep link
        String launchDeepLink = DeepLinkStore.getLaunchDeepLink(context);
        // Null means no launch link was stored, so the listener is not called. Otherwise the
        // stored link is deleted after notifying, so later calls do not replay it.
        if (launchDeepLink != null) {

            Logger.debug("Found one deeplink which launch this application : " + launchDeepLink);

            // Notify the listener
            listener.onOpen(launchDeepLink);

            // Clear stored data
            DeepLinkStore.deleteLaunchDeepLink(context);
        }
    }

    @Override
    public String getFeatureName() {
        return "Deep link services";
    }

    @Override
    public boolean canHandleUrlSchemeLink(String url)
    {
        // Both link checks return false, so this feature claims no URL.
        return false;
    }

    @Override
    public boolean canHandleUniversalLink(String url)
    {
        return false;
    }
}

/*
 * Holds the deep-link listener in a static field that DeepLinkRedirectActivity reads directly. On
 * initialise, it stores the listener and replays any link that DeepLinkStore saved because it
 * arrived before a listener was set. Both URL-handling checks return false, so this feature claims
 * no links itself.
 */
package com.priterex.android.essentialkit.features.deeplinkservices;

import android.content.Context;

import com.priterex.android.essentialkit.common.interfaces.IFeature;
import com.priterex.android.essentialkit.utilities.Logger;

class DeepLinkServices implements IFeature {

    private Context context;
    public static IDeepLinkServices.IDeepLinkRequestListener deepLinkListener;

    public DeepLinkServices(Context ctx)
    {
        context = ctx;
    }

    public void initialise(IDeepLinkServices.IDeepLinkRequestListener listener)
    {
        deepLinkListener = listener;
        String linkLaunchApplication = DeepLinkStore.getLaunchDeepLink(context);
        if (linkLaunchApplication != null)
        {
            Logger.debug("Found one deeplink which launch this application : " + linkLaunchApplication);
            // The saved link is passed to the listener and then deleted. A later initialise
            // therefore does not deliver the same link again.
            listener.onOpen(linkLaunchApplication);
            DeepLinkStore.deleteLaunchDeepLink(context);
        }
    }

    @Override
    public String getFeatureName() {
        return "Deep link services";
    }

    @Override
    public boolean canHandleUrlSchemeLink(String url) {
        return false;
    }

    @Override
    public boolean canHandleUniversalLink(String url) {
        return false;
    }
}

/*
 * Declares the callback that receives each opened deep link's url.
 */
package com.priterex.android.essentialkit.features.deeplinkservices;

public interface IDeepLinkServices {

    interface IDeepLinkRequestListener {
        void onOpen(String url);
    }
}

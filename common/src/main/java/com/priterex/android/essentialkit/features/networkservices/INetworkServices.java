/*
 * Holds the callback type for connectivity changes.
 */
package com.priterex.android.essentialkit.features.networkservices;

public interface INetworkServices {

    interface INetworkChangeListener {
        void onChange(boolean isConnected);
    }
}

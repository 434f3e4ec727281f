package com.priterex.android.essentialkit.features.networkservices;

import android.content.Context;

import com.priterex.android.essentialkit.common.interfaces.IFeature;

public class NetworkConnectivity implements IFeature {

    private Context context;
    private INetworkServices.INetworkChangeListener listener;

    HostConnectionPoller poller;

    public NetworkConnectivity(Context context) {
        this.context = context;
    }

    public void setListener(INetworkServices.INetworkChangeListener listener) {
        this.listener = listener;
    }

    public void start(NetworkPollSettings settings) {
        // The poller keeps the listener set at this point, so a later setListener call does not
        // reach a running poller. A poller from an earlier start is stopped first.
        stop();
        poller = new HostConnectionPoller(settings, listener);
        poller.start();
    }

    public void stop() {
        // Does nothing if start was never called or stop already ran.
        if (poller != null) {
            poller.stop();
            poller = null;
        }
    }

    @Override
    public String getFeatureName() {
        return "Network Connectivity";
    }
}

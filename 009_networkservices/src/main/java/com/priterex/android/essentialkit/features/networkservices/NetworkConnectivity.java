/*
 * Exposes the host poller as a feature: each start passes the stored listener and the poll
 * settings to the poller and restarts it, and stop halts polling and network callbacks.
 */
package com.priterex.android.essentialkit.features.networkservices;

import android.content.Context;

import com.priterex.android.essentialkit.common.interfaces.IFeature;

public class NetworkConnectivity implements IFeature
{
    HostConnectionPoller poller;
    private Context context;
    private INetworkServices.INetworkChangeListener listener;

    public NetworkConnectivity(Context context)
    {
        this.context  = context;
        poller  =   new HostConnectionPoller(context);
    }

    /**
     * Only read in start, so a listener set later takes effect on the next start.
     */
    public void setListener(INetworkServices.INetworkChangeListener listener)
    {
        this.listener = listener;
    }

    /**
     * Null settings fall back to defaults in init, and any earlier polling is stopped before the
     * new run begins.
     */
    public void start(NetworkPollSettings settings)
    {
        poller.init(settings, listener);
        poller.start();
    }

    public void stop()
    {
        poller.stop();
    }

    @Override
    public String getFeatureName()
    {
        return "Network Connectivity";
    }
}

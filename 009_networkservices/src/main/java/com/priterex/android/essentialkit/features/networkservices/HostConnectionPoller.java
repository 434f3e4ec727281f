/*
 * Checks whether a configured host can be reached by opening a TCP socket to it on a single
 * background thread at a fixed interval, and tells the listener only when the reachable state
 * flips. Android network callbacks run beside the polling: losing the network pauses polling and
 * reports the host as unreachable at once, while a new network resumes polling. Failed polls count
 * toward a retry limit before they are reported, and a success resets that count. The poll thread,
 * the network callbacks and the caller share the status, the retry count and the pause flag, so
 * the two report methods are synchronized and the pause flag is volatile. init must run before
 * start, because start reads the settings that init stores.
 */
package com.priterex.android.essentialkit.features.networkservices;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.os.Build;

import com.priterex.android.essentialkit.utilities.Logger;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class HostConnectionPoller
{
    ExecutorService threadPoolExecutor;
    INetworkServices.INetworkChangeListener listener;
    private Context context;
    /**
     * Failures in a row not yet reported; it goes back to 0 after a success or once a failure has
     * been reported.
     */
    private int currentRetryCount;
    /**
     * Starting at true means a reachable host at startup raises no event; the listener first hears
     * of the host on a reported failure.
     */
    private boolean connectionStatus = true;
    private NetworkPollSettings settings;
    private ConnectivityManager.NetworkCallback networkListener;
    /**
     * It is written by the caller and the network callbacks but read by the poll loop on each
     * pass, hence volatile.
     */
    private volatile boolean allowPolling = true;

    HostConnectionPoller(Context context)
    {
        this.context = context;
    }

    void init(NetworkPollSettings settings, INetworkServices.INetworkChangeListener listener)
    {
        if(settings == null)
            this.settings = new NetworkPollSettings();
        else
            this.settings = settings;
        this.listener = listener;
        // Stopping here clears any earlier thread, so the next startInternal builds a new one.
        // Without this, startInternal would see a live executor and keep polling the old address.
        stop();
    }

    void start()
    {
        startInternal();
        registerForNetworkCallbacks(context);
    }

    void startInternal()
    {
        allowPolling = true;

        // With no usable network at start, the failure skips the retry count, so the listener gets
        // onChange(false) right away.
        if(!hasActiveNetwork(context)) {
            // Force the disconnected status
            reportConnectionFailure(false);
        }

        // Start the thread only if there is no ongoing thread that is polling
        if(threadPoolExecutor == null) {
            threadPoolExecutor = Executors.newSingleThreadExecutor();// creating job to run async on thread
            final Runnable longRunningTask = new Runnable() {
                @Override
                public void run() {
                    // The address is built once per thread, so a new host only takes effect after
                    // a stop and a new start.
                    final InetSocketAddress socketAddress = new InetSocketAddress(settings.getIpAddress(), settings.getPortNumber());
                    while (true) {   // infinite loop to check the connectivity
                        // While paused, the loop still sleeps and checks again, so the thread
                        // stays alive until stop interrupts it.
                        if (allowPolling) {
                            Socket socket = new Socket();
                            try {
                                // The timeout is given in seconds, for example 2.5 becomes 2500
                                // ms; a result of 0 makes connect wait with no limit.
                                socket.connect(socketAddress, (int) (settings.getConnectionTimeOutPeriod() * 1000));
                                //a socket is now open, hence success
                                reportConnectionSuccess();
                            } catch (IOException ioException) {
                                //connection failed
                                reportConnectionFailure(true);
                                Logger.debug("Host not reachable. Check your internet connection : " + settings.getIpAddress());
                            } finally {
                                try {
                                    socket.close();
                                } catch (IOException e) {
                                }
                            }
                        }
                        try {
                            // The gap is counted from the end of each poll, so one cycle can take
                            // up to the timeout plus the gap. stop's shutdownNow interrupts this
                            // sleep, and that ends the loop.
                            Thread.sleep((long)(settings.getTimeGapBetweenPolls() * 1000));
                        } catch (InterruptedException e) {
                            Logger.debug("Shutting down the thread as the task got stopped");
                            return;
                        }
                    }
                }
            };

            Logger.debug("Started new thread " + longRunningTask);
            threadPoolExecutor.submit(longRunningTask);
        }
    }

    void stop()
    {
        unregisterForNetworkCallbacks(context);
        allowPolling = false;

        if(threadPoolExecutor != null) {
            // shutdownNow interrupts the poll thread; nulling the field lets a later start create
            // a fresh one.
            threadPoolExecutor.shutdownNow();
            threadPoolExecutor = null;
        }
    }

    /**
     * With canRetry false the failure is reported at once. Otherwise, with a maximum of 3,
     * failures one to three are only counted, the fourth is reported and the count goes back to 0.
     * The count resets at that point even when the status was already false.
     */
    private synchronized void reportConnectionFailure(boolean canRetry)
    {
        currentRetryCount++;

        if(currentRetryCount > settings.getMaxRetryCount() || !canRetry) {
            if(connectionStatus) {
                connectionStatus = false;

                if(listener != null) {
                    listener.onChange(false);
                }
            }
            currentRetryCount = 0;
        }
    }

    /**
     * Shares the instance lock with the onLost block, so a success either lands fully before the
     * pause or is dropped after it.
     */
    private synchronized void reportConnectionSuccess()
    {
        // A poll that ends after polling was paused (network lost, or stopped) tells nothing.
        if(!allowPolling)
            return;
        // An answer ends the run of failures, so only failures in a row use up the retries.
        currentRetryCount = 0;
        if(!connectionStatus) {
            connectionStatus = true;

            if(listener != null) {
                listener.onChange(true);
            }
        }
    }

    private void registerForNetworkCallbacks(Context context)
    {
        // Below Lollipop no callback is registered, and only the polling changes the status.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // The callback is created once and reused across stop and start cycles.
            if(networkListener == null) {
                networkListener = new ConnectivityManager.NetworkCallback() {
                    @Override
                    public void onAvailable(Network network) {
                        Logger.debug("Network connection available...");
                        // Only resumes polling; success is reported once a later poll reaches the
                        // host.
                        allowPolling = true;
                    }

                    @Override
                    public void onLost(Network network) {
                        Logger.debug("Network connection lost...");
                        synchronized (HostConnectionPoller.this) {
                            // Polling stays paused until onAvailable turns it back on; paused
                            // first, so a poll still in flight reports no success after this.
                            allowPolling = false;
                            // Report as failure without waiting for retries
                            reportConnectionFailure(false);
                        }
                    }
                };
            }

            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // From Nougat the callback follows the system's default network. The older path
                // instead watches every network with internet capability, so losing any one of
                // them fires onLost.
                connectivityManager.registerDefaultNetworkCallback(networkListener);
            }
            else {

                // Listen for connections
                NetworkRequest request = new NetworkRequest.Builder()
                        .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                        .build();

                connectivityManager.registerNetworkCallback(request, networkListener);
            }
        }
    }

    private void unregisterForNetworkCallbacks(Context context)
    {
        // No callback was ever created (below Lollipop, or start never ran), so there is nothing
        // to remove.
        if(networkListener == null)
            return;

        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        try {
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                connectivityManager.unregisterNetworkCallback(networkListener);
            }
        } catch (Exception e) {
            // this will be invoked in the event that the receiver was not already registered (or already unregistered)
        }
    }

    /**
     * Returns true only when the active network uses Wi-Fi, cellular or VPN transport. Any other
     * transport, a missing manager or no active network gives false.
     */
    public static boolean hasActiveNetwork(Context context)
    {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        // From Marshmallow the check reads transport capabilities; earlier releases fall back to
        // the NetworkInfo type.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            if (cm != null) {
                NetworkCapabilities capabilities = cm.getNetworkCapabilities(cm.getActiveNetwork());
                if (capabilities != null) {
                    if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                        return true;
                    } else if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                        return true;
                    } else if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
                        return true;
                    }
                    else {
                        Logger.warning("WIFI|CELLULAR|VPN not available. Available capabilities: " + capabilities.toString());
                    }
                }
            }
        }
        else {
            if (cm != null) {
                NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
                if (activeNetwork != null) {
                    if (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI) {
                        return true;
                    } else if (activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE) {
                        return true;
                    } else if (activeNetwork.getType() == ConnectivityManager.TYPE_VPN) {
                        return true;
                    }
                    else {
                        Logger.warning("WIFI|CELLULAR|VPN not available. Available capabilities: " + activeNetwork.toString());
                    }
                }
            }
        }

        return false;
    }
}

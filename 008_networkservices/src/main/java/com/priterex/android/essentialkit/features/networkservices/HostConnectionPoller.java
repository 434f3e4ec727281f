package com.priterex.android.essentialkit.features.networkservices;

import com.priterex.android.essentialkit.utilities.Logger;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Checks if a host is reachable by repeatedly opening TCP connections to it.
 * The connection tester runs on a different thread. The task could be cancelled by calling the stop function
 */
public class HostConnectionPoller {
    private NetworkPollSettings settings;

    private Future socketFutureTask = null;

    /**
     * Starts as reachable, so the listener hears nothing until the first reported failure.
     */
    private boolean connectionStatus = true;

    private int currentRetryCount;

    INetworkServices.INetworkChangeListener listener;

    HostConnectionPoller(NetworkPollSettings settings, INetworkServices.INetworkChangeListener listener) {
        // A null settings object falls back to default settings, so the rest of the class never
        // null-checks it.
        this.settings = settings == null ? new NetworkPollSettings() : settings;
        this.listener = listener;
    }

    /**
     * Starts checking the connectivity with the settings provided.
     * Can be stopped by invoking the stop()
     */
    void start() {
        // Cancel any earlier poll first so this poller drives at most one polling task.
        stop();
        ExecutorService executor = Executors.newSingleThreadExecutor();
        Runnable longRunningTask = new Runnable() {
            @Override
            public void run() {
                InetSocketAddress socketAddress =
                        new InetSocketAddress(settings.getIpAddress(), settings.getPortNumber());
                boolean running = true;

                // Keep polling until the thread got interrupted: stop() cancels the task, and a
                // later start() may already hold a new task in socketFutureTask
                while (running) {
                    // Create a socket and try connecting to the host
                    // Choose a TCP connection for the socket

                    Socket socket = new Socket();
                    try {
                        // NOTE : connection attempt is successful if no exception is thrown
                        // CONNECTION FAILED - Exception will be thrown here

                        // Convert the timeout period to milliseconds
                        int connectionTimeout = (int) (settings.getConnectionTimeOutPeriod() * 1000);
                        socket.connect(socketAddress, connectionTimeout);

                        // CONNECTION SUCCESS - successful only if there is answer in that ip and port
                        reportConnectionSuccess();
                    } catch (IOException e) {
                        reportConnectionFailure();
                        Logger.debug("Host not reachable. Check your internet connection");
                    } finally {
                        // Close the socket
                        try {
                            socket.close();
                        } catch (IOException e) {
                        }
                    }

                    try {
                        // Sleep for next poll to happen
                        // Time delay between two polls
                        Thread.sleep((long) (settings.getTimeGapBetweenPolls() * 1000));
                    } catch (InterruptedException ie) {
                        Logger.debug("Shutting down the thread as the task got stopped");
                        running = false;
                    }
                }
            }
        };

        socketFutureTask = executor.submit(longRunningTask);
        // The executor's thread ends with the task
        executor.shutdown();
    }

    /**
     * Stops the polling checks
     */
    void stop() {
        if (socketFutureTask != null) {
            // Passing true interrupts the worker thread, which ends the loop through the
            // InterruptedException below.
            socketFutureTask.cancel(true);
            socketFutureTask = null;
        }
    }

    /**
     * Send update when the connection is different from previous update, once the retry limit is exceeded.
     */
    private void reportConnectionFailure() {
        // With a max retry count of 2, the third counted failure reports false, and counting
        // restarts from 0.
        currentRetryCount++;
        if (currentRetryCount > settings.getMaxRetryCount()) {
            if (connectionStatus) {
                connectionStatus = false;
                if (listener != null) {
                    listener.onChange(false);
                }
            }

            // Reset the retry count once the retry limit is exceeded.
            currentRetryCount = 0;
        }
    }

    /**
     * Send update when the connection is different from previous update.
     */
    private void reportConnectionSuccess() {
        // An answer ends the run of failures, so only failures in a row use up the retries.
        currentRetryCount = 0;
        if (!connectionStatus) {
            connectionStatus = true;
            if (listener != null) {
                listener.onChange(true);
            }
        }
    }
}

package com.priterex.android.essentialkit.features.networkservices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class NetworkConnectivityTest {

    /** The game's activity: the host's part. */
    protected final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    /**
     * A blocking queue because the listener is called from the polling thread while the test waits
     * on it.
     */
    protected final BlockingQueue<Boolean> heard = new LinkedBlockingQueue<>();
    protected NetworkConnectivity network;
    /** The polled host: a server on 127.0.0.1, always on the same port once chosen. */
    protected ServerSocket host;
    /**
     * Starts at 0, so the first bind takes a free port; the port is then kept.
     */
    private int port;

    @Before
    public void openHost() throws IOException {
        hostUp(true);
        network = new NetworkConnectivity(activity);
        network.setListener(heard::add);
    }

    @After
    public void stopPolling() throws IOException {
        network.stop();
        host.close();
    }

    protected void hostUp(boolean up) throws IOException {
        if (host != null) {
            host.close();
        }
        if (up) {
            host = new ServerSocket();
            // Address reuse lets the same port be bound again straight after the previous socket
            // closes.
            host.setReuseAddress(true);
            // accept then gives up after five seconds instead of blocking a test forever.
            host.setSoTimeout(5000);
            host.bind(new InetSocketAddress("127.0.0.1", port));
            // Remembered, so a later hostUp(true) rebinds the port that the poll settings name.
            port = host.getLocalPort();
        }
    }

    protected void start(float gapBetweenPolls, int maxRetryCount) {
        // Polls the local host on the remembered port with the caller's gap and retry count.
        network.start(new NetworkPollSettings("127.0.0.1", port, 0.5f, gapBetweenPolls, maxRetryCount));
    }

    protected Boolean next(long millis) throws InterruptedException {
        // Returns null if nothing is told within the given milliseconds.
        return heard.poll(millis, TimeUnit.MILLISECONDS);
    }

    @Test
    public void hostDownIsToldAfterTheRetriesAndBackUpOnce() throws Exception {
        hostUp(false);
        start(0.05f, 2);
        // With two retries, the down host is told as false once, and not again while it stays
        // down.
        assertEquals(false, next(5000));
        assertNull(next(300));
        // Bringing it back is told as true exactly once.
        hostUp(true);
        assertEquals(true, next(5000));
        assertNull(next(300));
    }

    @Test
    public void onlyFailuresInARowUseUpTheRetries() throws Exception {
        // One retry is allowed: the host misses one poll and answers the next, twice over.
        start(0.5f, 1);
        // accept returning proves a poll reached the host before it is taken down.
        host.accept().close();
        for (int failures = 1; failures <= 2; failures++) {
            hostUp(false);
            // failedPolls counts across the whole test, so it waits for 1, then 2, failed polls
            // before bringing the host back.
            for (int waited = 0; failedPolls() < failures; waited += 10) {
                assertTrue(waited < 5000);
                Thread.sleep(10);
            }
            hostUp(true);
            host.accept().close();
        }
        // next(0) returns at once; null means the queue is empty, since each single failure was
        // followed by an answered poll.
        assertNull(next(0));
    }

    private long failedPolls() {
        // One log line with this tag and prefix is counted per failed poll.
        return ShadowLog.getLogsForTag("NativePlugin").stream()
                .filter(log -> log.msg.startsWith("Host not reachable")).count();
    }

    @Test
    public void stopEndsPollingAndStartPollsAgain() throws Exception {
        start(0.05f, 0);
        host.accept().close();
        network.stop();
        // The host goes down only after stop, so any poll still running would fail and, with zero
        // retries, be told.
        hostUp(false);
        // Any poll now fails, and with no retries its failure would be told.
        assertNull(next(300));
        start(0.05f, 0);
        assertEquals(false, next(5000));
    }

    @Test
    public void startAgainWithoutStopEndsTheEarlierPolling() throws Exception {
        start(0.05f, 0);
        host.accept().close();
        BlockingQueue<Boolean> heardLater = new LinkedBlockingQueue<>();
        // The listener is swapped before the second start, so only polling after it can reach
        // heardLater.
        network.setListener(heardLater::add);
        // Starting again on the same object; the host going down is then told to heardLater only.
        start(0.05f, 0);
        host.accept().close();
        hostUp(false);
        assertEquals(false, heardLater.poll(5000, TimeUnit.MILLISECONDS));
        // The first start's listener hears nothing: its polling ended with the second start.
        assertNull(next(300));
    }
}

package com.priterex.android.essentialkit.features.networkservices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import org.junit.Test;
import org.robolectric.shadows.ShadowConnectivityManager;

/**
 * 008's polling jobs, run here against 009's own classes, which take the place of 008's on this
 * module's class path; and 009's own job: the device's network, played by Robolectric.
 */
public class NetworkConnectivity009Test extends NetworkConnectivityTest {

    private ShadowConnectivityManager deviceNetwork() {
        return shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE));
    }

    @Test
    public void noActiveNetworkIsToldAtStartWithoutRetries() {
        deviceNetwork().setDefaultNetworkActive(false);
        start(0.05f, 1000);
        assertEquals(false, heard.poll());
    }

    @Test
    public void lostNetworkIsToldAtOnceAndPausesPollingTillItIsBack() throws Exception {
        start(0.05f, 1000);
        deviceNetwork().setDefaultNetworkActive(false);
        assertEquals(false, heard.poll());
        // The host answers, but a poll would only tell so if one were made.
        assertNull(next(300));
        deviceNetwork().setDefaultNetworkActive(true);
        assertEquals(true, next(5000));
    }
}

/*
 * Checks how a deep link reaches the game: DeepLinkRedirectActivity receives a VIEW intent, starts
 * the app's launcher activity and finishes. DeepLinkServices hands the link to the listener given
 * to initialise, either at once or on a later first initialise.
 */
package com.priterex.android.essentialkit.features.deeplinkservices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;


import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DeepLinkServicesTest {

    /** The game's launcher activity: the host's part. */
    public static class GameActivity extends Activity {
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> opened = new ArrayList<>();

    @Before
    public void declareLauncher() {
        // The listener is static and outlives a test, so it is cleared to keep an earlier test's
        // listener from hearing links.
        DeepLinkServices.deepLinkListener = null;
        // Registers GameActivity as the MAIN and LAUNCHER activity, which the redirect activity
        // must find to start.
        ComponentName launcher = new ComponentName(app, GameActivity.class);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(launcher);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(launcher, filter);
    }

    private void openLink(String url) {
        Activity redirect = Robolectric.buildActivity(DeepLinkRedirectActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse(url))).setup().get();
        // The redirect is checked to have started the launcher activity and to be finishing.
        Intent started = shadowOf(redirect).getNextStartedActivity();
        assertEquals(GameActivity.class.getName(), started.getComponent().getClassName());
        assertTrue(redirect.isFinishing());
    }

    @Test
    public void linkWhileInitialisedReachesListenerAtOnce() {
        // With a listener already set, the link arrives during openLink itself.
        new DeepLinkServices(app).initialise(opened::add);
        openLink("game://level?id=3");
        assertEquals(List.of("game://level?id=3"), opened);
    }

    @Test
    public void linkBeforeInitialiseIsHandedOverOnce() {
        openLink("game://start");
        // The link opened before any listener goes to the first initialise only; the second
        // initialise receives nothing.
        new DeepLinkServices(app).initialise(opened::add);
        new DeepLinkServices(app).initialise(opened::add);
        assertEquals(List.of("game://start"), opened);
    }
}

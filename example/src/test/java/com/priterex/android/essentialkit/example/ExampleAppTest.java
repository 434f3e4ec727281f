package com.priterex.android.essentialkit.example;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

/**
 * Runs the example app the way Android would: from its launcher intent, then with a link opened
 * the way a browser opens one. Prints what the app logged.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleAppTest {

    private static final String LINK = "examplegame://open/level?id=7";

    /** Starts the activity the intent resolves to, as Android would. */
    @SuppressWarnings("unchecked")
    private static void start(Intent intent) throws ClassNotFoundException {
        Context app = RuntimeEnvironment.getApplication();
        ResolveInfo target = app.getPackageManager().resolveActivity(intent, 0);
        intent.setClassName(app, target.activityInfo.name);
        Class<? extends Activity> activity = (Class<? extends Activity>) Class.forName(target.activityInfo.name);
        Robolectric.buildActivity(activity, intent).setup();
    }

    @Test
    public void launchThenOpenLink() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));

        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(LINK));
        view.addCategory(Intent.CATEGORY_BROWSABLE);
        start(view);

        List<String> logged = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(ExampleActivity.TAG)) {
            System.out.println("Example logged: " + item.msg);
            logged.add(item.msg);
        }
        assertEquals(List.of("Opened with link: " + LINK), logged);
    }
}

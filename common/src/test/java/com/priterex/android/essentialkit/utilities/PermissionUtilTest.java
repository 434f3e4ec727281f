/*
 * Runs PermissionUtil.requestPermissions against a Robolectric Activity and records each callback
 * answer, in order, in answers. One test plays the system permission request, which Robolectric
 * exposes as an activity started for result, and answers it with mixed results. The other checks
 * that permissions already held are granted without any request being made.
 */
package com.priterex.android.essentialkit.utilities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.priterex.android.essentialkit.helpers.interfaces.IPermissionRequestCallback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PermissionUtilTest {

    /**
     * CAMERA and READ_CONTACTS are both runtime permissions, so neither is held until the test
     * grants it.
     */
    private static final List<String> BOTH = List.of(Manifest.permission.CAMERA, Manifest.permission.READ_CONTACTS);

    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final List<String> answers = new ArrayList<>();
    private final IPermissionRequestCallback callback = new IPermissionRequestCallback() {
        @Override
        public void onPermissionGrant() {
            answers.add("grant");
        }

        @Override
        public void onPermissionDeny() {
            answers.add("deny");
        }
    };

    @Test
    public void grantedOnlyWhenEveryAskedPermissionIsGranted() {
        PermissionUtil.requestPermissions(activity, BOTH, "Needed", callback);
        // Idling the main looper runs the pending fragment transaction, so the fragment's onCreate
        // issues the system request.
        shadowOf(Looper.getMainLooper()).idle();

        // The user grants the first and refuses the second.
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        String[] asked = request.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        assertArrayEquals(BOTH.toArray(new String[0]), asked);
        // One granted and one denied must give exactly one deny and no grant.
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, asked)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS,
                        new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED}));
        assertEquals(List.of("deny"), answers);
    }

    @Test
    public void grantedAtOnceWhenAllAreHeld() {
        shadowOf(activity.getApplication()).grantPermissions(BOTH.toArray(new String[0]));
        PermissionUtil.requestPermissions(activity, BOTH, "Needed", callback);
        assertEquals(List.of("grant"), answers);
        // No request was started, so the user never saw a dialog.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }
}

/*
 * Checks and requests runtime permissions, and reports a single answer to an
 * IPermissionRequestCallback. requestPermissions drops the permissions already held and grants at
 * once when none remain. Otherwise it adds a headless PermissionRequestFragment to the Activity on
 * the UI thread. The fragment shows the rationale if needed, asks the system, removes itself, and
 * grants only if every result is granted. A context that is not an Activity gets a deny.
 */
package com.priterex.android.essentialkit.utilities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.priterex.android.essentialkit.helpers.interfaces.IPermissionRequestCallback;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PermissionUtil {

    public static boolean hasPermission(Context context, String permission) {
        return context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    public static void requestPermission(Context context, String permission, String reason, IPermissionRequestCallback callback) {
        requestPermissions(context, Collections.singletonList(permission), reason, callback);
    }

    /**
     * Grants at once when every permission is held; otherwise asks the user through the Activity,
     * with reason as the rationale, and grants only when all of them are granted.
     */
    public static void requestPermissions(Context context, List<String> permissions, final String reason, final IPermissionRequestCallback callback) {
        // Only permissions not yet held are asked for, so the system dialog never lists ones that
        // are already granted.
        final List<String> missing = new ArrayList<>();
        for (String permission : permissions) {
            if (!hasPermission(context, permission)) {
                missing.add(permission);
            }
        }

        if (missing.isEmpty()) {
            callback.onPermissionGrant();
            return;
        }

        // An Activity is needed to host the fragment that receives the system's result.
        if (!(context instanceof Activity)) {
            Logger.error("Permissions can only be asked for through an Activity");
            callback.onPermissionDeny();
            return;
        }

        final Activity activity = (Activity) context;
        // The fields are set before the fragment is added, so onCreate finds them when the
        // transaction runs.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                PermissionRequestFragment fragment = new PermissionRequestFragment();
                fragment.permissions = missing.toArray(new String[0]);
                fragment.reason = reason;
                fragment.callback = callback;
                // commitAllowingStateLoss lets the request go ahead even if the Activity has
                // already saved its state. The fragment has no view and is tagged with TAG.
                activity.getFragmentManager().beginTransaction().add(fragment, PermissionRequestFragment.TAG).commitAllowingStateLoss();
            }
        });
    }

    /**
     * Headless fragment that asks for the permissions and hands the answer to the callback.
     */
    public static class PermissionRequestFragment extends Fragment {

        static final String TAG = "PermissionRequestFragment";
        /**
         * This is the only request code onRequestPermissionsResult accepts; results for any other
         * code are ignored.
         */
        private static final int REQUEST_CODE = 1002;

        /**
         * These fields are filled in by requestPermissions and are not saved to a Bundle, so a
         * fragment that the system re-creates has them null.
         */
        String[] permissions;
        String reason;
        IPermissionRequestCallback callback;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            if (permissions == null) {
                // Re-created by the system without a request: nothing to ask.
                remove();
                return;
            }

            boolean showRationale = false;
            for (String permission : permissions) {
                // The rationale is shown if any one of the permissions calls for it.
                showRationale |= shouldShowRequestPermissionRationale(permission);
            }

            // With no reason text the dialog is skipped. The dialog cannot be cancelled, so its
            // only way out is OK, which goes on to the request.
            if (showRationale && !StringUtil.isNullOrEmpty(reason)) {
                new AlertDialog.Builder(getActivity())
                        .setMessage(reason)
                        .setCancelable(false)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                requestPermissions(permissions, REQUEST_CODE);
                            }
                        })
                        .show();
            } else {
                requestPermissions(permissions, REQUEST_CODE);
            }
        }

        @Override
        public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
            if (requestCode != REQUEST_CODE) {
                return;
            }

            // An empty result array counts as a deny. For {GRANTED, DENIED} the loop ends with
            // false, so the callback gets a deny.
            boolean granted = grantResults.length > 0;
            for (int result : grantResults) {
                granted &= result == PackageManager.PERMISSION_GRANTED;
            }

            // The fragment is removed before either callback runs, so it never outlives the
            // answer.
            remove();
            if (granted) {
                callback.onPermissionGrant();
            } else {
                callback.onPermissionDeny();
            }
        }

        private void remove() {
            getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
        }
    }
}

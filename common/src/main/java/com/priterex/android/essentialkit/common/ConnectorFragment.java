package com.priterex.android.essentialkit.common;

import android.app.Activity;
import android.app.Fragment;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;

import com.priterex.android.essentialkit.common.interfaces.IFragmentResultListener;
import com.priterex.android.essentialkit.utilities.Logger;

/**
 * A headless fragment that starts an intent for a result on behalf of a feature, hands the result
 * to the feature's listener and removes itself.
 */
public class ConnectorFragment extends Fragment {

    private static final String TAG = "ConnectorFragment";
    private static final int REQUEST_CODE = 1001;

    private Intent intent;
    private IFragmentResultListener listener;

    /**
     * Callable from any thread: the fragment is added on the activity's UI thread.
     */
    public static void launchIntent(final Intent intent, final Activity activity, final IFragmentResultListener listener) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ConnectorFragment fragment = new ConnectorFragment();
                fragment.intent = intent;
                fragment.listener = listener;
                activity.getFragmentManager().beginTransaction().add(fragment, TAG).commitAllowingStateLoss();
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (intent == null) {
            // Re-created by the system without a request: nothing to start.
            remove();
            return;
        }

        try {
            startActivityForResult(intent, REQUEST_CODE);
        } catch (ActivityNotFoundException e) {
            Logger.warning("No activity found to handle " + intent);
            deliver(Activity.RESULT_CANCELED, null, false);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE) {
            deliver(resultCode, data, true);
        }
    }

    private void deliver(int resultCode, Intent data, boolean intentLaunchedSuccessfully) {
        remove();
        if (listener != null) {
            listener.onResult(resultCode, data, intentLaunchedSuccessfully);
        }
    }

    private void remove() {
        getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
    }
}

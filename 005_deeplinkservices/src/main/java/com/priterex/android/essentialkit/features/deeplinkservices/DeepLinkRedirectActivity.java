/*
 * Receives an incoming deep-link intent and logs its action and URI. If DeepLinkServices already
 * holds a listener, the URI string goes straight to that listener; otherwise DeepLinkStore keeps
 * it for later delivery. The activity then starts the app's main launcher activity and finishes
 * itself.
 */
package com.priterex.android.essentialkit.features.deeplinkservices;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.priterex.android.essentialkit.utilities.ApplicationUtil;
import com.priterex.android.essentialkit.utilities.Logger;

public class DeepLinkRedirectActivity extends Activity {

	private static final String TAG = "DeepLinkServicesLaunch";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent intent = getIntent();
		String action = intent.getAction();
		Uri data = intent.getData();

		Log.d(TAG, "Action : " + action);
		Log.d(TAG, "Data : " + data);

		// provide callback
		if (DeepLinkServices.deepLinkListener != null)
		{
			DeepLinkServices.deepLinkListener.onOpen(data.toString());
		}
		else
		{
			// save the link to preference
			DeepLinkStore.saveLaunchDeepLink(this, data.toString());
		}

		launchMainActivity();

		finish();
	}

	/**
	 * The launcher class is looked up at runtime through ApplicationUtil. FLAG_ACTIVITY_SINGLE_TOP
	 * lets an instance already at the top of the stack take the intent, so no duplicate is
	 * created.
	 */
	void launchMainActivity() {
		Class<?> launcher = ApplicationUtil.getMainLauncherActivity(this);
		Logger.debug("Main launcher : " + launcher.getName());
		Intent intent = new Intent(this, launcher);
		intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivity(intent);
	}
}

package com.priterex.android.essentialkit.example;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import com.priterex.android.essentialkit.features.deeplinkservices.DeepLinkServices;

/**
 * Plays the game's part: what a game's start-up scripts do with the deep-link feature.
 */
public class ExampleActivity extends Activity {

    static final String TAG = "ExampleGame";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        new DeepLinkServices(this).initialise(url -> Log.i(TAG, "Opened with link: " + url));
    }
}

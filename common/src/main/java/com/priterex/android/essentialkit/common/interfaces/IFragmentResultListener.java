package com.priterex.android.essentialkit.common.interfaces;

import android.content.Intent;

/**
 * Result of an intent started through ConnectorFragment; intentLaunchedSuccessfully is false when
 * no app could take the intent.
 */
public interface IFragmentResultListener {
    void onResult(int resultCode, Intent data, boolean intentLaunchedSuccessfully);
}

package com.priterex.android.essentialkit.helpers.interfaces;

/**
 * Answer to a permission request: granted only when every asked permission is granted.
 */
public interface IPermissionRequestCallback {
	void onPermissionGrant();
	void onPermissionDeny();
}

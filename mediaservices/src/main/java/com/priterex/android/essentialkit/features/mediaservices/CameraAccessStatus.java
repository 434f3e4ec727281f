/*
 * Camera access answer given to IRequestCameraAccessListener and by status checks.
 */
package com.priterex.android.essentialkit.features.mediaservices;

public enum CameraAccessStatus {
    Authorized,
    Denied
}

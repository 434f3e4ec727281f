/*
 * Gallery access answer given to IRequestGalleryAccessListener and by status checks.
 */
package com.priterex.android.essentialkit.features.mediaservices;

public enum GalleryAccessStatus {
    Authorized,
    Denied
}

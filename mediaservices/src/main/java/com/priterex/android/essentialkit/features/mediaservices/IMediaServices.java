/*
 * Declares the listener interfaces that media operations report through. Access requests answer
 * with a status, while asset selection and gallery saves end in onSuccess or in onFailure with an
 * error message.
 */
package com.priterex.android.essentialkit.features.mediaservices;

import com.priterex.android.essentialkit.common.Asset;

public interface IMediaServices {

    interface IRequestGalleryAccessListener {
        void onComplete(GalleryAccessStatus accessStatus);
    }

    interface IRequestCameraAccessListener {
        void onComplete(CameraAccessStatus accessStatus);
    }

    interface IMediaAssetSelectionListener {
        void onSuccess(Asset asset);
        void onFailure(String error);
    }

    interface ISaveAssetToGalleryListener {
        void onSuccess();
        void onFailure(String error);
    }
}

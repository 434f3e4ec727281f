/*
 * Callback interfaces for CloudServices: player changes, incoming server data with its reason and
 * keys, and success or failure pairs for the sync, open, close and sign-in steps.
 */
package com.priterex.android.essentialkit.features.cloudservices;

public interface ICloudServices {
    interface IOnUserChangedListener {
        void onChange(String newUserId);
    }

    interface IExternalDataChangedListener {
        void onChange(ExternalChangeReason reason, String[] key);
    }

    interface ISyncronizeListener {
        void onSuccess();
        void onFailure(String error);
    }

    interface IOpenSnapshotListener {
        void onSuccess();
        void onFailure(String error);
    }

    interface ICloseSnapshotListener {
        void onSuccess();
        void onFailure(String error);
    }

    interface IInitialiseListener {
        void onSuccess();
        void onFailed(String error);
    }

}

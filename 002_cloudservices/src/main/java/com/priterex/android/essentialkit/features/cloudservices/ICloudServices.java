/*
 * Declares the callback interfaces for CloudServices: success or failure with an error message for
 * sign-in, open, close and sync, plus notices of a player switch and of keys changed by server
 * data, along with the local data from before the merge.
 */
package com.priterex.android.essentialkit.features.cloudservices;

import org.json.JSONObject;

public interface ICloudServices {

    interface IOnUserChangedListener {
        void onChange(String userId);
    }

    interface IExternalDataChangedListener {
        void onChange(ExternalChangeReason changeReason, String[] updatedKeys, JSONObject oldCopy);
    }

    interface  IInitialiseListener{

        void onSuccess();
        void onFailed(String error);
    }

    interface IOpenSnapshotListener {
        void onSuccess();
        void onFailure(String error);
    }

    interface ICloseSnapshotListener {
        void onSuccess();
        void onFailure(String error);
    }

    interface ISyncronizeListener {
        void onSuccess();
        void onFailure(String error);
    }

}

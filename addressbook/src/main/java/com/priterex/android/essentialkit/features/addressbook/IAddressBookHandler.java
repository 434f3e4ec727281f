/*
 * Callback contracts for contact permission requests and contact reads; each reports either
 * success or a failure description.
 */
package com.priterex.android.essentialkit.features.addressbook;

import java.util.List;

public interface IAddressBookHandler {

    interface IRequestContactsPermissionListener {
        void onSuccess();
        void onFailure(String errorDescription);
    }

    interface IReadContactsListener {
        void onSuccess(List<AddressBookContact> contacts);
        void onFailure(String errorDescription);
    }
}

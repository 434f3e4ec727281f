/*
 * Reads the device's contacts through Android's ContactsContract provider once READ_CONTACTS is
 * granted, and hands them to a listener as AddressBookContact objects. readContacts first calls
 * requestPermission. On grant it starts a new thread running readContactsInBackground, and on
 * denial it forwards the failure text. The background read queries the visible contacts sorted by
 * display name and runs one structured-name query per contact. It then makes a single pass over
 * all phone rows and one over all email rows, attaching each row to its contact through a map
 * keyed by contact id. Results or errors reach the listener on that background thread.
 */
package com.priterex.android.essentialkit.features.addressbook;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.ContactsContract;

import com.priterex.android.essentialkit.common.interfaces.IFeature;
import com.priterex.android.essentialkit.helpers.interfaces.IPermissionRequestCallback;
import com.priterex.android.essentialkit.utilities.ApplicationUtil;
import com.priterex.android.essentialkit.utilities.Logger;
import com.priterex.android.essentialkit.utilities.PermissionUtil;
import com.priterex.android.essentialkit.utilities.ResourcesUtil;
import com.priterex.android.essentialkit.utilities.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AddressBook implements IFeature {

    /**
     * Column and URI aliases shared by the queries below; DISPLAY_NAME and PHOTO_URI pick their
     * column from the SDK level once, at class load.
     */
    static final Uri CONTACT_CONTENT_URI = ContactsContract.Contacts.CONTENT_URI;
    static final String CONTACT_IN_VISIBLE_GROUP = ContactsContract.Contacts.IN_VISIBLE_GROUP;
    static final String ROOT_CONTACT_ID = ContactsContract.Contacts._ID;

    static final String CONTENT_ITEM_TYPE = ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE;
    @SuppressLint("InlinedApi")
    static final String DISPLAY_NAME = Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB ?
            ContactsContract.Contacts.DISPLAY_NAME_PRIMARY :
            ContactsContract.Contacts.DISPLAY_NAME;

    static final String GIVEN_NAME = ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME;
    static final String FAMILY_NAME = ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME;

    static final String PHONE_NUMBER = ContactsContract.CommonDataKinds.Phone.NUMBER;
    static final String PHONE_TYPE = ContactsContract.CommonDataKinds.Phone.TYPE;
    static final String PHONE_DISPLAY_NAME = ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME;
    static final Uri PHONE_CONTENT_URI = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;
    static final String PHONE_CONTACT_ID = ContactsContract.CommonDataKinds.Phone.CONTACT_ID;
    static final String HAS_PHONE_NUMBER = ContactsContract.Contacts.HAS_PHONE_NUMBER;

    /**
     * From API 11 on this is the PHOTO_URI column, otherwise PHOTO_ID; readContactsInBackground
     * reads it under the same alias either way.
     */
    static final String PHOTO_URI = Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB ?
            ContactsContract.Contacts.PHOTO_URI :
            ContactsContract.Contacts.PHOTO_ID;

    static final String PHOTO_CONTENT_DIRECTORY = ContactsContract.Contacts.Photo.CONTENT_DIRECTORY;
    static final String EMAIL_DATA = ContactsContract.CommonDataKinds.Email.DATA;
    static final String EMAIL_TYPE = ContactsContract.CommonDataKinds.Email.TYPE;
    static final Uri EMAIL_CONTENT_URI = ContactsContract.CommonDataKinds.Email.CONTENT_URI;
    static final String EMAIL_CONTACT_ID = ContactsContract.CommonDataKinds.Email.CONTACT_ID;

    private static AddressBook INSTANCE;
    private static String permissionReason;
    /**
     * Used for permission checks, localized strings, the content resolver and building photo
     * assets.
     */
    private Context context;

    public AddressBook(Context context) {
        this.context = context;
    }

    /**
     * @return true only if all required permissions are granted by the user
     */
    public boolean isAuthorized() {
        // Only read access to contacts is checked, since this class only queries the provider.
        return ApplicationUtil.hasPermission(context, Manifest.permission.READ_CONTACTS);
    }

    /**
     * Loads a localized rationale and replaces the %app_name% placeholder with the application
     * name before asking. A grant maps to listener.onSuccess, and a denial maps to onFailure with
     * the localized ACCESS_DENIED text. The listener is used without a null check, so it must not
     * be null.
     */
    public void requestPermission(final IAddressBookHandler.IRequestContactsPermissionListener listener) {
        String permissionReason = ResourcesUtil.getString(context, "ADDRESS_BOOK_PERMISSON_REASON");
        permissionReason = permissionReason.replace("%app_name%", ApplicationUtil.getApplicationName(context));
        PermissionUtil.requestPermission(context, Manifest.permission.READ_CONTACTS, permissionReason,
                new IPermissionRequestCallback() {
                    @Override
                    public void onPermissionGrant() {
                        listener.onSuccess();
                    }
                    @Override
                    public void onPermissionDeny() {
                        listener.onFailure(ResourcesUtil.getString(context, "ACCESS_DENIED"));
                    }
                });
    }

    /**
     * Asynchronous entry point: permission is requested on every call, then the read runs on a new
     * thread, so callbacks arrive off the caller's thread. A null listener is tolerated: a denial
     * is then ignored, and a granted read still runs but its result is discarded.
     */
    public void readContacts(final IAddressBookHandler.IReadContactsListener listener) {
        IAddressBookHandler.IRequestContactsPermissionListener permissionListener = new IAddressBookHandler.IRequestContactsPermissionListener() {
            @Override
            public void onSuccess() {
                // Each grant starts its own thread, so overlapping calls read the provider in
                // parallel, each with its own builders.
                new Thread(() -> readContactsInBackground(listener)).start();
            }

            @Override
            public void onFailure(String error) {
                if (listener != null) {
                    listener.onFailure(error);
                }
            }
        };
        requestPermission(permissionListener);
    }

    /**
     * Each builder goes into a list that keeps the root query's display-name order, and into a map
     * keyed by contact id, so phone and email rows can be matched without rescanning. Any
     * exception ends the read. The builders collected so far are dropped, and the listener gets
     * only the error text.
     */
    private void readContactsInBackground(final IAddressBookHandler.IReadContactsListener listener) {
        Cursor cursor = null;
        String error = null;
        List<AddressBookContact.Builder> contactsBuilderList = new ArrayList<>();

        try {
            ContentResolver contentResolver = context.getContentResolver();
            String[] projectionFields = new String[] {
                    ROOT_CONTACT_ID,
                    PHOTO_URI
            };
            // Root query: only rows with IN_VISIBLE_GROUP = 1, returning the id and photo columns,
            // sorted by display name ascending; this order becomes the order of the delivered
            // list.
            cursor = contentResolver.query(
                    CONTACT_CONTENT_URI, // Table to query
                    projectionFields,        // Projection to return
                    CONTACT_IN_VISIBLE_GROUP + " = '1'", // Only visible contacts
                    null,                    // No selection arguments
                    DISPLAY_NAME + " ASC"    // Sort by display name
            );
            // On an empty result moveToFirst returns false, no phone or email query runs, and an
            // empty list is reported as success.
            boolean contactsExist = cursor.moveToFirst();

            // Map of contact id to structures.
            Map<String, AddressBookContact.Builder> contactsMap = new HashMap<>(cursor.getCount());

            if (contactsExist) {
                do {
                    AddressBookContact.Builder detailsBuilder = new AddressBookContact.Builder();
                    String contactID = getCursorString(cursor, ROOT_CONTACT_ID);

                    // Matches the structured-name data row of this one contact. The id is passed
                    // as a selection argument rather than spliced into the SQL. One such query
                    // runs per contact, so 200 contacts mean 200 name queries.
                    String nameSelection = ContactsContract.Data.MIMETYPE + " = ? AND "
                            + ContactsContract.Data.CONTACT_ID + " = ?";
                    String[] nameSelectionParams = new String[]{
                            CONTENT_ITEM_TYPE,
                            contactID
                    };

                    @SuppressLint("InlinedApi")
                    String[] nameQueryProjection = new String[]{
                            DISPLAY_NAME,
                            FAMILY_NAME,
                            GIVEN_NAME,

                    };
                    Cursor nameCursor = contentResolver.query(
                            ContactsContract.Data.CONTENT_URI, // Table to query
                            nameQueryProjection,        // Projection to return
                            nameSelection, // Structured name rows of this contact
                            nameSelectionParams,                    // Mime type and contact id
                            GIVEN_NAME    // Sort by given name
                    );
                    // Only the first structured-name row is read; if a contact has several, the
                    // given-name sort decides which one is used.
                    nameCursor.moveToFirst();
                    String displayName = getCursorString(nameCursor, DISPLAY_NAME);
                    String familyName = getCursorString(nameCursor, FAMILY_NAME);
                    String givenName = getCursorString(nameCursor, GIVEN_NAME);
                    // Null columns are skipped, so those fields keep the builder's empty-string
                    // defaults.
                    if (displayName != null) {
                        detailsBuilder.displayName(displayName);
                    }
                    if (familyName != null) {
                        detailsBuilder.familyName(familyName);
                    }
                    if (givenName != null) {
                        detailsBuilder.givenName(givenName);
                    }
                    nameCursor.close();

                    // The root cursor is still positioned on this contact, so the photo value
                    // belongs to it.
                    String pictureUriString = getCursorString(cursor, PHOTO_URI);
                    if (!StringUtil.isNullOrEmpty(pictureUriString)) {
                        detailsBuilder.photo(context, Uri.parse(pictureUriString));
                    }

                    // The same builder object sits in both the map and the list, so phones and
                    // emails added through the map appear in the list's contacts.
                    contactsMap.put(contactID, detailsBuilder);
                    contactsBuilderList.add(detailsBuilder);
                } while (cursor.moveToNext());


                // One query over every phone row on the device, with all columns. A row is
                // attached only when its contact id is in the map. For example, a row with contact
                // id "42" joins the builder stored under "42", and is skipped if contact 42 was
                // not among the visible contacts.
                Cursor phones = contentResolver.query(PHONE_CONTENT_URI, null, null, null, null);
                while (phones.moveToNext()) {
                    String eachPhoneNumber = getCursorString(phones, PHONE_NUMBER);
                    int numberType = getCursorInt(phones, PHONE_TYPE);
                    String contactIdString = getCursorString(phones, PHONE_CONTACT_ID);

                    // Find the contact struct in the hash map.
                    AddressBookContact.Builder detailsBuilder = contactsMap.get(contactIdString);
                    if (detailsBuilder == null) {
                        continue;
                    }
                    detailsBuilder.addPhoneNumber(eachPhoneNumber, numberType);
                }
                phones.close();


                // Populate email list
                Cursor emails = contentResolver.query(EMAIL_CONTENT_URI, null, null, null, null);
                while (emails.moveToNext()) {
                    String emailContact = getCursorString(emails,
                            EMAIL_DATA);
                    if(emailContact == null){
                        continue;
                    }

                    int emailType = getCursorInt(emails,
                            EMAIL_TYPE);
                    String contactIdString = getCursorString(emails, EMAIL_CONTACT_ID);

                    // Find the contact in the hash map.
                    AddressBookContact.Builder detailsBuilder = contactsMap.get(contactIdString);
                    if (detailsBuilder == null) {
                        continue;
                    }
                    detailsBuilder.addEmail(emailContact, emailType);
                }
                emails.close();
            }
            System.gc();
        } catch (Exception e) {
            e.printStackTrace();
            // An exception without a message still reports a failure.
            error = e.getMessage() != null ? e.getMessage() : e.toString();
            Logger.error(error);
        } finally {
            // The root cursor is closed on both the success and the failure path.
            if (cursor != null) {
                cursor.close();
            }
        }

        // The count covers the builders created before any error, so it can be nonzero on a failed
        // read.
        Logger.debug("Total contacts : " + contactsBuilderList.size());

        // Builders become contacts only here, after every phone and email row has been attached.
        if(listener == null){
            return;
        }else if(error == null) {
            List<AddressBookContact> contacts = new ArrayList<>();
            for (AddressBookContact.Builder eachBuilder : contactsBuilderList) {
                contacts.add(eachBuilder.build());
            }
            listener.onSuccess(contacts);
        }else{
            listener.onFailure(error);
        }
    }

    /**
     * Returns null when the column is missing from the cursor (index -1), when the stored value is
     * null, or when reading throws. Callers treat null as "skip this field".
     */
    String getCursorString(Cursor cursor, String columnName){
        String string = null;
        try {
            int columnIndex = cursor.getColumnIndex(columnName);
            if(columnIndex != -1){
                string = cursor.getString(columnIndex);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        return string;
    }

    /**
     * Has no missing-column check or catch, so cursor errors propagate to
     * readContactsInBackground's catch and end the read as a failure.
     */
    int getCursorInt(Cursor cursor, String columnName){
        return cursor.getInt(cursor.getColumnIndex(columnName));
    }

    @Override
    public String getFeatureName() {
        // Fixed label reported through IFeature.
        return "Address Book";
    }
}

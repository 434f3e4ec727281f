/*
 * An in-memory SQLite database behind a ContentProvider. It answers contacts and data queries with
 * the caller's own projection, selection and sort order. A test calls contact and data to fill the
 * rows before the code queries them. query maps the uri path to the contacts table or the data
 * view. For the phones and e-mails paths it adds a mimetype filter.
 */
package com.priterex.android.essentialkit.features.addressbook;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;

/**
 * Stand-in for the device's contacts database: answers the contacts, data, phones and e-mails
 * queries with the caller's selection and sort order from rows the test gives.
 */
public class DeviceContactsProvider extends ContentProvider {

    /**
     * A null path gives an in-memory database that lives only as long as this provider instance.
     */
    private final SQLiteDatabase db = SQLiteDatabase.create(null);

    @Override
    public boolean onCreate() {
        // The column names match the ContactsContract column constants the code queries by.
        db.execSQL("CREATE TABLE contacts (_id INTEGER, display_name TEXT, in_visible_group INTEGER, photo_uri TEXT)");
        // data1 to data3 have no declared type, so they hold text or numbers alike; the phone and
        // e-mail type codes go in data2.
        db.execSQL("CREATE TABLE rows (contact_id INTEGER, mimetype TEXT, data1, data2, data3)");
        // The join adds each row's contact display_name, so data queries can filter or sort on it.
        db.execSQL("CREATE VIEW data AS SELECT rows.*, display_name FROM rows JOIN contacts ON _id = contact_id");
        return true;
    }

    void contact(long id, String displayName, int visible, String photoUri) {
        db.execSQL("INSERT INTO contacts VALUES (?, ?, ?, ?)", new Object[]{id, displayName, visible, photoUri});
    }

    void data(long contactId, String mimetype, Object data1, Object data2, Object data3) {
        db.execSQL("INSERT INTO rows VALUES (?, ?, ?, ?, ?)", new Object[]{contactId, mimetype, data1, data2, data3});
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        String path = uri.getPath();
        // The mimetype is set only for the two typed paths; it stays null for "/contacts" and
        // "/data".
        String mimetype = path.equals("/data/phones") ? Phone.CONTENT_ITEM_TYPE
                : path.equals("/data/emails") ? Email.CONTENT_ITEM_TYPE : null;
        if (mimetype != null) {
            // The caller's selection is ANDed with the filter, and its argument is appended last.
            // For example, "contact_id = ?" with ["1"] becomes "(contact_id = ?) AND (mimetype =
            // ?)" with ["1", the phone item type].
            selection = DatabaseUtils.concatenateWhere(selection, "mimetype = ?");
            args = DatabaseUtils.appendSelectionArgs(args, new String[]{mimetype});
        } else if (!path.equals("/contacts") && !path.equals("/data")) {
            // Any path other than the four handled here throws.
            throw new IllegalArgumentException("Unknown uri " + uri);
        }
        // Only "/contacts" reads the table; the other three paths read the joined view. No
        // grouping is applied.
        return db.query(path.equals("/contacts") ? "contacts" : "data", projection, selection, args, null, null, sortOrder);
    }

    /**
     * The remaining operations are not used by the tests and return null or 0.
     */
    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }
}

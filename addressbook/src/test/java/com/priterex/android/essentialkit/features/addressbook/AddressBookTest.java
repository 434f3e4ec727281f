/*
 * Robolectric tests of AddressBook: the contacts permission check, the reason dialog and the
 * permission request, a denied read, and a read served by DeviceContactsProvider. The test object
 * is itself the listener for both the permission request and the read. Permission outcomes go into
 * answers, and read contacts go into read. A read success or any failure counts down done.
 * answerPermissionRequest acts as the user: it finds the permission request the code started, sets
 * the app's permission state and returns the matching result to the activity.
 */
package com.priterex.android.essentialkit.features.addressbook;

import static android.Manifest.permission.READ_CONTACTS;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AddressBookTest implements IAddressBookHandler.IRequestContactsPermissionListener,
        IAddressBookHandler.IReadContactsListener {

    /**
     * Its shadow is where the tests grant or deny READ_CONTACTS, and the same application label is
     * expected in the reason dialog.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The activity is built and set up so the code can start activities for a result on it;
     * shadowOf(game) records those starts and delivers their results.
     */
    private final Activity game = Robolectric.buildActivity(Activity.class).setup().get();
    /**
     * Holds "granted" from the permission callback and each failure description, in call order, so
     * a test can compare the whole sequence.
     */
    private final List<String> answers = new ArrayList<>();

    /**
     * Has a single count, so whichever comes first, a read success or a failure, releases a
     * waiting test.
     */
    private final CountDownLatch done = new CountDownLatch(1);
    /**
     * Holds the contacts in the order the code handed them over, which lets tests check sorting by
     * index.
     */
    private final List<AddressBookContact> read = new ArrayList<>();

    /** The game's listener, for the permission request and for reading. */
    @Override
    public void onSuccess() {
        // The permission-only success leaves done untouched; no test waits on it.
        answers.add("granted");
    }

    @Override
    public void onSuccess(List<AddressBookContact> contacts) {
        read.addAll(contacts);
        done.countDown();
    }

    @Override
    public void onFailure(String errorDescription) {
        // Failures share answers with "granted", so an unexpected failure shows up in any
        // exact-list assertion.
        answers.add(errorDescription);
        done.countDown();
    }

    /** Plays the user answering the permission request that the code started. */
    private void answerPermissionRequest(boolean grant) {
        // Runs work already posted to the main thread, so the code's permission request has been
        // started before it is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        IntentForResult request = shadowOf(game).getNextStartedActivityForResult();
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, request.intent.getAction());
        String[] names = request.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        // The request must name exactly one permission, READ_CONTACTS; any extra permission fails
        // this.
        assertArrayEquals(new String[]{READ_CONTACTS}, names);
        // The shadow's permission state is set before the result is delivered, so any check the
        // code makes on receiving it agrees with the result.
        if (grant) {
            shadowOf(app).grantPermissions(READ_CONTACTS);
        } else {
            shadowOf(app).denyPermissions(READ_CONTACTS);
        }
        // One result per requested name, in the same order as the names, is what the code reads to
        // decide between grant and denial.
        Intent result = new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS,
                        new int[]{grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
        // RESULT_OK is used for both answers; grant or denial is carried only in the results
        // array.
        shadowOf(game).receiveResult(request.intent, Activity.RESULT_OK, result);
    }

    @Test
    public void isAuthorizedOnlyWhileContactsPermissionIsGranted() {
        AddressBook addressBook = new AddressBook(game);
        // The permission is not granted by default, so the first check is false.
        assertFalse(addressBook.isAuthorized());
        shadowOf(app).grantPermissions(READ_CONTACTS);
        assertTrue(addressBook.isAuthorized());
        // isAuthorized follows the current permission state on each call: false, then true after
        // the grant, then false again after the denial.
        shadowOf(app).denyPermissions(READ_CONTACTS);
        assertFalse(addressBook.isAuthorized());
    }

    @Test
    public void requestPermissionShowsReasonWithAppNameThenSucceedsWhenGranted() {
        // With the rationale flag set, the code shows its reason dialog before asking for the
        // permission.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(READ_CONTACTS, true);
        new AddressBook(game).requestPermission(this);
        shadowOf(Looper.getMainLooper()).idle();

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        String appName = app.getApplicationInfo().loadLabel(app.getPackageManager()).toString();
        assertEquals(appName + " needs access to your contacts to show them in the game.",
                shadowOf(dialog).getMessage().toString());
        // Pressing the positive button moves on to the real permission request, which
        // answerPermissionRequest then finds.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        answerPermissionRequest(true);
        // Exactly one "granted" and no failure text.
        assertEquals(List.of("granted"), answers);
    }

    @Test
    public void readContactsFailsWithAccessDeniedWhenUserDenies() {
        // Without the permission, reading first asks for it; no rationale flag is set, so no
        // dialog has to be answered first.
        new AddressBook(game).readContacts(this);
        answerPermissionRequest(false);
        assertEquals(List.of("Access to the contacts was denied."), answers);
        // A denial ends the read with no contacts.
        assertTrue(read.isEmpty());
    }

    @Test
    public void readContactsGivesVisibleContactsInNameOrderWithDetails() throws Exception {
        // The provider is registered under the contacts authority, so the code's contacts queries
        // reach it.
        DeviceContactsProvider contacts = Robolectric.setupContentProvider(
                DeviceContactsProvider.class, ContactsContract.AUTHORITY);
        contacts.contact(1, "Zoe Young", 1, null);
        String photo = "content://com.android.contacts/contacts/2/photo";
        // Three bytes are registered at Adam's photo uri, so his profile picture reads back
        // exactly those bytes.
        shadowOf(app.getContentResolver()).registerInputStream(Uri.parse(photo), new ByteArrayInputStream(new byte[]{1, 2, 3}));
        contacts.contact(2, "Adam Brown", 1, photo);
        // Contact 3 has in_visible_group 0; it and its phone row are expected to be left out.
        contacts.contact(3, "Hidden Person", 0, null);
        contacts.data(1, StructuredName.CONTENT_ITEM_TYPE, "Zoe Young", "Zoe", "Young");
        contacts.data(2, StructuredName.CONTENT_ITEM_TYPE, "Adam Brown", "Adam", "Brown");
        contacts.data(1, Phone.CONTENT_ITEM_TYPE, "555-0101", Phone.TYPE_MOBILE, null);
        contacts.data(3, Phone.CONTENT_ITEM_TYPE, "555-0303", Phone.TYPE_HOME, null);
        contacts.data(1, Email.CONTENT_ITEM_TYPE, "zoe@example.com", Email.TYPE_HOME, null);
        // Zoe's second phone is added after her e-mail, yet both her numbers are expected in
        // insertion order, 555-0101 then 555-0102.
        contacts.data(1, Phone.CONTENT_ITEM_TYPE, "555-0102", Phone.TYPE_WORK, null);
        shadowOf(app).grantPermissions(READ_CONTACTS);

        new AddressBook(game).readContacts(this);
        // The read may report from another thread, so the test waits up to 10 seconds; if neither
        // callback arrives, the assertion fails.
        assertTrue(done.await(10, TimeUnit.SECONDS));
        assertEquals(List.of(), answers);

        // Two contacts are expected, with Adam first although Zoe was inserted first, so results
        // come out in name order.
        assertEquals(2, read.size());
        AddressBookContact adam = read.get(0);
        AddressBookContact zoe = read.get(1);
        assertEquals("Adam Brown/Adam/Brown", names(adam));
        // A contact with no phone rows gives an empty array, not null.
        assertEquals(0, adam.getPhoneNumbers().length);
        assertArrayEquals(new byte[]{1, 2, 3}, adam.getProfilePicture().getBytes());
        assertEquals("Zoe Young/Zoe/Young", names(zoe));
        assertArrayEquals(new String[]{"555-0101", "555-0102"}, zoe.getPhoneNumbers());
        assertArrayEquals(new String[]{"zoe@example.com"}, zoe.getEmailAddresses());
        // A contact without a photo uri has a null picture.
        assertNull(zoe.getProfilePicture());
    }

    /**
     * Joins the three name fields with "/", so one assertion checks them all.
     */
    private static String names(AddressBookContact contact) {
        return contact.getDisplayName() + "/" + contact.getGivenName() + "/" + contact.getFamilyName();
    }
}

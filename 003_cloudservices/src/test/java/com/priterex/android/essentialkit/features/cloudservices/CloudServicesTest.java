/*
 * Exercises CloudServices as a game would: values are set, read and read back after a new instance
 * is built, and syncronize calls sign the player in by answering the sign-in activity's result.
 * Those syncs commit local values to the player's saved-game snapshot and merge what another
 * device committed. The listeners registered in the constructor and each sync's own listener
 * append short strings to heard, so each test checks the exact order of events. Another device is
 * a SnapshotsClient for the same account id, and its commits carry TAG under the tag key so that
 * they are taken as new. The @After step signs out, so each test starts with no player.
 */
package com.priterex.android.essentialkit.features.cloudservices;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.SnapshotsClient;
import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotMetadataChange;
import com.priterex.android.essentialkit.common.BytesWrapper;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The game's cloud save over SharedPreferences: CloudServices created with the game's Activity,
 * the player's sign-in answered here, and another device of the same player played through the
 * stand-in's SnapshotsClient.
 */
@RunWith(RobolectricTestRunner.class)
public class CloudServicesTest {

    /** A commit tag as a device writes it: a time in milliseconds. */
    private static final long TAG = 1L << 40;

    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    /**
     * Field initializers run in order, so the activity is built and set up before CloudServices is
     * constructed with it.
     */
    private final CloudServices cloud = new CloudServices(activity);
    /** What the listeners heard, in order: "InitialSync[]", "user p1", "ok" ... */
    private final List<String> heard = new CopyOnWriteArrayList<>();

    public CloudServicesTest() {
        cloud.setUserChangedListener(id -> heard.add("user " + id));
        // Each external change is recorded as reason and changed keys; for example a server change
        // of coins becomes "ServerSync[coins]".
        cloud.setExternalDataChangedListener((reason, keys) -> heard.add(reason + Arrays.toString(keys)));
    }

    @After
    public void signOut() {
        // Slows the background loop again after a test that shortens its interval, and signs out
        // so the next first sync asks for an account; it is also called mid-test to switch
        // players.
        cloud.setSyncInterval(3600);
        GoogleSignIn.getClient(activity, GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN).signOut();
    }

    private void sync() {
        cloud.syncronize(new ICloudServices.ISyncronizeListener() {
            @Override
            public void onSuccess() {
                heard.add("ok");
            }

            @Override
            public void onFailure(String error) {
                heard.add("failed " + error);
            }
        });
    }

    /** Sync as the game asks for it, with the user choosing the account in the sign-in intent. */
    private void syncSigningIn(String accountId) {
        sync();
        // Idling the main looper runs the queued sign-in work, so the sign-in activity has been
        // started for a result before it is fetched.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult signIn = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(GoogleSignInClient.ACTION_SIGN_IN, signIn.intent.getAction());
        // RESULT_OK with the account id completes sign-in; the pending sync then finishes, so
        // callers read heard right after without idling.
        shadowOf(activity).receiveResult(signIn.intent, Activity.RESULT_OK,
                new Intent().putExtra(GoogleSignIn.EXTRA_ACCOUNT_ID, accountId));
    }

    /** Another device of the player: its client and the snapshot it opens. */
    private SnapshotsClient device(String player) {
        return Games.getSnapshotsClient(activity, new GoogleSignInAccount(player));
    }

    private Snapshot open(SnapshotsClient device, String player) {
        // Opens or creates the snapshot named after the player and takes its data without checking
        // for a conflict.
        return device.open("cpnp-snapshot-" + player, true, 1).getResult().getData();
    }

    private void commit(SnapshotsClient device, Snapshot snapshot, String json, long playedTime) {
        // The JSON is written as UTF-8 bytes, and the played time goes into the commit's metadata,
        // which the conflict test relies on.
        snapshot.getSnapshotContents().writeBytes(json.getBytes(StandardCharsets.UTF_8));
        device.commitAndClose(snapshot, new SnapshotMetadataChange.Builder().setPlayedTimeMillis(playedTime).build());
    }

    @Test
    public void valuesAreKeptLocally() {
        cloud.setBool("sound", true);
        cloud.setLong("coins", 12);
        cloud.setDouble("speed", 1.25);
        cloud.setString("name", "ann");
        cloud.setByteArray("blob", new BytesWrapper(new byte[] {1, 2, 3}));
        assertTrue(cloud.getBool("sound"));
        assertEquals(12, cloud.getLong("coins"));
        assertEquals(1.25, cloud.getDouble("speed"), 0);
        assertEquals("ann", cloud.getString("name"));
        assertArrayEquals(new byte[] {1, 2, 3}, cloud.getByteArray("blob").getBytes());
        assertTrue(cloud.getSnapshot().contains("\"name\":\"ann\""));

        cloud.removeKey("coins");
        assertEquals(0, cloud.getLong("coins"));
        cloud.removeAllKeys();
        assertEquals("{}", cloud.getSnapshot());
        assertFalse(cloud.getBool("sound"));
        // Once every key is gone the getters fall back to 0 for a double, null for a string and
        // null bytes inside the returned wrapper.
        assertEquals(0, cloud.getDouble("speed"), 0);
        assertNull(cloud.getString("name"));
        assertNull(cloud.getByteArray("blob").getBytes());
    }

    @Test
    public void valuesSurviveARestart() {
        cloud.setLong("coins", 12);
        cloud.setString("name", "ann");
        // A new instance on the same activity reads what the first one wrote, so the values
        // outlive the object that set them.
        CloudServices restarted = new CloudServices(activity);
        assertEquals(12, restarted.getLong("coins"));
        assertEquals("ann", restarted.getString("name"));
    }

    @Test
    public void syncCommitsLocalValuesAndMergesTheOtherDevicesCommit() throws Exception {
        cloud.setLong("coins", 5);
        syncSigningIn("p-sync");
        // Coins set before signing in show up among InitialSync's keys on the first sync.
        assertEquals(List.of("user p-sync", "InitialSync[coins]", "ok"), heard);

        cloud.setString("name", "ann");
        // The pause makes the played time of the next commit at least 20 ms; the commit then holds
        // both coins and name.
        Thread.sleep(20);
        sync();
        SnapshotsClient device = device("p-sync");
        Snapshot other = open(device, "p-sync");
        JSONObject saved = new JSONObject(new String(other.getSnapshotContents().readFully(), StandardCharsets.UTF_8));
        assertEquals(5, saved.getLong("coins"));
        assertEquals("ann", saved.getString("name"));
        assertTrue(other.getMetadata().getPlayedTime() >= 20);

        // TAG is 1L shifted left by 40, 1099511627776 ms. With it the other device's coins 8 win,
        // the next sync reports only coins, and the local name stays.
        saved.put("coins", 8).put("cpnp-snapshot-tag-key", TAG);
        commit(device, other, saved.toString(), 60000);
        heard.clear();
        sync();
        assertEquals(List.of("ServerSync[coins]", "ok"), heard);
        assertEquals(8, cloud.getLong("coins"));
        assertEquals("ann", cloud.getString("name"));
    }

    @Test
    public void conflictIsResolvedByTheLongerPlayedTime() throws Exception {
        syncSigningIn("p-conflict");
        SnapshotsClient device = device("p-conflict");
        // Opened before the sync below commits, so the commit made from it later lands on a
        // replaced version and conflicts.
        Snapshot stale = open(device, "p-conflict");
        cloud.setLong("coins", 5);
        sync();

        // Played for ten minutes on a version that this sync has since replaced.
        commit(device, stale, "{\"coins\":100,\"cpnp-snapshot-tag-key\":" + TAG + "}", 600000);
        heard.clear();
        // The commit of 100 coins with 600000 ms played outlasts the sync's commit of 5, so coins
        // becomes 100 and the conflict is resolved.
        sync();
        assertEquals(List.of("ServerSync[coins]", "ok"), heard);
        assertEquals(100, cloud.getLong("coins"));
        // Resolved: the next open finds no conflict.
        assertFalse(device.open("cpnp-snapshot-p-conflict", true, 1).getResult().isConflict());
    }

    @Test
    public void aRemovedKeyLeavesTheSavedGame() throws Exception {
        cloud.setLong("coins", 5);
        syncSigningIn("p-remove");
        // Removing a key after sign-in and syncing drops it from the committed JSON; the check is
        // that its name appears nowhere in the saved text.
        cloud.removeKey("coins");
        sync();
        Snapshot saved = open(device("p-remove"), "p-remove");
        assertFalse(new String(saved.getSnapshotContents().readFully(), StandardCharsets.UTF_8).contains("coins"));
    }

    @Test
    public void anUnreadableSavedGameReadsAsEmpty() {
        SnapshotsClient device = device("p-bad");
        commit(device, open(device, "p-bad"), "corrupted", 1000);
        syncSigningIn("p-bad");
        // Non-JSON content still lets sign-in and sync succeed, with InitialSync reporting no
        // keys.
        assertEquals(List.of("user p-bad", "InitialSync[]", "ok"), heard);
    }

    @Test
    public void aListenerMaySyncAgainWhenAnswered() {
        syncSigningIn("p-again");
        heard.clear();
        cloud.syncronize(new ICloudServices.ISyncronizeListener() {
            @Override
            public void onSuccess() {
                heard.add("first");
                // A sync started inside onSuccess also completes, and its ok follows first in
                // heard.
                sync();
            }

            @Override
            public void onFailure(String error) {
                heard.add("failed " + error);
            }
        });
        assertEquals(List.of("first", "ok"), heard);
    }

    @Test
    public void anotherPlayerIsAUserChangeWithTheirOwnSnapshot() throws Exception {
        SnapshotsClient otherPlayersDevice = device("p-two");
        commit(otherPlayersDevice, open(otherPlayersDevice, "p-two"), "{\"level\":9}", 1000);
        syncSigningIn("p-one");
        cloud.setLong("coins", 5);
        sync();

        signOut();
        heard.clear();
        syncSigningIn("p-two");
        // Switching to p-two reports UserChange with that player's key; local values are replaced,
        // so level reads 9 and p-one's coins read 0.
        assertEquals(List.of("user p-two", "UserChange[level]", "ok"), heard);
        assertEquals(9, cloud.getLong("level"));
        assertEquals(0, cloud.getLong("coins"));
    }

    @Test
    public void aNewLaunchWithTheAccountRememberedSyncsThePlayersOwnSnapshot() {
        SnapshotsClient device = device("p-back");
        commit(device, open(device, "p-back"), "{\"coins\":4,\"cpnp-snapshot-tag-key\":" + TAG + "}", 1000);
        // Play services remember the account from an earlier launch; this launch has loaded no player.
        GoogleSignIn.getSignedInAccountFromIntent(new Intent().putExtra(GoogleSignIn.EXTRA_ACCOUNT_ID, "p-back"));
        // With the account already known, no sign-in activity is started; idling lets the sync
        // finish and load coins 4.
        sync();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("user p-back", "InitialSync[coins]", "ok"), heard);
        assertEquals(4, cloud.getLong("coins"));
    }

    @Test
    public void backgroundLoopSyncsAgainAfterTheInterval() throws Exception {
        // A 0.05 interval lets the background loop sync again, without a call from the test, well
        // inside the five-second wait below.
        cloud.setSyncInterval(0.05f);
        syncSigningIn("p-loop");
        heard.clear();
        SnapshotsClient device = device("p-loop");
        commit(device, open(device, "p-loop"), "{\"coins\":3,\"cpnp-snapshot-tag-key\":" + TAG + "}", 600000);
        // Waits up to 100 times 50 ms for the event the loop adds from its own thread.
        for (int i = 0; i < 100 && !heard.contains("ServerSync[coins]"); i++) {
            Thread.sleep(50);
        }
        assertTrue(heard.toString(), heard.contains("ServerSync[coins]"));
        assertEquals(3, cloud.getLong("coins"));
    }
}

/*
 * Keeps a key-value store in a local JSON snapshot and syncs it with a Google Play Games saved
 * game named after the signed-in player. Setters change only the local copy and mark it dirty; a
 * sync signs in if no account is stored, opens the remote snapshot, merges it into the local copy,
 * then commits the local copy when dirty along with the added played time. The open and commit
 * steps run as chained task callbacks, and the fields they share carry state from one sync to the
 * next. After the first successful sync, a background thread starts another sync each time the
 * interval has passed.
 */
package com.priterex.android.essentialkit.features.cloudservices;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Base64;

import androidx.annotation.NonNull;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.Player;
import com.google.android.gms.games.SnapshotsClient;
import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotMetadata;
import com.google.android.gms.games.snapshot.SnapshotMetadataChange;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.priterex.android.essentialkit.common.ByteBuffer;
import com.priterex.android.essentialkit.common.ConnectorFragment;
import com.priterex.android.essentialkit.common.interfaces.IFeature;
import com.priterex.android.essentialkit.common.interfaces.IFragmentResultListener;
import com.priterex.android.essentialkit.features.socialauth.GoogleAuth;
import com.priterex.android.essentialkit.features.socialauth.IAuthenticationListener;
import com.priterex.android.essentialkit.utilities.ApplicationUtil;
import com.priterex.android.essentialkit.utilities.Logger;
import com.priterex.android.essentialkit.utilities.StringUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A sync must finish before the next one can run; calls made while one is running only queue their
 * listener for its result.
 */
public class CloudServices implements IFeature {

    private Context context;
    /**
     * Joined with "-" and the player id to name the remote snapshot, so each account has its own
     * saved game.
     */
    private final String snapshotPrefixName = "cpnp-snapshot";
    private final String TAG = "CloudServices";
    /**
     * Stored in the local snapshot on each commit that writes data.
     */
    private final int CLOUD_SERVICES_VERSION_CODE = 2;
    /**
     * Marks strings that hold Base64-encoded byte arrays, so getByteArray can tell them from plain
     * strings.
     */
    private final String BASE_64_PREFIX = "BASE64";

    private ICloudServices.IOnUserChangedListener userChangedListener;
    private ICloudServices.IExternalDataChangedListener externalDataChangedListener;

    /**
     * Milliseconds; both the minimum gap between automatic syncs and the sleep between the
     * background thread's checks.
     */
    private long syncInterval = 30000;     //30 sec by default
    /**
     * Set while a remote snapshot is open, from openSnapshot until closeSnapshot hands it to the
     * client.
     */
    private Snapshot currentOpenedSnapshot = null;
    /**
     * Start of the played-time session that the next commit adds; reset only when a commit
     * succeeds.
     */
    private long lastSyncTimestamp = 0;

    private DataSnapshot localSnapshot = new DataSnapshot(new JSONObject());
    /**
     * Player id seen at the last open, used to detect an account switch.
     */
    private String previousAccountId = null;

    /**
     * Set by every setter and remover, cleared only by a successful commit; when false, a commit
     * updates played time only.
     */
    boolean isLocalSnapshotDirty;
    /**
     * Why the last open changed local data, passed to the external data listener.
     */
    ExternalChangeReason changeReason;
    boolean isSyncronizing;


    List<ICloudServices.ISyncronizeListener> syncronizeListeners = new ArrayList<>();
    /**
     * Background thread for automatic syncs; created at most once.
     */
    Thread syncronizeCaller;
    /**
     * Time the last sync finished, whether it failed or not; the background thread measures the
     * interval from it.
     */
    long lastSyncronizeTimestamp;
    /**
     * Becomes true on the first successful open and stays true; until then each open is treated as
     * an initial sync.
     */
    boolean initialSyncSuccessful;

    public CloudServices(Context context) {
        this.context = context;
        lastSyncTimestamp = System.currentTimeMillis();
    }

    /**
     * Succeeds at once when a signed-in Google account is stored; otherwise runs Authenticate on
     * the UI thread, so context must be an Activity. The flag reaches Authenticate inverted:
     * manual syncs pass true and send false, automatic syncs send true.
     */
    private void initialise(final ICloudServices.IInitialiseListener listener, boolean forceRelogin) {
        Logger.debug("Connecting...");
        GoogleAuth googleAuth = GoogleAuth.getInstance(context);
        boolean hasLoggedInGoogle = googleAuth.hasLastSignedInAccount();
        if (!hasLoggedInGoogle) {
            Runnable runnable = () -> {
                googleAuth.Authenticate(new IAuthenticationListener() {
                    @Override
                    public void onSuccess(Player user) {
                        if (listener != null) {
                            // A successful sign-in that returns no player is still reported as a
                            // failure.
                            if (user != null) {
                                listener.onSuccess();
                            } else {
                                listener.onFailed("Signout of google play services. Call Syncronize manually again or sign-in again from game services");
                            }
                        }
                    }

                    @Override
                    public void onFailure(String error) {
                        if (listener != null) {
                            listener.onFailed(error);
                        }
                    }
                }, !forceRelogin);
            };
            ((Activity) context).runOnUiThread(runnable);
        } else {
            if (listener != null)
                listener.onSuccess();
        }
    }


    public void setUserChangedListener(ICloudServices.IOnUserChangedListener listener) {
        userChangedListener = listener;
    }

    public void setExternalDataChangedListener(ICloudServices.IExternalDataChangedListener listener) {
        externalDataChangedListener = listener;
    }

    /**
     * Missing keys read as false; with the org.json opt methods used below, a missing key gives 0
     * for getLong, NaN for getDouble and an empty string for getString.
     */
    public boolean getBool(String key) {
        Logger.debug("Get bool : " + localSnapshot.data.optBoolean(key, false));
        return localSnapshot.data.optBoolean(key, false);
    }

    public long getLong(String key) {
        return localSnapshot.data.optLong(key);
    }

    public double getDouble(String key) {
        return localSnapshot.data.optDouble(key);
    }

    public String getString(String key) {
        return localSnapshot.data.optString(key);
    }

    /**
     * A value with the Base64 prefix is decoded after the prefix is stripped; any other string is
     * turned into its bytes in StringUtil.CHAR_SET. For example, "BASE64AAE=" gives the bytes 0
     * and 1.
     */
    public ByteBuffer getByteArray(String key) {
        byte[] byteArray;
        String encodedString = getString(key);
        if (encodedString == null) {
            return new ByteBuffer(null);
        }

        if (encodedString.startsWith(BASE_64_PREFIX)) {
            encodedString = encodedString.substring(BASE_64_PREFIX.length());
            byteArray = Base64.decode(encodedString, Base64.DEFAULT);
        } else {
            byteArray = encodedString.getBytes(StringUtil.CHAR_SET);
        }
        return new ByteBuffer(byteArray);
    }

    public void setBool(String key, boolean value) {
        try {
            Logger.debug("Set bool : " + value);
            localSnapshot.data.put(key, value);
            isLocalSnapshotDirty = true;
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void setLong(String key, long value) {
        try {
            localSnapshot.data.put(key, value);
            isLocalSnapshotDirty = true;
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void setDouble(String key, double value) {
        try {
            localSnapshot.data.put(key, value);
            isLocalSnapshotDirty = true;
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void setString(String key, String value) {
        try {
            localSnapshot.data.put(key, value);
            isLocalSnapshotDirty = true;
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void setByteArray(String key, ByteBuffer value) {
        // Base64.DEFAULT output can contain line breaks; decoding with the same flag accepts them.
        String base64Data = new String(Base64.encode(value.getBytes(), Base64.DEFAULT));
        try {
            localSnapshot.data.put(key, BASE_64_PREFIX + base64Data);
            isLocalSnapshotDirty = true;
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void removeKey(String key) {
        localSnapshot.data.remove(key);
        isLocalSnapshotDirty = true;
    }

    /**
     * Marks the snapshot dirty even when it holds no keys, so the next sync commits.
     */
    public void removeAllKeys() {
        Iterator<String> keys = localSnapshot.data.keys();
        while (keys.hasNext()) {
            keys.next();
            keys.remove();
        }
        isLocalSnapshotDirty = true;
    }

    public String getSnapshot() {
        return localSnapshot.data.toString();
    }

    /**
     * Takes seconds; 2.5 becomes 2500 ms, and the cast drops any fraction of a millisecond.
     */
    public void setSyncInterval(float interval) {
        this.syncInterval = (long) (interval * 1000);       // Converting to ms
    }

    /**
     * Manual sync; passes forceRelogin as true, unlike the automatic syncs.
     */
    public void syncronize(ICloudServices.ISyncronizeListener listener) {
        syncronizeInternal(listener, true);
    }


    /**
     * Synchronized with onSyncronizeFinished, so queueing, the busy check and clearing the busy
     * flag happen one at a time. Each failure path ends in onSyncronizeFinished, which clears the
     * flag; a path that never calls back would block every later sync.
     */
    private synchronized void syncronizeInternal(final ICloudServices.ISyncronizeListener listener, boolean forceRelogin) {

        // Queued before the busy check, so a caller that arrives during a running sync is told
        // that sync's result.
        if (listener != null)
            syncronizeListeners.add(listener);

        if (isSyncronizing) {
            Logger.debug("Scynronize is already progresss...");
            return;
        }

        isSyncronizing = true;
        Logger.debug("Started syncronizing...");

        initialise(new ICloudServices.IInitialiseListener() {
            @Override
            public void onSuccess() {
                openSnapshot(new ICloudServices.IOpenSnapshotListener() {
                    @Override
                    public void onSuccess() {
                        // Set once the open and merge succeed, even if the commit then fails;
                        // later opens use ServerSync instead of InitialSync.
                        if (!initialSyncSuccessful)
                            initialSyncSuccessful = true;

                        // Session time is the time since the last successful commit, or since
                        // construction. For example, construction at 0 and a sync at 40000 add
                        // 40000 ms to the remote played time.
                        closeSnapshot(System.currentTimeMillis() - lastSyncTimestamp, new ICloudServices.ICloseSnapshotListener() {
                            @Override
                            public void onSuccess() {
                                onSyncronizeFinished(null);
                            }

                            @Override
                            public void onFailure(String error) {
                                onSyncronizeFinished(error);
                            }
                        });
                    }

                    @Override
                    public void onFailure(String error) {
                        onSyncronizeFinished(error);
                    }
                });

            }

            @Override
            public void onFailed(String error) {
                onSyncronizeFinished("Unable to login to google play services : " + error);
            }
        }, forceRelogin);
    }

    /**
     * Every queued listener gets the same result. The queue is taken and emptied first, so a
     * listener may start the next sync. A null or empty error means success.
     */
    public synchronized void onSyncronizeFinished(String error) {
        Iterator<ICloudServices.ISyncronizeListener> iter = new ArrayList<>(syncronizeListeners).iterator();
        syncronizeListeners.clear();
        isSyncronizing = false;
        while (iter.hasNext()) {
            ICloudServices.ISyncronizeListener listener = iter.next();
            if (StringUtil.isNullOrEmpty(error)) {
                listener.onSuccess();
            } else {
                listener.onFailure(error);
            }
        }

        Logger.debug("Finished syncronizing...  Error = " + error);
        lastSyncronizeTimestamp = System.currentTimeMillis();

        // The thread is created only after a sync that succeeded, and only once, because
        // syncronizeCaller is never cleared.
        if (syncronizeCaller == null && StringUtil.isNullOrEmpty(error) && initialSyncSuccessful) {
            syncronizeCaller = new Thread(() -> {
                while (true) {
                    long timeDiff = System.currentTimeMillis() - lastSyncronizeTimestamp;
                    // Waits while the interval has not passed, a sync is running, or getAppState
                    // does not return 1. With a 30000 ms interval and a check 10000 ms after the
                    // last finish, it sleeps 30000 ms and syncs at the next check.
                    if (timeDiff < syncInterval || isSyncronizing || ApplicationUtil.getAppState(context) != 1) {
                        try {
                            Thread.sleep(syncInterval);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        continue;
                    }
                    Logger.debug("Syncronizing...");
                    // A null listener adds nothing to the queue, and forceRelogin false makes
                    // initialise send true to Authenticate.
                    syncronizeInternal(null, false);
                }
            });
            syncronizeCaller.start();
        }
    }

    @Override
    public String getFeatureName() {
        return "Cloud Services";
    }

    /**
     * Writes the local data into the open snapshot only when dirty, then commits it with the total
     * played time. The open snapshot is always cleared, so each sync must open again.
     */
    private void closeSnapshot(long currentSessionTime, final ICloudServices.ICloseSnapshotListener listener) {
        if (currentOpenedSnapshot != null) {
            Logger.debug("Preparing to commit snapshot...");
            long pastPlayedTime = currentOpenedSnapshot.getMetadata().getPlayedTime();
            Logger.debug("Past played Time : " + pastPlayedTime + " Current Session Time : " + currentSessionTime);
            // A negative stored played time counts as zero, so the total is never lowered by it.
            if (pastPlayedTime < 0) {
                pastPlayedTime = 0;
            }
            // For example, 100000 ms stored plus a 40000 ms session gives 140000 ms.
            long timePlayedInTotal = pastPlayedTime + currentSessionTime;

            Snapshot snapshot = currentOpenedSnapshot;
            // Save tag for rollback on commit failure
            long oldTag = localSnapshot.getTag();
            // The tag changes only when data is written; a commit with only new played time keeps
            // the old tag.
            long newTag = -1;
            if (isLocalSnapshotDirty) {
                Logger.debug("New changes found... committing..." + localSnapshot.data.toString());
                // A clock-based tag, so a later open can tell whether the remote copy still
                // matches the one this device last wrote.
                newTag = System.currentTimeMillis();
                localSnapshot.setTag(newTag);
                localSnapshot.setVersionCode(CLOUD_SERVICES_VERSION_CODE);
                snapshot.getSnapshotContents().writeBytes(localSnapshot.data.toString().getBytes(StringUtil.CHAR_SET));
            }

            SnapshotMetadataChange metadataChange = new SnapshotMetadataChange.Builder()
                    .setPlayedTimeMillis(timePlayedInTotal)
                    .build();
            Logger.debug("Total Played Time - " + timePlayedInTotal + "Played time for this session - " + currentSessionTime);

            Logger.debug("Closing snapshot...");
            SnapshotsClient client = getSnapshotClient();
            Task<SnapshotMetadata> commitTask = client.commitAndClose(snapshot, metadataChange);
            commitTask.addOnCompleteListener(new OnCompleteListener<SnapshotMetadata>() {
                @Override
                public void onComplete(@NonNull Task<SnapshotMetadata> task) {
                    Logger.debug("Finished closing snapshot...");
                    if (task.isSuccessful()) {
                        lastSyncTimestamp = System.currentTimeMillis();
                        // Cleared only here, so a failed commit leaves the changes pending for the
                        // next sync.
                        isLocalSnapshotDirty = false;
                        listener.onSuccess();
                    } else {
                        Logger.debug("Error committing to snapshot");
                        // Restoring the tag keeps the local copy from claiming a remote version
                        // that was never saved, and discardAndClose releases the snapshot without
                        // saving it.
                        localSnapshot.setTag(oldTag);
                        client.discardAndClose(snapshot);
                        listener.onFailure(task.getException().getMessage());
                    }
                }
            });
            // Cleared as soon as the commit is issued, not when it completes; the client then owns
            // the snapshot.
            currentOpenedSnapshot = null;
        } else {
            listener.onFailure("Open snapshot before saving.");
        }
    }


    private SnapshotsClient getSnapshotClient() {
        return Games.getSnapshotsClient(context, GoogleSignIn.getLastSignedInAccount(context));
    }

    /**
     * Detects an account switch, then either reuses a snapshot still open or opens the player's
     * snapshot, creating it if absent. A conflict returned by the open is resolved here before
     * reading.
     */
    private void openSnapshot(final ICloudServices.IOpenSnapshotListener listener) {
        Logger.debug("Opening snapshot...");
        // Reset change reason
        changeReason = ExternalChangeReason.ServerSync;
        String currentUserId = GoogleAuth.getInstance(context).getPlayerId();

        // A switch is a first non-null id or any id that differs from the stored one, including a
        // change to null. A first sync with player "A" after construction counts as a user change.
        if ((previousAccountId == null && currentUserId != null) || (previousAccountId != null && !previousAccountId.equals(currentUserId))) {
            if (userChangedListener != null) {
                userChangedListener.onChange(currentUserId);
            }
            changeReason = ExternalChangeReason.UserChange;

            currentOpenedSnapshot = null;
            // Local data from the old account is dropped without being committed, so it never
            // reaches the new account's snapshot.
            localSnapshot = new DataSnapshot(new JSONObject());
        }
        previousAccountId = currentUserId;
        String snapshotName = snapshotPrefixName + "-" + currentUserId;
        final SnapshotsClient client = getSnapshotClient();

        // Happens only when an earlier open failed after it had stored the snapshot, since
        // closeSnapshot always clears it.
        if (currentOpenedSnapshot != null) {
            Logger.debug("Already opened the snapshot. Yet to get saved.");
            continueOpeningSnapshot(currentOpenedSnapshot, listener);
            return;
        }
        try {
            Task<SnapshotsClient.DataOrConflict<Snapshot>> task = client.open(snapshotName, true, SnapshotsClient.RESOLUTION_POLICY_LONGEST_PLAYTIME);
            task.addOnCompleteListener(new OnCompleteListener<SnapshotsClient.DataOrConflict<Snapshot>>() {
                @Override
                public void onComplete(@NonNull Task<SnapshotsClient.DataOrConflict<Snapshot>> task) {
                    if (task.isSuccessful()) {
                        SnapshotsClient.DataOrConflict<Snapshot> snapshotDataOrConflict = task.getResult();
                        Snapshot snapshot = null;
                        if (snapshotDataOrConflict.isConflict()) {
                            SnapshotsClient.SnapshotConflict snapshotConflict = snapshotDataOrConflict.getConflict();

                            // Resolve by picking the snapshot with the longer played time
                            Snapshot conflictingSnapshot = snapshotConflict.getConflictingSnapshot();
                            Snapshot serverSnapshot = snapshotConflict.getSnapshot();

                            // On equal played time the server's version wins.
                            if (conflictingSnapshot.getMetadata().getPlayedTime() > serverSnapshot.getMetadata().getPlayedTime()) {
                                snapshot = conflictingSnapshot;
                            } else {
                                snapshot = serverSnapshot;
                            }

                            Task<SnapshotsClient.DataOrConflict<Snapshot>> resolveTask = client.resolveConflict(snapshotConflict.getConflictId(), snapshot);
                            resolveTask.addOnCompleteListener(new OnCompleteListener<SnapshotsClient.DataOrConflict<Snapshot>>() {
                                @Override
                                public void onComplete(@NonNull Task<SnapshotsClient.DataOrConflict<Snapshot>> task) {
                                    // The resolve closes the chosen snapshot and gives it opened
                                    // anew; a failed resolve or a new conflict fails this sync.
                                    if (task.isSuccessful() && !task.getResult().isConflict()) {
                                        continueOpeningSnapshot(task.getResult().getData(), listener);
                                    } else {
                                        listener.onFailure(task.isSuccessful() ? "Snapshot conflict not resolved" : task.getException().getMessage());
                                    }
                                }
                            });
                        } else {
                            snapshot = snapshotDataOrConflict.getData();
                            continueOpeningSnapshot(snapshot, listener);
                        }
                    } else {
                        String errorString = task.getException().getMessage();
                        Logger.error("Error while loading: " + errorString);
                        listener.onFailure(task.getException().getMessage());
                    }
                }
            });

        } catch (Exception e) {
            listener.onFailure(e.getMessage());
        }
    }

    /**
     * Requests the Play Games screen that lists up to five saved snapshots, with adding and
     * deleting allowed, and launches it through ConnectorFragment; the chosen snapshot is not
     * read.
     */
    private void showSavedGamesUI() {
        SnapshotsClient snapshotsClient =
                Games.getSnapshotsClient(context, GoogleSignIn.getLastSignedInAccount(context));

        int maxNumberOfSavedGamesToShow = 5;

        Task<Intent> intentTask = snapshotsClient.getSelectSnapshotIntent(
                "Saved Slots", true, true, maxNumberOfSavedGamesToShow);
        intentTask.addOnSuccessListener(new OnSuccessListener<Intent>() {
            @Override
            public void onSuccess(Intent intent) {
                ConnectorFragment.launchIntent(intent, (Activity) context, new IFragmentResultListener() {
                    @Override
                    public void onResult(int resultCode, Intent data, boolean isLaunchedSuccessfully) {

                    }
                });
            }
        });
    }

    /**
     * Stores the snapshot as the open one before reading, so closeSnapshot commits this same
     * object. Read or parse errors are reported as an open failure and leave the snapshot stored.
     */
    private void continueOpeningSnapshot(Snapshot snapshot, ICloudServices.IOpenSnapshotListener listener) {
        try {
            currentOpenedSnapshot = snapshot;
            byte[] data = snapshot.getSnapshotContents().readFully();
            DataSnapshot serverSnapshot = new DataSnapshot(data);

            if (!initialSyncSuccessful)
                changeReason = ExternalChangeReason.InitialSync;

            // TODO : Check for version code, and update the data if required.

            if (serverSnapshot.getTag() == localSnapshot.getTag() && changeReason != ExternalChangeReason.InitialSync && changeReason != ExternalChangeReason.UserChange) {
                localSnapshot.setTag(serverSnapshot.getTag());
            } else {
                Logger.debug(String.format("Server version tag[%d] is different from local version tag[%d]", serverSnapshot.getTag(), localSnapshot.getTag()));
                // Find dirty keys and update the local
                List<String> conflictKeys = getDirtyKeys(serverSnapshot.data, localSnapshot.data);
                // A deep copy taken through a string round trip, so the listener sees the values
                // from before the merge.
                JSONObject cachedLocalCopy = new JSONObject(localSnapshot.data.toString());
                Logger.debug("External Copy : " + serverSnapshot.data.toString());
                Logger.debug("Local Copy : " + cachedLocalCopy.toString());

                // Remote values overwrite local ones key by key, and local-only keys stay. The
                // dirty flag is not set here, so merged values are written back only when local
                // edits are already pending.
                updateLocalFromServerSnapshot(serverSnapshot, localSnapshot);
                Logger.debug("Updated local Copy with server copy : " + localSnapshot.data.toString());
                // An initial sync or a user change notifies the listener even when no key differs.
                if (conflictKeys.size() > 0 || changeReason == ExternalChangeReason.InitialSync || changeReason == ExternalChangeReason.UserChange) {
                    Logger.debug("Found conflicting keys : " + conflictKeys.size() + " Change reason : " + changeReason);
                    if (externalDataChangedListener != null) {
                        externalDataChangedListener.onChange(changeReason,
                                conflictKeys.toArray(new String[conflictKeys.size()]),
                                cachedLocalCopy);
                    } else {
                        Logger.warning("No external data changed listener found. Set one with setExternalDataChangedListener");
                    }
                }
            }
            listener.onSuccess();
        } catch (Exception e) {
            Logger.error("Error while reading Snapshot. Try again later..." + e);
            listener.onFailure(e.getMessage());
        }
    }

    /**
     * Returns the remote keys whose value is missing locally or differs by equals, without the
     * meta keys. Keys that exist only locally are not reported.
     */
    private List<String> getDirtyKeys(JSONObject serverData, JSONObject localData) {
        List<String> keys = new ArrayList<>();
        Iterator<String> iterator = serverData.keys();

        while (iterator.hasNext()) {
            String key = iterator.next();
            try {
                if (!serverData.get(key).equals(localData.get(key))) {
                    keys.add(key);
                }
            } catch (JSONException e) {
                // Serverdata has new key
                keys.add(key);
            }
        }

        DataSnapshot.removeMetaKeys(keys);
        return keys;
    }

    /**
     * The parameter shadows the field and is the object changed; the caller passes the field
     * itself.
     */
    private void updateLocalFromServerSnapshot(DataSnapshot serverSnapshot, DataSnapshot localSnapshot) {
        Iterator<String> iterator = serverSnapshot.data.keys();
        while (iterator.hasNext()) {
            String key = iterator.next();
            try {
                localSnapshot.data.put(key, serverSnapshot.data.get(key));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

}

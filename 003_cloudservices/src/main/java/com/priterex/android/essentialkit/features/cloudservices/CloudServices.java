/*
 * Keeps a key-value save store on the device and synchronizes it with a Google Play Games
 * saved-game snapshot named per player. The typed getters and setters touch only the local copy.
 * syncronize signs in if needed and opens the snapshot, choosing the longer played time on a
 * conflict. A server copy with a different tag is merged into the local copy and reported to
 * listeners, and unsaved local writes then go back with a fresh tag and the added played time.
 * Calls made while a sync runs are queued and answered together, and after the first successful
 * sync a background thread repeats the sync at the set interval whenever ApplicationUtil reports
 * app state 1.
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
import com.priterex.android.essentialkit.common.BytesWrapper;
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

import org.json.JSONObject;

public class CloudServices implements IFeature {
    /**
     * Google play services snapshot file name for syncronization
     */
    private final String snapshotPrefixName = "cpnp-snapshot";

    private final String TAG = "CloudServices";
    /**
     * Written into the local data as its version code on each commit that writes new contents.
     */
    private final int CLOUD_SERVICES_VERSION_CODE = 2;
    /**
     * Marks strings written by setByteArray as Base64; getByteArray decodes only strings that
     * start with it.
     */
    private final String BASE_64_PREFIX = "BASE64";
    private Context context;
    /**
     * Milliseconds between background syncs; 30 000 by default and replaced by setSyncInterval.
     */
    private long syncInterval = 30 * 1000;
    /**
     * Set by the open step and held until closeSnapshot commits it; null means the next sync opens
     * the snapshot again from the service.
     */
    private Snapshot currentOpenedSnapshot = null;
    private SnapshotData localSnapshot;
    /**
     * Start of the played-time span added on the next commit; set at construction and reset after
     * each successful commit.
     */
    private long lastSyncTimestamp = 0;
    private ICloudServices.IOnUserChangedListener userChangedListener;
    private ICloudServices.IExternalDataChangedListener externalDataChangedListener;
    /**
     * Player id seen by the previous open, compared on each open to detect a change of signed-in
     * player.
     */
    private String previousAccountId = null;
    /**
     * Reason handed to the external-data listener; each open starts it as ServerSync.
     */
    ExternalChangeReason changeReason;
    /**
     * True from the start of a sync until onSyncronizeFinished; set and cleared inside
     * synchronized methods.
     */
    boolean isSyncronizing;
    /**
     * Listeners waiting for the running sync; all are called once it ends, and the list is then
     * emptied.
     */
    List<ICloudServices.ISyncronizeListener> syncronizeListeners = new ArrayList<>();
    /**
     * Background thread that repeats syncs; created once, after the first sync that ends without
     * error.
     */
    Thread syncronizeCaller;
    /**
     * End time of the last sync, whether it succeeded or failed; the background loop measures the
     * interval from it.
     */
    long lastSyncronizeTimestamp;
    /**
     * Set when the first snapshot open of this instance succeeds; until then opens report
     * InitialSync.
     */
    boolean initialSyncSuccessful;

    /**
     * The local copy lives in shared preferences named CloudServicesLocalCopy, so it survives
     * restarts; the played-time span starts now.
     */
    public CloudServices(Context context) {
        this.context = context;
        this.lastSyncTimestamp = System.currentTimeMillis();
        this.localSnapshot = new SnapshotData(new PersistentDataStore(context, "CloudServicesLocalCopy"));
    }

    /**
     * Calls onSuccess at once when an account is already signed in. Otherwise it runs
     * GoogleAuth.Authenticate on the UI thread, which needs context to be an Activity, passing the
     * negation of forceRelogin. It reports failure both on an auth error and on a success that
     * returns no player.
     */
    private void initialise(final ICloudServices.IInitialiseListener listener, boolean forceRelogin) {
        Logger.debug("Connecting...");
        GoogleAuth googleAuth = GoogleAuth.getInstance(context);
        if (!googleAuth.hasLastSignedInAccount()) {
            Runnable runnable = () -> {
                googleAuth.Authenticate(new IAuthenticationListener() {
                    @Override
                    public void onSuccess(Player user) {
                        if (listener != null) {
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
            ((Activity)context).runOnUiThread(runnable);

        } else {
            if (listener != null) {
                listener.onSuccess();
            }
        }
    }

    public void setUserChangedListener(ICloudServices.IOnUserChangedListener listener) {
        userChangedListener = listener;
    }

    public void setExternalDataChangedListener(ICloudServices.IExternalDataChangedListener listener) {
        externalDataChangedListener = listener;
    }



    /**
     * Get bool value for key requested
     * @param key for which value is requested
     * @return bool value for the key
     */
    public boolean getBool(String key) {
        // A missing key gives false; a stored value must be a Boolean for the cast to succeed.
        Object rawValue = localSnapshot.getValue(key);
        boolean value = rawValue != null ? (boolean)rawValue : false;
        Logger.debug("Get bool : " + value);
        return value;
    }

    /**
     * Get long value for key requested
     * @param key for which value is requested
     * @return long value for the key
     */
    public long getLong(String key) {
        Object rawValue = localSnapshot.getValue(key);
        // A missing key gives 0; the stored value must be a Long, as this cast does not convert
        // other number types.
        return rawValue != null ? (long)rawValue : 0;
    }

    /**
     * Get double value for key requested
     * @param key for which value is requested
     * @return double value for the key
     */
    public double getDouble(String key) {
        Object rawValue = localSnapshot.getValue(key);
        // Goes through Number, so Integer, Long, Float or Double values all convert; a missing key
        // gives 0.
        return rawValue != null ? ((Number)rawValue).doubleValue() : 0;
    }

    /**
     * Get String value for key requested
     * @param key for which value is requested
     * @return String value for the key
     */
    public String getString(String key) {
        // A missing key gives null, not the text "null".
        Object rawValue = localSnapshot.getValue(key);
        // Non-string values are converted by String.valueOf, e.g. a stored long 42 comes back as
        // the text 42.
        return rawValue != null ? String.valueOf(rawValue) : null;
    }

    /**
     * Get Byte array value for key requested
     * @param key for which value is requested
     * @return BytesWrapper value for the key
     */
    public BytesWrapper getByteArray(String key) {
        // Byte arrays are kept as strings, so this starts from getString; a missing key gives a
        // wrapper around null rather than null itself.
        String str = getString(key);
        if (str == null) {
            return new BytesWrapper(null);
        }
        byte[] bytes;
        // Values from setByteArray carry the prefix and are Base64-decoded once it is cut off; any
        // other string is taken as text and encoded with StringUtil.CHAR_SET.
        if (str.startsWith(BASE_64_PREFIX)) {
            str = str.substring(BASE_64_PREFIX.length());
            bytes = Base64.decode(str, Base64.DEFAULT);
        }
        else {
            bytes = str.getBytes(StringUtil.CHAR_SET);
        }
        return new BytesWrapper(bytes);
    }

    /**
     * Set bool value for key
     * @param key to set value.
     * @param value bool value for the key
     */
    public void setBool(String key, boolean value) {
        localSnapshot.setValue(key, value);
    }

    /**
     * Set long value for key
     * @param key to set value.
     * @param value long value for the key
     */
    public void setLong(String key, long value) {
        localSnapshot.setValue(key, value);
    }

    /**
     * Set double value for key
     * @param key to set value.
     * @param value double value for the key
     */
    public void setDouble(String key, double value) {
        localSnapshot.setValue(key, value);
    }

    /**
     * Set String value for key
     * @param key to set value.
     * @param value String value for the key
     */
    public void setString(String key, String value) {
        localSnapshot.setValue(key, value);
    }

    /**
     * Set Byte array value for key
     * @param key to set value.
     * @param value BytesWrapper value for the key
     */
    public void setByteArray(String key, BytesWrapper value) {
        // Always stores BASE64 followed by the Base64 text, e.g. bytes {1, 2, 3} become BASE64
        // then AQID, which getByteArray strips and decodes; value must not be null.
        String str = new String(Base64.encode(value.getBytes(), Base64.DEFAULT));
        localSnapshot.setValue(key, BASE_64_PREFIX + str);
    }

    /**
     * Removes value for key
     * @param key to remove
     */
    public void removeKey(String key) {
        localSnapshot.remove(key);
    }

    /**
     * Removes values for all keys
     */
    public void removeAllKeys() {
        // Keys are removed one at a time through removeKey, so each removal takes the local copy's
        // own remove path.
        Iterator<String> keys = localSnapshot.getKeys(false);
        while (keys.hasNext()) {
            String key = keys.next();
            removeKey(key);
        }
    }

    /**
     * get current snapshot
     */
    public String getSnapshot() {
        // Returns the local copy's text form; the service is not contacted.
        return localSnapshot.toString();
    }

    /**
     * Time interval at which cloud services syncronize should be called
     * @param intervalInSeconds In seconds time interval
     */
    public void setSyncInterval(float intervalInSeconds) {
        // Seconds become whole milliseconds, e.g. 2.5 gives 2500, and the cast drops fractions of
        // a millisecond. The background loop picks up the new value on its next check.
        syncInterval = (long)(intervalInSeconds * 1000);
    }

    /**
     * Try syncing with game cloud
     * @param listener callback for success and failure of syncronize.
     */
    public void syncronize(ICloudServices.ISyncronizeListener listener) {
        // Public calls pass true and the background loop passes false; the flag only changes how
        // initialise calls Authenticate.
        syncronizeInternal(listener, true);
    }

    /**
     * The listener is queued before the busy check, so a call made during a running sync gets that
     * sync's result without starting another. The steps chain through callbacks: initialise,
     * openSnapshot, then closeSnapshot. Every exit path ends in onSyncronizeFinished, which clears
     * the busy flag.
     */
    private synchronized void syncronizeInternal(ICloudServices.ISyncronizeListener listener, boolean forceRelogin) {
        if (listener != null) {
            syncronizeListeners.add(listener);
        }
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

                        // Marking success here, after continueOpeningSnapshot has run, lets the
                        // first open of this instance still see InitialSync.
                        if (!initialSyncSuccessful) {
                            initialSyncSuccessful = true;
                        }
                        // Played time for this commit is the time since construction or since the
                        // last successful commit, e.g. 45 000 ms if that commit was 45 s ago.
                        long currentSessionTime = System.currentTimeMillis() - lastSyncTimestamp;
                        closeSnapshot(currentSessionTime, new ICloudServices.ICloseSnapshotListener() {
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
                // Sign-in errors reach the listeners with a prefix naming the login step.
                onSyncronizeFinished("Unable to login to google play services : " + error);
            }
        }, forceRelogin);
    }

    /**
     * A null or empty error means success. The queue is taken and cleared and the busy flag dropped
     * first, so a listener may start the next sync; then every listener taken is called.
     */
    public synchronized void onSyncronizeFinished(String error) {
        Iterator<ICloudServices.ISyncronizeListener> iter = new ArrayList<>(syncronizeListeners).iterator();
        syncronizeListeners.clear();
        isSyncronizing =  false;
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

        // The repeating thread starts only once, and only after a sync that succeeded with
        // initialSyncSuccessful set.
        if (syncronizeCaller == null && StringUtil.isNullOrEmpty(error) && initialSyncSuccessful) {
            syncronizeCaller = new Thread(() -> {
                // Each pass starts a sync if three things hold: at least syncInterval has passed
                // since the last one ended, none is running, and the app state reads 1. Otherwise
                // it sleeps a full interval. With the default 30 s, a sync ending at t=0 leads to
                // a sleep until t=30 s, when the check passes and the next sync starts.
                while (true) {
                    long timeDiff = System.currentTimeMillis() - lastSyncronizeTimestamp;
                    if (timeDiff >= syncInterval && !isSyncronizing && ApplicationUtil.getAppState(context) == 1){
                        Logger.debug("Syncronizing...");
                        // With a null listener, the outcome is only logged and moves
                        // lastSyncronizeTimestamp forward.
                        syncronizeInternal(null, false);
                    } else {
                        try {
                            Thread.sleep(syncInterval);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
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
     * Commit changes to snapshot
     * @param currentSessionTime time for this current game session
     */
    private void closeSnapshot(long currentSessionTime, final ICloudServices.ICloseSnapshotListener listener) {
        if (currentOpenedSnapshot != null) {
            Logger.debug("Preparing to commit snapshot...");
            long pastPlayedTime = currentOpenedSnapshot.getMetadata().getPlayedTime();
            Logger.debug("Past played Time : " + pastPlayedTime + " Current Session Time : " + currentSessionTime);
            // A negative stored played time counts as 0, e.g. -1 with a 60 000 ms session gives 60
            // 000 in total.
            if (pastPlayedTime < 0){
                pastPlayedTime = 0;
            }
            long timePlayedInTotal = pastPlayedTime + currentSessionTime;
            final Snapshot snapshot = currentOpenedSnapshot;
            long oldTag = localSnapshot.getTag();
            long newTag = -1;

            // commit changes if found
            if (localSnapshot.isWriteDirty()) {
                // update tag with current time
                Logger.debug("New changes found... committing..." + localSnapshot.toString());
                newTag = System.currentTimeMillis();
                // The tag and version code are set before the local data is serialized, so the
                // written contents carry them.
                localSnapshot.setTag(newTag);
                localSnapshot.setVersionCode(CLOUD_SERVICES_VERSION_CODE);
                snapshot.getSnapshotContents().writeBytes(localSnapshot.toString(true).getBytes(StringUtil.CHAR_SET));
            }

            // Played time is sent even when no data changed, so each sync's session time is added
            // to the snapshot metadata.
            SnapshotMetadataChange metadataChange = new SnapshotMetadataChange.Builder()
                    .setPlayedTimeMillis(timePlayedInTotal).build();
            Logger.debug("Total Played Time - " + timePlayedInTotal + "Played time for this session - " + currentSessionTime);
            Logger.debug("Closing snapshot...");
            SnapshotsClient client = getSnapshotClient();
            Task<SnapshotMetadata> commitTask = client.commitAndClose(snapshot, metadataChange);

            commitTask.addOnCompleteListener(new OnCompleteListener<SnapshotMetadata>() {
                @Override
                public void onComplete(@NonNull Task<SnapshotMetadata> task) {
                    Logger.debug("Finished closing snapshot...");
                    // Only a successful commit resets the session start and clears the dirty
                    // flags; after a failure, unsaved writes and session time carry over to the
                    // next sync.
                    if (task.isSuccessful()) {
                        lastSyncTimestamp = System.currentTimeMillis();
                        localSnapshot.clearDirtyFlags();
                        listener.onSuccess();
                    } else {
                        Logger.debug("Error committing to snapshot");
                        // reset current tag to old one
                        localSnapshot.setTag(oldTag);
                        // unlock snapshot
                        client.discardAndClose(snapshot);
                        listener.onFailure(task.getException().getMessage());
                    }
                }
            });
            // Cleared as soon as the commit is issued, not when it finishes, so the next open
            // fetches the snapshot from the service whatever the commit's outcome.
            currentOpenedSnapshot = null;

        } else {
            listener.onFailure("Open snapshot before saving.");
        }
    }

    private SnapshotsClient getSnapshotClient() {
        // Uses the last signed-in account, so it relies on initialise having succeeded first.
        return Games.getSnapshotsClient(context, GoogleSignIn.getLastSignedInAccount(context));
    }

    /**
     * Opens current snapshot depending on snapshot name generated from user-id.
     * If a user is changed new snapshot is opened.
     */
    private void openSnapshot(final ICloudServices.IOpenSnapshotListener listener) {
        // Each open starts from ServerSync; a change of player replaces it with UserChange.
        Logger.debug("Opening snapshot...");
        changeReason = ExternalChangeReason.ServerSync;
        String playerId = GoogleAuth.getInstance(context).getPlayerId();
        // A change is a first non-null id, or any id different from the previous one, including a
        // switch to null. For example, null then abc is a change that keeps the local data. abc
        // then xyz also empties the local copy, so one player's values do not carry into another's
        // snapshot.
        if ((previousAccountId == null && playerId != null)  || (previousAccountId != null && !previousAccountId.equals(playerId))) {
            if (userChangedListener != null) {
                userChangedListener.onChange(playerId);
            }
            changeReason = ExternalChangeReason.UserChange;
            // Dropping the held snapshot forces the new player's snapshot to be opened.
            currentOpenedSnapshot = null;
            if (previousAccountId != null) {
                localSnapshot.load(new JSONObject());
            }
        }
        previousAccountId = playerId;

        String snapshotName = snapshotPrefixName + "-" + playerId;
        SnapshotsClient client = getSnapshotClient();
        // we have already opened the snapshot, continue with it.
        if (currentOpenedSnapshot != null) {
            Logger.debug("Already opened the snapshot. Yet to get saved.");
            continueOpeningSnapshot(currentOpenedSnapshot, listener);
            return;
        } else {
            try {
                // With create set to true, a missing snapshot is created; the longest-playtime
                // policy is requested, but a conflict the task still returns is handled below.
                Task<SnapshotsClient.DataOrConflict<Snapshot>> task = client.open(snapshotName,
                        true, SnapshotsClient.RESOLUTION_POLICY_LONGEST_PLAYTIME);
                task.addOnCompleteListener(new OnCompleteListener<SnapshotsClient.DataOrConflict<Snapshot>>() {
                    @Override
                    public void onComplete(@NonNull Task<SnapshotsClient.DataOrConflict<Snapshot>> task) {
                        if (task.isSuccessful()) {
                            SnapshotsClient.DataOrConflict<Snapshot> result = task.getResult();
                            if (result.isConflict()) {
                                SnapshotsClient.SnapshotConflict conflict = result.getConflict();
                                Snapshot conflictingSnapshot = conflict.getConflictingSnapshot();
                                Snapshot serverSnapshot = conflict.getSnapshot();
                                // Resolve between conflicts by selecting the snapshot with the
                                // longer played time.
                                Snapshot resolvedSnapshot = null;
                                // Ties go to the server snapshot, since only a strictly longer
                                // played time picks the conflicting one.
                                if (conflictingSnapshot.getMetadata().getPlayedTime() >
                                        serverSnapshot.getMetadata().getPlayedTime()) {
                                    resolvedSnapshot = conflictingSnapshot;
                                } else {
                                    resolvedSnapshot = serverSnapshot;
                                }
                                Task<SnapshotsClient.DataOrConflict<Snapshot>> resolveTask =
                                        client.resolveConflict(conflict.getConflictId(), resolvedSnapshot);
                                resolveTask.addOnCompleteListener(new OnCompleteListener<SnapshotsClient.DataOrConflict<Snapshot>>() {
                                    @Override
                                    public void onComplete(@NonNull Task<SnapshotsClient.DataOrConflict<Snapshot>> task) {
                                        // The resolve closes the chosen snapshot and gives it
                                        // opened anew; a failed resolve or a new conflict fails
                                        // this sync.
                                        if (task.isSuccessful() && !task.getResult().isConflict()) {
                                            continueOpeningSnapshot(task.getResult().getData(), listener);
                                        } else {
                                            listener.onFailure(task.isSuccessful() ? "Snapshot conflict not resolved" : task.getException().getMessage());
                                        }
                                    }
                                });
                            } else {
                                Snapshot snapshot = result.getData();
                                continueOpeningSnapshot(snapshot, listener);
                            }

                        } else {
                            String error = task.getException().getMessage();
                            Logger.error("Error while loading: " + error);
                            listener.onFailure(task.getException().getMessage());
                        }
                    }
                });
            } catch (Exception e) {
                // Exceptions thrown while starting the open, not only failed tasks, reach the
                // listener as failures.
                listener.onFailure(e.getMessage());
            }
        }
    }

    /**
     * Requests the service's saved-games picker intent, titled Saved Slots, with create and delete
     * allowed and at most 5 snapshots shown. It launches the picker through ConnectorFragment with
     * context as the Activity.
     */
    private void showSavedGamesUI() {
        SnapshotsClient snapshotsClient =
                Games.getSnapshotsClient(context, GoogleSignIn.getLastSignedInAccount(context));
        String title = "Saved Slots";  // This is the title provided by your game
        boolean allowCreateNew = true;  // Allow creating a new snapshot.
        boolean allowDelete = true;     // Allow deleting snapshots.
        int maxNumberOfSavedGamesToShow = 5;  // Display max of 5
        Task<Intent> intentTask = snapshotsClient.getSelectSnapshotIntent(
                title, allowCreateNew, allowDelete, maxNumberOfSavedGamesToShow);

        intentTask.addOnSuccessListener(new OnSuccessListener<Intent>() {
            @Override
            public void onSuccess(Intent intent) {
                ConnectorFragment.launchIntent(intent, (Activity) context, new IFragmentResultListener() {
                    @Override
                    public void onResult(int resultcode, Intent data, boolean status) {

                    }
                });
            }
        });
    }

    /**
     * Keeps the snapshot for closeSnapshot and parses its contents into a memory-backed copy. It
     * merges that copy into the local one when the tags differ, on an initial sync, or after a
     * player change. The external-data listener is told when the changed keys are not empty, or
     * when the reason is InitialSync or UserChange, so those two are reported even with no changed
     * keys. Any exception, including one from a listener, fails the open.
     */
    private void continueOpeningSnapshot(Snapshot resolvedSnapshot, ICloudServices.IOpenSnapshotListener listener) {

        try {
            // Stored before reading, so a read failure still leaves the snapshot held and the next
            // open continues with it instead of opening again.
            currentOpenedSnapshot = resolvedSnapshot;
            byte[] data = resolvedSnapshot.getSnapshotContents().readFully();
            SnapshotData serverSnapshot = new SnapshotData(new MemoryDataStore());
            serverSnapshot.load(data);

            // Before the first successful sync, InitialSync overrides both ServerSync and
            // UserChange.
            if (!initialSyncSuccessful) {
                changeReason = ExternalChangeReason.InitialSync;
            }
            // if server copy has different tag, lets update our local copy
            if (!serverSnapshot.hasSameTag(localSnapshot) ||
                    changeReason == ExternalChangeReason.InitialSync ||
                    changeReason == ExternalChangeReason.UserChange)  {

                Logger.debug(String.format("Server version tag[%d] is different from local version tag[%d]", serverSnapshot.getTag(), localSnapshot.getTag()));
                // Keys are collected before the merge, so they compare the server copy with the
                // local copy as it was.
                List<String> conflictKeys = serverSnapshot.getChangedKeys(localSnapshot, false);
                Logger.debug("External Copy : " + serverSnapshot);
                Logger.debug("Local Copy : " + localSnapshot);
                localSnapshot.updateFrom(serverSnapshot);
                Logger.debug("Updated local Copy with server copy : " + localSnapshot);
                if (conflictKeys.size() > 0 || changeReason == ExternalChangeReason.InitialSync || changeReason == ExternalChangeReason.UserChange) {
                    Logger.debug("Found conflicting keys : " + conflictKeys.size() + " Change reason : " + changeReason);
                    if (externalDataChangedListener != null) {
                        externalDataChangedListener.onChange(changeReason, conflictKeys.toArray(new String[conflictKeys.size()]));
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


}

/*
 * Keeps an in-memory JSON key-value store and syncs it with a Play Games saved-game snapshot named
 * for the signed-in player. Setters change localSnapshot and mark it dirty, and getters read from
 * it. A sync queues its listener and signs in if needed. It then opens the snapshot, settling
 * conflicts by longest played time, and merges the server values into the local copy, telling the
 * external-data listener what changed. Last, it commits and closes the snapshot, adding the
 * session time to the played time. After the first successful sync, a background thread starts a
 * new sync once syncInterval has passed, if no sync is running and ApplicationUtil.getAppState
 * returns 1.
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
import com.priterex.android.essentialkit.features.cloudservices.ICloudServices.ICloseSnapshotListener;
import com.priterex.android.essentialkit.features.cloudservices.ICloudServices.IExternalDataChangedListener;
import com.priterex.android.essentialkit.features.cloudservices.ICloudServices.IInitialiseListener;
import com.priterex.android.essentialkit.features.cloudservices.ICloudServices.IOnUserChangedListener;
import com.priterex.android.essentialkit.features.cloudservices.ICloudServices.IOpenSnapshotListener;
import com.priterex.android.essentialkit.features.cloudservices.ICloudServices.ISyncronizeListener;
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

public class CloudServices implements IFeature {


    /**
     * initialise casts this to Activity when no account is signed in, so on that path it must be
     * an Activity.
     */
    private Context context;
    /**
     * The snapshot name is this prefix, a dash and the player id.
     */
    private final String snapshotPrefixName = "cpnp-snapshot";
    private final String TAG = "CloudServices";

    /**
     * Written into the payload on every commit that carries data.
     */
    private final int CLOUD_SERVICES_VERSION_CODE = 2;

    /**
     * Put in front of byte-array values so getByteArray can tell Base64 text from plain strings.
     */
    private final String BASE_64_PREFIX = "BASE64";
    /**
     * In milliseconds, 30 seconds by default. The background loop sleeps this long between checks,
     * and it also waits this long after the last sync finished.
     */
    private long syncInterval = 30*1000;
    /**
     * Set by continueOpeningSnapshot and cleared by closeSnapshot. When it is already set,
     * openSnapshot reuses it instead of opening again.
     */
    private Snapshot currentOpenedSnapshot = null;
    /**
     * Start of the current play session, reset by each successful commit. If the object is built
     * and the first commit happens 45 s later, 45000 ms is added to the played time.
     */
    private long lastSyncTimestamp = 0;

    /**
     * Every getter and setter works on this copy. A user switch replaces it with an empty one.
     */
    private DataSnapshot localSnapshot = new DataSnapshot(new JSONObject());

    private IOnUserChangedListener userChangedListener;
    private IExternalDataChangedListener externalDataChangedListener;
    /**
     * Player id seen at the last open; comparing it with the current id detects an account switch.
     */
    private String previousAccountId =  null;

    /**
     * Cleared only by a successful commit, so changes that fail to commit are written again on the
     * next sync.
     */
    boolean isLocalSnapshotDirty; // Tells that the local data is in dirty state and requires to be force commited.
    /**
     * ServerSync by default, UserChange on an account switch, InitialSync until the first open
     * succeeds.
     */
    ExternalChangeReason changeReason;
    /**
     * Only one sync chain runs at a time; calls made meanwhile just queue their listener.
     */
    boolean isSyncronizing;
    /**
     * Listeners waiting for the running sync; onSyncronizeFinished notifies and clears them all.
     */
    List<ISyncronizeListener> syncronizeListeners = new ArrayList<>();
    Thread syncronizeCaller;
    /**
     * Set when a sync finishes, whether it failed or not; the background loop measures the
     * interval from it.
     */
    long lastSyncronizeTimestamp;
    /**
     * Set by the first successful open and never cleared. It ends the InitialSync reason and
     * allows the background thread to start.
     */
    boolean initialSyncSuccessful;

    public CloudServices(Context context) {
        this.context = context;
        lastSyncTimestamp = System.currentTimeMillis();
    }

    /**
     * With a signed-in account this reports success at once. Otherwise it runs authentication on
     * the UI thread, passing the negation of forceRelogin as Authenticate's flag.
     */
    private void initialise(final IInitialiseListener listener , boolean forceRelogin) {
        Logger.debug("Connecting...");

        GoogleAuth googleAuth = GoogleAuth.getInstance(context);

        if(!googleAuth.hasLastSignedInAccount()) {
            Runnable runnable = () -> googleAuth.Authenticate(new IAuthenticationListener() {
                @Override
                public void onSuccess(Player user) {
                    if(listener != null) {

                        // A null player after authentication is reported as a failure, not a
                        // success.
                        if(user != null)
                            listener.onSuccess();
                        else
                            listener.onFailed("Signout of google play services. Call Syncronize manually again or sign-in again from game services");
                    }
                }

                @Override
                public void onFailure(String error) {
                    if(listener != null)
                        listener.onFailed(error);
                }
            }, !forceRelogin);

            ((Activity)context).runOnUiThread(runnable);
        }
        else
        {
            if(listener != null)
                listener.onSuccess();
        }

    }


    //region PublicFunctions
    public void setUserChangedListener(IOnUserChangedListener listener) {
        this.userChangedListener = listener;
    }

    public void setExternalDataChangedListener(IExternalDataChangedListener externalDataChangedListener) {
        this.externalDataChangedListener = externalDataChangedListener;
    }

    /**
     * A missing key gives false.
     */
    public boolean getBool(String key) {
        Logger.debug("Get bool : " +localSnapshot.data.optBoolean(key, false));
        return localSnapshot.data.optBoolean(key, false);
    }

    /**
     * A missing key gives 0.
     */
    public long getLong(String key) {
        return localSnapshot.data.optLong(key);
    }

    /**
     * A missing key gives NaN.
     */
    public double getDouble(String key) {
        return localSnapshot.data.optDouble(key);
    }

    /**
     * A missing key gives an empty string, not null.
     */
    public String getString(String key) {
        return localSnapshot.data.optString(key);
    }

    public ByteBuffer getByteArray(String key) {

        String base64Data = getString(key);
        if(base64Data == null)
            return new ByteBuffer(null);
        byte[] byteArray;

        // Example: "BASE64AQI=" decodes to the bytes 1 and 2. A value without the marker,
        // including the empty string of a missing key, becomes the bytes of its characters in
        // StringUtil.CHAR_SET.
        if(base64Data.startsWith(BASE_64_PREFIX))
        {
            base64Data = base64Data.substring(BASE_64_PREFIX.length());
            byteArray = Base64.decode(base64Data, Base64.DEFAULT);
        }
        else
        {
            byteArray = base64Data.getBytes(StringUtil.CHAR_SET);
        }

        return new ByteBuffer(byteArray);
    }

    /**
     * Each setter marks the data dirty only when the put succeeds; a JSONException is printed and
     * the flag is left as it was.
     */
    public void setBool(String key, boolean value) {
        try {
            Logger.debug("Set bool : " + value);
            localSnapshot.data.put(key , value);
            isLocalSnapshotDirty = true;
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void setLong(String key, long value) {
        try {
            localSnapshot.data.put(key,value);
            isLocalSnapshotDirty= true;
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * org.json's put rejects NaN and infinite doubles, so those values land in the catch and are
     * not stored.
     */
    public void setDouble(String key, double value) {
        try {
            localSnapshot.data.put(key,value);
            isLocalSnapshotDirty = true;
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * With org.json, putting a null value removes the key.
     */
    public void setString(String key, String value) {
        try {
            localSnapshot.data.put(key,value);
            isLocalSnapshotDirty = true;
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void setByteArray(String key, ByteBuffer value) {
        // Base64.DEFAULT inserts line breaks, and getByteArray's decode accepts them.
        String base64Val = new String(Base64.encode(value.getBytes(), Base64.DEFAULT));
        try {
            localSnapshot.data.put(key,BASE_64_PREFIX+base64Val);
            isLocalSnapshotDirty = true;
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Marks the data dirty even when the key was absent.
     */
    public void removeKey(String key) {
        localSnapshot.data.remove(key);
        isLocalSnapshotDirty = true;
    }

    /**
     * The iterator also removes the tag and version meta keys; the next commit writes them again.
     */
    public void removeAllKeys() {
        Iterator<String> keys =  localSnapshot.data.keys();
        while (keys.hasNext()) {
            keys.next();
            keys.remove();
        }

        // Set here so that clearing, even of an already empty object, forces a commit.
        isLocalSnapshotDirty = true;
    }

    /**
     * The text includes the tag and version meta keys.
     */
    public String getSnapshot() {
        return  localSnapshot.data.toString();
    }

    public void setSyncInterval(float syncIntervalInSeconds) {
        // Seconds are truncated to milliseconds: 1.5 gives 1500, and 0.0005 gives 0.
        syncInterval = (long)(syncIntervalInSeconds * 1000);
    }

    public void syncronize(ISyncronizeListener listener) {
        // Manual syncs pass true for forceRelogin; the background loop passes false.
        syncronizeInternal(listener, true);
    }

    private synchronized void syncronizeInternal(ISyncronizeListener listener , boolean forceRelogin) {

        if(listener != null)
            syncronizeListeners.add(listener); // Add new listener

        // The listener queued above still gets the result of the sync already running.
        if(isSyncronizing)
        {
            Logger.debug("Scynronize is already progresss...");
            // Already syncronizing.
            return;
        }

        isSyncronizing = true;

        Logger.debug("Started syncronizing...");

        // Chain: initialise, then openSnapshot, then closeSnapshot. Any failure jumps straight to
        // onSyncronizeFinished with its error.
        initialise(new IInitialiseListener() {
            @Override
            public void onSuccess() {

                openSnapshot(new IOpenSnapshotListener() {
                    @Override
                    public void onSuccess() {

                        if(!initialSyncSuccessful) {
                            initialSyncSuccessful = true;
                        }
                        // The session time is the time since the last successful commit, or since
                        // construction before that.
                        closeSnapshot(System.currentTimeMillis() - lastSyncTimestamp,new ICloseSnapshotListener() {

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
                onSyncronizeFinished("Unable to login to google play services : "+error);
            }
        }, forceRelogin);
    }

    /**
     * A null or empty error counts as success. The queue is taken and cleared first, so a listener
     * may start the next sync; then each listener taken is told once.
     */
    public synchronized void onSyncronizeFinished(String error) {

        List<ISyncronizeListener> finishedListeners = new ArrayList<>(syncronizeListeners);
        syncronizeListeners.clear();
        isSyncronizing = false;

        // finished processing the request
        for(ISyncronizeListener each : finishedListeners) {
            if(StringUtil.isNullOrEmpty(error)) {
                each.onSuccess();
            }
            else {
                each.onFailure(error);
            }
        }

        Logger.debug("Finished syncronizing... Error = "+error);
        // Set on failure too, so the background loop waits a full interval before retrying.
        lastSyncronizeTimestamp = System.currentTimeMillis();

        // The thread is started once, and only after a sync that succeeded after at least one
        // successful open.
        if( syncronizeCaller == null && StringUtil.isNullOrEmpty(error) && initialSyncSuccessful) {

            // The sync call sets isSyncronizing before the next check, so the loop does not start
            // a second chain while one runs.
            syncronizeCaller = new Thread(() -> {

                while (true) {

                    long timeDiff = System.currentTimeMillis() - lastSyncronizeTimestamp;

                    // Example: with a 30000 ms interval and the last sync 20 s ago, it sleeps 30
                    // s; at the next check 50 s have passed, so it syncs.
                    if (timeDiff < syncInterval || isSyncronizing || ApplicationUtil.getAppState(context) != 1) {
                        try {
                            Thread.sleep(syncInterval);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    } else {
                        Logger.debug("Syncronizing...");
                        syncronizeInternal(null, false);
                    }
                }
            });

            syncronizeCaller.start();
        }
    }

    @Override
    public  String getFeatureName(){
        return "Cloud Services";
    }


    //endregion

    //region PrivateFunctions
    private void closeSnapshot(long currentSessionTime, final ICloseSnapshotListener listener) {

        // Only runs on a snapshot left open by openSnapshot; otherwise the listener fails at once.
        if(currentOpenedSnapshot != null)
        {
            Logger.debug("Preparing to commit snapshot...");
            long pastPlayedTime = currentOpenedSnapshot.getMetadata().getPlayedTime();
            Logger.debug("Past played Time : "+pastPlayedTime + " Current Session Time : "+currentSessionTime);
            // Negative played time is treated as zero. Past 100000 ms plus a 45000 ms session
            // gives 145000 ms.
            if(pastPlayedTime < 0)
                pastPlayedTime = 0;

            long timePlayedInTotal = (pastPlayedTime+currentSessionTime);

            // Kept in a local because currentOpenedSnapshot is cleared before the asynchronous
            // callback runs.
            Snapshot tempSnapshot = currentOpenedSnapshot;
            // Saved so the tag can be restored if the commit fails. getTag falls back to the
            // current time when the key is absent.
            long previousSnapshotTag = localSnapshot.getTag();
            long newtag = -1;

            // Contents are rewritten only when dirty; otherwise the commit updates just the played
            // time. The new tag lets a later open see whether the server copy matches this one.
            if(isLocalSnapshotDirty) {

                Logger.debug("New changes found... committing..."+localSnapshot.data.toString());
                // A. Write current snapshot
                newtag = System.currentTimeMillis();
                localSnapshot.setTag(newtag);
                localSnapshot.setVersionCode(CLOUD_SERVICES_VERSION_CODE);
                tempSnapshot.getSnapshotContents().writeBytes(localSnapshot.data.toString().getBytes(StringUtil.CHAR_SET));
            }

            // B. Update the total played time for the snapshot
            SnapshotMetadataChange metadataChange = new SnapshotMetadataChange.Builder()
                    .setPlayedTimeMillis(timePlayedInTotal)
                    .build();

            Logger.debug("Total Played Time - "+timePlayedInTotal +"Played time for this session - "+currentSessionTime);


            Logger.debug("Closing snapshot...");

            SnapshotsClient client = getSnapshotClient();

            Task<SnapshotMetadata> commitTask = client.commitAndClose(tempSnapshot, metadataChange);


            commitTask.addOnCompleteListener(new OnCompleteListener<SnapshotMetadata>() {
                @Override
                public void onComplete(@NonNull Task<SnapshotMetadata> task) {

                    Logger.debug("Finished closing snapshot...");
                    if(task.isSuccessful())
                    {
                        lastSyncTimestamp = System.currentTimeMillis();
                        // Resetting the timestamp starts the next session's played-time count from
                        // this commit.
                        isLocalSnapshotDirty = false;
                        listener.onSuccess(); // Commited successfully
                    }
                    else
                    {
                        Logger.debug("Error committing to snapshot");
                        // Restoring the old tag makes the next open treat the server copy as it
                        // did before this commit; discardAndClose releases the snapshot.
                        localSnapshot.setTag(previousSnapshotTag);
                        client.discardAndClose(tempSnapshot);
                        listener.onFailure(task.getException().getMessage());
                    }

                }
            });

            // Cleared right away, so the next sync opens a fresh snapshot whatever the commit
            // result.
            currentOpenedSnapshot = null;
        }
        else
        {
            listener.onFailure("Open snapshot before saving.");
        }
    }

    private SnapshotsClient getSnapshotClient() {
        // The client is bound to whichever account GoogleSignIn last signed in.
        return Games.getSnapshotsClient(context, GoogleSignIn.getLastSignedInAccount(context));
    }

    private void openSnapshot(final IOpenSnapshotListener listener) {


        Logger.debug("Opening snapshot...");

        // Every open resets the reason; the account check below may change it to UserChange.
        changeReason = ExternalChangeReason.ServerSync;

        String userId = GoogleAuth.getInstance(context).getPlayerId();
        // A switch is null to an id, or one id to a different id or to null. Example: "p1" then
        // "p2" resets the local data and reports UserChange.
        if ((previousAccountId == null && userId != null ) || (previousAccountId != null && !previousAccountId.equals(userId))) {

            if(userChangedListener != null) userChangedListener.onChange(userId);

            changeReason = ExternalChangeReason.UserChange;
            currentOpenedSnapshot = null;
            // The new user's snapshot is then merged into an empty copy, so the old user's keys do
            // not leak into it.
            localSnapshot = new DataSnapshot(new JSONObject()); /* reset the copy */


        }
        previousAccountId = userId;
        // Example: player "p1" gives "cpnp-snapshot-p1".
        final String snapshotName = snapshotPrefixName + "-" + userId;
        SnapshotsClient client = getSnapshotClient();

        // Reuses a snapshot that was opened but not committed, such as one stored by a run whose
        // read failed afterwards.
        if(currentOpenedSnapshot != null)
        {
            // Already opened the snapshot. Yet to get saved.
            Logger.debug("Already opened the snapshot. Yet to get saved.");
            continueOpeningSnapshot(currentOpenedSnapshot, listener);
            return;
        }

        try {

            // true creates the snapshot if none exists yet.
            Task<SnapshotsClient.DataOrConflict<Snapshot>> task = client.open(snapshotName, true, SnapshotsClient.RESOLUTION_POLICY_LONGEST_PLAYTIME);
            task.addOnCompleteListener(new OnCompleteListener<SnapshotsClient.DataOrConflict<Snapshot>>() {
                @Override
                public void onComplete(@NonNull Task<SnapshotsClient.DataOrConflict<Snapshot>> task) {

                    if (task.isSuccessful()) {

                        SnapshotsClient.DataOrConflict<Snapshot> result = task.getResult();

                        Snapshot data = null;
                        if (result.isConflict()) {

                            // There was a conflict here. Resolve it.
                            SnapshotsClient.SnapshotConflict conflict = result.getConflict();
                            Snapshot conflictingSnapshot = conflict.getConflictingSnapshot();
                            Snapshot serverSnapshot = conflict.getSnapshot();

                            // Here we have set Policy of longestPlayedTime to resolve conflicts
                            if (conflictingSnapshot.getMetadata().getPlayedTime() > serverSnapshot.getMetadata().getPlayedTime())
                                data = conflictingSnapshot;
                            else data = serverSnapshot;

                            Task<SnapshotsClient.DataOrConflict<Snapshot>> resolveTask = client.resolveConflict(conflict.getConflictId(), data);

                            resolveTask.addOnCompleteListener(new OnCompleteListener<SnapshotsClient.DataOrConflict<Snapshot>>() {
                                @Override
                                public void onComplete(@NonNull Task<SnapshotsClient.DataOrConflict<Snapshot>> task) {
                                    // The resolve closes the chosen snapshot and gives it opened
                                    // anew; a failed resolve or a new conflict fails this sync.
                                    if (task.isSuccessful() && !task.getResult().isConflict())
                                        continueOpeningSnapshot(task.getResult().getData(), listener);
                                    else
                                        listener.onFailure(task.isSuccessful() ? "Snapshot conflict not resolved" : task.getException().getMessage());
                                }
                            });


                        } else {
                            data = result.getData();
                            continueOpeningSnapshot(data, listener);
                        }


                    } else {
                        String errorString = task.getException().getMessage();
                        Logger.error("Error while loading: " + errorString);
                        // Open errors are passed through, so onSyncronizeFinished reports them to
                        // every queued listener.
                        listener.onFailure(task.getException().getMessage());
                    }

                }
            });

        }catch (Exception ex){
            // Errors thrown while starting the open are reported the same way as task failures.
            listener.onFailure(ex.getMessage());
        }
    }

    /**
     * Builds the saved-games picker intent (title, add and delete allowed, at most 5 slots) and
     * launches it through ConnectorFragment.
     */
    private void showSavedGamesUI() {
        SnapshotsClient snapshotsClient =
                Games.getSnapshotsClient(context, GoogleSignIn.getLastSignedInAccount(context));

        String title ="Saved Slots";
        boolean allowAddButton = true;
        boolean allowDelete = true;
        int maxNumberOfSavedGamesToShow = 5;

        Task<Intent> intentTask =
                snapshotsClient.getSelectSnapshotIntent(
                        title, allowAddButton, allowDelete, maxNumberOfSavedGamesToShow);

        intentTask.addOnSuccessListener(new OnSuccessListener<Intent>() {
            @Override
            public void onSuccess(Intent intent) {

                ConnectorFragment.launchIntent(intent, (Activity) context, new IFragmentResultListener() {
                    @Override
                    public void onResult(int resultCode, Intent intent, boolean intentLaunchedSuccessfully) {

                    }
                });

            }
        });
    }

    private void continueOpeningSnapshot(Snapshot data , IOpenSnapshotListener listener)
    {
        try {
                // Stored before reading, so closeSnapshot commits to this snapshot even when
                // nothing changed.
                currentOpenedSnapshot = data;

                byte[] saveGameData = data.getSnapshotContents().readFully();

                // Empty contents give an empty object; see the DataSnapshot constructor.
                DataSnapshot otherSnapshot = new DataSnapshot(saveGameData);

                if (!initialSyncSuccessful) {

                    changeReason = ExternalChangeReason.InitialSync;
                }

                // The merge is skipped only for a plain ServerSync whose server tag equals the
                // local tag. Initial sync and user change always merge.
                if ((otherSnapshot.getTag() == localSnapshot.getTag()) && (!(changeReason == ExternalChangeReason.InitialSync || changeReason == ExternalChangeReason.UserChange))) {
                    localSnapshot.setTag(otherSnapshot.getTag());
                    // Nothing has changed
                    // Skip further syncronization

                } else {

                    Logger.debug(String.format("Server version tag[%d] is different from local version tag[%d]", otherSnapshot.getTag(), localSnapshot.getTag()));

                    // Computed before the merge, while the local copy still holds the values from
                    // before the sync.
                    List<String> conflictedKeys = getDirtyKeys(otherSnapshot.data, localSnapshot.data);

                    // A deep copy made through a text round trip; it is handed to the listener as
                    // the old data.
                    JSONObject localSnapshotBeforeSync = new JSONObject(localSnapshot.data.toString());


                    Logger.debug("External Copy : "+otherSnapshot.data.toString());
                    Logger.debug("Local Copy : "+localSnapshotBeforeSync.toString());

                    updateLocalFromServerSnapshot(otherSnapshot, localSnapshot);

                    Logger.debug("Updated local Copy with server copy : "+localSnapshot.data.toString());

                    // The listener fires when keys changed, and also on initial sync or user
                    // change even with no changed keys.
                    if (conflictedKeys.size() > 0 || changeReason == ExternalChangeReason.InitialSync || changeReason == ExternalChangeReason.UserChange) {

                        Logger.debug("Found conflicting keys : "+conflictedKeys.size() + " Change reason : "+changeReason);
                        // Found certain keys where the local copy changes because of server copy.
                        if(externalDataChangedListener != null)
                            externalDataChangedListener.onChange(changeReason, conflictedKeys.toArray(new String[conflictedKeys.size()]) ,localSnapshotBeforeSync);
                        else
                            Logger.warning("No external data changed listener found. Set one with setExternalDataChangedListener");
                    }

                }

                listener.onSuccess();
        }catch(Exception ex) {
            Logger.error("Error while reading Snapshot. Try again later..."+ex);
            listener.onFailure(ex.getMessage());
        }
    }

    /**
     * Returns the server keys whose values differ from local or are missing there. Example: server
     * {"coins":10}, local {"coins":7,"gems":1} gives ["coins"]; keys found only locally are not
     * reported.
     */
    private List<String> getDirtyKeys(JSONObject newCopy /*changes that have been synced from other sources */, JSONObject localBeforeSyncCopy) {
        List<String> dirtyKeys = new ArrayList<>();

        /*
            Check if any of the keys in newCopy and oldCopy are not matching.
            Add them to dirty keys.
         */

        Iterator<String> keys  = newCopy.keys();

        while(keys.hasNext()) {
            String key = keys.next();
            try {

                Object obj = newCopy.get(key);
                if(!obj.equals(localBeforeSyncCopy.get(key))) {
                    dirtyKeys.add(key);
                }

            } catch (JSONException e) {
                // get throws for a key missing from the local copy, so such keys count as changed.
                dirtyKeys.add(key);
            }
        }

        DataSnapshot.removeMetaKeys(dirtyKeys);
        return dirtyKeys;
    }

    /**
     * Server values overwrite local ones key by key, including the tag and version. Keys found
     * only in the local copy are kept.
     */
    private void updateLocalFromServerSnapshot(DataSnapshot serverSnapshot, DataSnapshot localCopy) {

        Iterator<String> keys =  serverSnapshot.data.keys();

        while (keys.hasNext()) {

            String key = keys.next();
            try {
                localCopy.data.put(key, serverSnapshot.data.get(key));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    //endregion
}

package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotMetadata;
import com.google.android.gms.games.snapshot.SnapshotMetadataChange;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for Google Play services (not the real library): an account's saved games, kept in
 * memory and shared by every client in the process, so two clients of one account act as two
 * devices of one player. A commit of a snapshot opened from a version that is no longer current is
 * kept as a conflict, which the next open reports until resolveConflict makes one side current.
 */
public class SnapshotsClient {

    public static final String ACTION_SELECT_SNAPSHOT = "com.google.android.gms.stubs.SELECT_SNAPSHOT";

    /** The conflict policy that asks for the snapshot with the longest played time. */
    public static final int RESOLUTION_POLICY_LONGEST_PLAYTIME = 1;

    private static class SavedGame {
        byte[] bytes = new byte[0];
        long playedTime;
        int version;
        Snapshot conflicting;
    }

    /** By account id and snapshot name. */
    private static final Map<String, SavedGame> SAVED_GAMES = new HashMap<>();

    private final GoogleSignInAccount account;

    SnapshotsClient(GoogleSignInAccount account) {
        this.account = account;
    }

    /**
     * Creates the saved game when it is missing (the project always asks for that). A pending
     * conflict is reported whatever the policy.
     */
    public Task<DataOrConflict<Snapshot>> open(String name, boolean createIfNotFound, int conflictPolicy) {
        String key = account.getId() + "/" + name;
        synchronized (SAVED_GAMES) {
            SavedGame game = SAVED_GAMES.get(key);
            if (game == null) {
                game = new SavedGame();
                SAVED_GAMES.put(key, game);
            }
            Snapshot current = new Snapshot(key, game.version, game.bytes, game.playedTime);
            if (game.conflicting != null) {
                return Tasks.forResult(new DataOrConflict<>(null, new SnapshotConflict(key, current, game.conflicting)));
            }
            return Tasks.forResult(new DataOrConflict<>(current, null));
        }
    }

    public Task<SnapshotMetadata> commitAndClose(Snapshot snapshot, SnapshotMetadataChange change) {
        if (snapshot.closed) {
            return Tasks.forException(new IllegalStateException("Snapshot already closed"));
        }
        Long playedTime = change.getPlayedTimeMillis();
        Snapshot committed = new Snapshot(snapshot.key, snapshot.openedVersion, snapshot.getSnapshotContents().readFully(),
                playedTime != null ? playedTime : snapshot.getMetadata().getPlayedTime());
        synchronized (SAVED_GAMES) {
            SavedGame game = SAVED_GAMES.get(snapshot.key);
            if (committed.openedVersion == game.version) {
                store(game, committed);
            } else {
                game.conflicting = committed;
            }
        }
        return Tasks.forResult(committed.getMetadata());
    }

    public Task<Void> discardAndClose(Snapshot snapshot) {
        return Tasks.forResult(null);
    }

    /**
     * The chosen snapshot becomes the current version and is closed; the result holds the current
     * version opened anew, to be committed like any opened snapshot.
     */
    public Task<DataOrConflict<Snapshot>> resolveConflict(String conflictId, Snapshot snapshot) {
        synchronized (SAVED_GAMES) {
            SavedGame game = SAVED_GAMES.get(conflictId);
            game.conflicting = null;
            store(game, snapshot);
            snapshot.closed = true;
            return Tasks.forResult(new DataOrConflict<>(new Snapshot(conflictId, game.version, game.bytes, game.playedTime), null));
        }
    }

    public Task<Intent> getSelectSnapshotIntent(String title, boolean allowAddButton, boolean allowDelete, int maxSnapshots) {
        return Tasks.forResult(new Intent(ACTION_SELECT_SNAPSHOT));
    }

    private static void store(SavedGame game, Snapshot snapshot) {
        game.bytes = snapshot.getSnapshotContents().readFully();
        game.playedTime = snapshot.getMetadata().getPlayedTime();
        game.version++;
    }

    public static class DataOrConflict<T> {

        private final T data;
        private final SnapshotConflict conflict;

        DataOrConflict(T data, SnapshotConflict conflict) {
            this.data = data;
            this.conflict = conflict;
        }

        public boolean isConflict() {
            return conflict != null;
        }

        public T getData() {
            return data;
        }

        public SnapshotConflict getConflict() {
            return conflict;
        }
    }

    public static class SnapshotConflict {

        private final String conflictId;
        private final Snapshot snapshot;
        private final Snapshot conflictingSnapshot;

        SnapshotConflict(String conflictId, Snapshot snapshot, Snapshot conflictingSnapshot) {
            this.conflictId = conflictId;
            this.snapshot = snapshot;
            this.conflictingSnapshot = conflictingSnapshot;
        }

        public String getConflictId() {
            return conflictId;
        }

        /** The current version, as open would have given it. */
        public Snapshot getSnapshot() {
            return snapshot;
        }

        /** The commit made from an older version. */
        public Snapshot getConflictingSnapshot() {
            return conflictingSnapshot;
        }
    }
}

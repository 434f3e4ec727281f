package com.google.android.gms.games.snapshot;

/**
 * Stand-in for Google Play services (not the real library): one opened saved game.
 */
public class Snapshot {

    /**
     * Stand-in only: where SnapshotsClient keeps the saved game, the version it was opened from, and
     * whether a resolve has closed it.
     */
    public final String key;
    public final int openedVersion;
    public boolean closed;

    private final SnapshotMetadata metadata;
    private final SnapshotContents contents;

    public Snapshot(String key, int openedVersion, byte[] bytes, long playedTime) {
        this.key = key;
        this.openedVersion = openedVersion;
        metadata = new SnapshotMetadata(playedTime);
        contents = new SnapshotContents(bytes);
    }

    public SnapshotMetadata getMetadata() {
        return metadata;
    }

    public SnapshotContents getSnapshotContents() {
        return contents;
    }
}

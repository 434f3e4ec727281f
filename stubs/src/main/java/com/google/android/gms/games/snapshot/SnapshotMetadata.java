package com.google.android.gms.games.snapshot;

/**
 * Stand-in for Google Play services (not the real library): what is known of a saved game beside
 * its bytes.
 */
public class SnapshotMetadata {

    private final long playedTime;

    SnapshotMetadata(long playedTime) {
        this.playedTime = playedTime;
    }

    /** Milliseconds played, as last committed. */
    public long getPlayedTime() {
        return playedTime;
    }
}

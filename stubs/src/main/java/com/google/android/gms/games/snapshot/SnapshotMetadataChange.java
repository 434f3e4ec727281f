package com.google.android.gms.games.snapshot;

/**
 * Stand-in for Google Play services (not the real library): the metadata a commit sets.
 */
public class SnapshotMetadataChange {

    private final Long playedTimeMillis;

    private SnapshotMetadataChange(Long playedTimeMillis) {
        this.playedTimeMillis = playedTimeMillis;
    }

    /** Null when the commit keeps the played time. */
    public Long getPlayedTimeMillis() {
        return playedTimeMillis;
    }

    public static final class Builder {

        private Long playedTimeMillis;

        public Builder setPlayedTimeMillis(long playedTimeMillis) {
            this.playedTimeMillis = playedTimeMillis;
            return this;
        }

        public SnapshotMetadataChange build() {
            return new SnapshotMetadataChange(playedTimeMillis);
        }
    }
}

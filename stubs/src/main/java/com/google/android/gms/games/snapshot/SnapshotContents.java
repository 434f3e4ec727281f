package com.google.android.gms.games.snapshot;

/**
 * Stand-in for Google Play services (not the real library): the bytes of an opened saved game.
 */
public class SnapshotContents {

    private byte[] bytes;

    SnapshotContents(byte[] bytes) {
        this.bytes = bytes;
    }

    public byte[] readFully() {
        return bytes.clone();
    }

    public boolean writeBytes(byte[] content) {
        bytes = content.clone();
        return true;
    }
}

package com.priterex.android.essentialkit.common;

/**
 * Raw bytes handed between the game and the features.
 */
public class BytesWrapper {

    private final byte[] bytes;

    public BytesWrapper(byte[] bytes) {
        this.bytes = bytes;
    }

    public byte[] getBytes() {
        return bytes;
    }
}

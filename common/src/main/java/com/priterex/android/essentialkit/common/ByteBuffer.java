package com.priterex.android.essentialkit.common;

/**
 * The same thing as BytesWrapper, under the name some parts use.
 */
public class ByteBuffer extends BytesWrapper {

    public ByteBuffer(byte[] bytes) {
        super(bytes);
    }
}

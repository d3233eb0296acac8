/* In-memory stand-in for the search server's client class, for running this project without the server. */
package com.zhongsou.common;

import java.io.ByteArrayOutputStream;

/** A growable byte array, written in the byte order of {@link VConvert}. */
public class ByteBuffer extends ByteArrayOutputStream {
    public ByteBuffer(int size) {
        super(size);
    }

    public void append(byte[] b, int off, int len) {
        write(b, off, len);
    }

    public void append(byte[] b) {
        write(b, 0, b.length);
    }

    public void append(byte b) {
        write(b);
    }

    public void append(int v) {
        append(VConvert.int2Bytes(v));
    }

    public void append(long v) {
        append(VConvert.long2Bytes(v));
    }

    /** Overwrites the 4 bytes at pos with v. */
    public void update(int v, int pos) {
        System.arraycopy(VConvert.int2Bytes(v), 0, buf, pos, 4);
    }

    public byte[] array() {
        return toByteArray();
    }
}

/* In-memory stand-in for the search server's client class, for running this project without the server. */
package com.zhongsou.common;

/** Big-endian conversions between numbers, bytes and decimal strings. */
public class VConvert {
    public static byte[] long2Bytes(long v) {
        return java.nio.ByteBuffer.allocate(8).putLong(v).array();
    }

    public static byte[] int2Bytes(int v) {
        return java.nio.ByteBuffer.allocate(4).putInt(v).array();
    }

    public static long bytes2Long(byte[] b) {
        return bytes2Long(b, 0);
    }

    public static long bytes2Long(byte[] b, int off) {
        return java.nio.ByteBuffer.wrap(b, off, 8).getLong();
    }

    /** Reads the first 4 bytes, however long the array is. */
    public static int bytes2Int(byte[] b) {
        return bytes2Int(b, 0);
    }

    public static int bytes2Int(byte[] b, int off) {
        return java.nio.ByteBuffer.wrap(b, off, 4).getInt();
    }

    public static int str2Int(String s) {
        return Integer.parseInt(s.trim());
    }

    public static long str2Long(String s) {
        return Long.parseLong(s.trim());
    }
}

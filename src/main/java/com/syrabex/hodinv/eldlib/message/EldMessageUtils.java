/*
 * Byte helpers for message payloads: byte pairs to words, hex text, and little-endian reads and
 * writes.
 */
package com.syrabex.hodinv.eldlib.message;

public class EldMessageUtils {

    public static int bytesToWord(byte hi, byte lo) {
        // Big-endian: hi 0x12 and lo 0x34 give 0x1234, which is 4660.
        return (hi & 0xFF) << 8 | (lo & 0xFF);
    }

    public static String bytesToHex(byte[] data) {
        StringBuilder sb = new StringBuilder();
        for (byte b : data) {
            sb.append(String.format("%02X", b));
        }
        return sb.toString();
    }

    /** Little-endian unsigned value of length bytes at offset. */
    public static long readLE(byte[] data, int offset, int length) {
        long v = 0;
        // Starts at the last byte so it ends up most significant: 10 27 00 00 gives 0x2710, which
        // is 10000.
        for (int i = length - 1; i >= 0; i--) {
            v = v << 8 | (data[offset + i] & 0xFF);
        }
        return v;
    }

    public static void writeLE(byte[] data, int offset, int length, long value) {
        for (int i = 0; i < length; i++) {
            // Low byte first; bits beyond length bytes are dropped.
            data[offset + i] = (byte) (value >> (8 * i));
        }
    }
}

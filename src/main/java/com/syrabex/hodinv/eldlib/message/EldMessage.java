/*
 * Frames messages for the ELD link and parses them back. An EldMessage holds an id and a payload,
 * and toFrame serialises it. Reader.feed accepts raw bytes split anywhere, keeps an incomplete
 * frame between calls and returns each checked frame it completes.
 */
package com.syrabex.hodinv.eldlib.message;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * One frame of the ELD link: 0xAA, message id, payload length (0-255), payload, and the XOR of
 * id, length and payload.
 */
public class EldMessage {
    public static final byte STATUS = 0x10;
    public static final byte RECEIPT_J1939 = 0x11;
    public static final byte RECEIPT_OBD2 = 0x12;
    public static final byte RECEIPT_J1587 = 0x13;
    public static final byte LOCATION = 0x14;
    public static final byte DIGITAL_ODOMETER = 0x15;
    public static final byte RECORD_COUNT = 0x16;
    public static final byte RECORD = 0x17;
    public static final byte RECORDS_END = 0x18;
    public static final byte HMAC_SEED = 0x19;
    public static final byte HASH_RECEIPT = 0x1A;
    public static final byte ACK = 0x7F;

    public static final byte LOGIN = 0x01;
    public static final byte LOGOUT = 0x02;
    public static final byte SET_FILTER_J1939 = 0x20;
    public static final byte REQUEST_J1939 = 0x21;
    public static final byte SEND_TX_OBD2 = 0x22;
    public static final byte OBD2_VIN_REQUEST = 0x23;
    public static final byte REQUEST_J1587 = 0x24;
    public static final byte SET_FILTER_J1587 = 0x25;
    public static final byte SET_DIGITAL_ODOMETER = 0x26;
    public static final byte RECORD_COUNT_REQUEST = 0x27;
    public static final byte BATCH_REQUEST = 0x28;
    public static final byte RECORD_DISCARD = 0x29;

    private static final int START = 0xAA;

    private final byte mId;
    private final byte[] mPayload;

    public EldMessage(byte id, byte[] payload) {
        mId = id;
        // The array is kept as given, not copied, and getPayload returns that same array, so
        // callers share it.
        mPayload = payload;
    }

    public byte getId() {
        return mId;
    }

    public byte[] getPayload() {
        return mPayload;
    }

    public byte[] toFrame() {
        // Adds 4 bytes for the start byte, id, length and check. The payload must be 255 bytes or
        // fewer for the length byte to hold its size.
        byte[] frame = new byte[mPayload.length + 4];
        frame[0] = (byte) START;
        frame[1] = mId;
        frame[2] = (byte) mPayload.length;
        // Example: id 0x01 with an empty payload gives AA 01 00 01, since 0x01 ^ 0 is 0x01.
        byte check = (byte) (mId ^ mPayload.length);
        for (int i = 0; i < mPayload.length; i++) {
            frame[3 + i] = mPayload[i];
            check ^= mPayload[i];
        }
        frame[frame.length - 1] = check;
        return frame;
    }

    /** Splits a byte stream into messages; bytes before a start byte and bad frames are dropped. */
    public static class Reader {
        /**
         * Bytes kept from earlier calls that did not yet form a whole frame.
         */
        private final ByteArrayOutputStream mBuffer = new ByteArrayOutputStream();

        public synchronized List<EldMessage> feed(byte[] data, int length) {
            mBuffer.write(data, 0, length);
            byte[] b = mBuffer.toByteArray();
            List<EldMessage> messages = new ArrayList<>();
            int i = 0;
            while (i < b.length) {
                if ((b[i] & 0xFF) != START) {
                    i++;
                    continue;
                }
                // Waits for more data when the length byte or the rest of the frame has not
                // arrived. The first test keeps b[i + 2] from being read past the end.
                if (b.length - i < 3 || b.length - i < (b[i + 2] & 0xFF) + 4) {
                    break;
                }
                int len = b[i + 2] & 0xFF;
                byte check = 0;
                // XOR over id, length and payload, matching toFrame.
                for (int j = i + 1; j < i + 3 + len; j++) {
                    check ^= b[j];
                }
                if (check == b[i + 3 + len]) {
                    byte[] payload = new byte[len];
                    System.arraycopy(b, i + 3, payload, 0, len);
                    messages.add(new EldMessage(b[i + 1], payload));
                    i += len + 4;
                } else {
                    // On a bad checksum only this start byte is dropped, so a start byte inside
                    // the broken frame can still begin a good one.
                    i++;
                }
            }
            // Keeps the bytes from i on. This is empty when every byte was used; otherwise it
            // begins at the start byte of a frame still incomplete.
            mBuffer.reset();
            mBuffer.write(b, i, b.length - i);
            return messages;
        }
    }
}

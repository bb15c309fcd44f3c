/*
 * Reads J1939 frames that the device forwards. The static getters pull the PGN, source and data
 * from a payload, so other code can test a message with isPgn without building a handler.
 * handleMessage passes every header field and the data to the callback. Every match requires at
 * least the 7 header bytes.
 */
package com.syrabex.hodinv.eldlib.handler;

import com.syrabex.hodinv.eldlib.message.EldMessage;
import com.syrabex.hodinv.eldlib.message.EldMessageUtils;

import java.util.Arrays;

/**
 * A J1939 frame the device forwards: priority, PGN (3 bytes little-endian), destination,
 * source, data length, data.
 */
public class EldHandlerReceiptTxJ1939 implements EldHandler {

    public interface Callback {
        void onReceiptTxJ1939(byte prior, long pgn, byte da, byte sa, byte length, byte[] data);
    }

    private final Callback mCallback;

    public EldHandlerReceiptTxJ1939(Callback callback) {
        mCallback = callback;
    }

    public static long getPgn(EldMessage message) {
        // Bytes 1 to 3 in little-endian order: EC FE 00 gives 65260.
        return EldMessageUtils.readLE(message.getPayload(), 1, 3);
    }

    /** True for a forwarded frame of the given PGN. */
    public static boolean isPgn(EldMessage message, long pgn) {
        // The length check comes before getPgn, so a short payload is rejected rather than
        // indexed.
        return message.getId() == EldMessage.RECEIPT_J1939 && message.getPayload().length >= 7 && getPgn(message) == pgn;
    }

    public static byte getSource(EldMessage message) {
        // Index 5 is the source address, after priority, three PGN bytes and destination.
        return message.getPayload()[5];
    }

    public static byte[] getData(EldMessage message) {
        byte[] p = message.getPayload();
        // The length byte is read unsigned; if it claims more bytes than the payload holds,
        // copyOfRange pads the result with zeros.
        return Arrays.copyOfRange(p, 7, 7 + (p[6] & 0xFF));
    }

    @Override
    public void handleMessage(EldMessage message) {
        byte[] p = message.getPayload();
        // p[4] is the destination and p[6] the declared data length, passed raw as a signed byte.
        mCallback.onReceiptTxJ1939(p[0], getPgn(message), p[4], p[5], p[6], getData(message));
    }

    @Override
    public boolean isMessageForHandler(EldMessage message) {
        // Seven bytes cover the header, so the getters can index up to p[6]; an empty data part is
        // allowed.
        return message.getId() == EldMessage.RECEIPT_J1939 && message.getPayload().length >= 7;
    }
}

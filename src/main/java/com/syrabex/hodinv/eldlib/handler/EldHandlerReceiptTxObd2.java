/*
 * Matches RECEIPT_OBD2 messages that carry at least one reply byte. It hands their five header
 * bytes and the rest of the payload to the callback.
 */
package com.syrabex.hodinv.eldlib.handler;

import com.syrabex.hodinv.eldlib.message.EldMessage;

import java.util.Arrays;

/** An OBD2 reply: priority, request length, DA, SA, reply length, reply (PID first). */
public class EldHandlerReceiptTxObd2 implements EldHandler {

    public interface Callback {
        void onReceiptTxObd2(byte priority, byte lengthTx, byte da, byte sa, byte lengthRx, byte[] data);
    }

    private final Callback mCallback;

    public EldHandlerReceiptTxObd2(Callback callback) {
        mCallback = callback;
    }

    @Override
    public void handleMessage(EldMessage message) {
        byte[] p = message.getPayload();
        // The data is everything after index 5; it is not cut to the reply length in p[4].
        mCallback.onReceiptTxObd2(p[0], p[1], p[2], p[3], p[4], Arrays.copyOfRange(p, 5, p.length));
    }

    @Override
    public boolean isMessageForHandler(EldMessage message) {
        // Requiring more than 5 bytes ensures the header is complete and the data holds at least
        // one byte.
        return message.getId() == EldMessage.RECEIPT_OBD2 && message.getPayload().length > 5;
    }
}

/*
 * Matches HASH_RECEIPT messages that have at least one byte, and passes the callback whether that
 * first byte is 1.
 */
package com.syrabex.hodinv.eldlib.handler;

import com.syrabex.hodinv.eldlib.message.EldMessage;

/** The device's verdict on the hash: 1 unlocked, 0 refused. */
public class EldHandlerHashReceipt implements EldHandler {

    public interface Callback {
        void isHMACEnabled(boolean result);
    }

    private final Callback mCallback;

    public EldHandlerHashReceipt(Callback callback) {
        mCallback = callback;
    }

    @Override
    public void handleMessage(EldMessage message) {
        // Any value other than 1 counts as refused, not only 0.
        mCallback.isHMACEnabled(message.getPayload()[0] == 1);
    }

    @Override
    public boolean isMessageForHandler(EldMessage message) {
        // The length check lets handleMessage read index 0 without a bounds error.
        return message.getId() == EldMessage.HASH_RECEIPT && message.getPayload().length > 0;
    }
}

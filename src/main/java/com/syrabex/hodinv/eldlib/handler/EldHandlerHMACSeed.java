/*
 * Matches HMAC_SEED messages long enough to hold the request id and a full seed. It passes their
 * payload to the callback unchanged.
 */
package com.syrabex.hodinv.eldlib.handler;

import com.syrabex.hodinv.eldlib.message.EldMessage;

/** The device's challenge: the request id, then 32 seed bytes. */
public class EldHandlerHMACSeed implements EldHandler {

    public interface Callback {
        void onReceivedHMACSeed(byte[] data);
    }

    private final Callback mCallback;

    public EldHandlerHMACSeed(Callback callback) {
        mCallback = callback;
    }

    @Override
    public void handleMessage(EldMessage message) {
        // The whole payload goes out, request id included, so the seed starts at index 1.
        mCallback.onReceivedHMACSeed(message.getPayload());
    }

    @Override
    public boolean isMessageForHandler(EldMessage message) {
        // 33 is one id byte plus the 32 seed bytes; shorter messages are left to other handlers.
        return message.getId() == EldMessage.HMAC_SEED && message.getPayload().length >= 33;
    }
}

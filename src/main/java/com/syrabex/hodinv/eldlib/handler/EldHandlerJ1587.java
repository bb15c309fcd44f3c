/*
 * Base for the handlers of forwarded J1587 parameters. isMessageForHandler accepts a RECEIPT_J1587
 * message only when its PID byte equals this handler's PID. handleMessage then passes the MID and
 * the whole payload to onParameter. Subclasses read the data through value.
 */
package com.syrabex.hodinv.eldlib.handler;

import com.syrabex.hodinv.eldlib.message.EldMessage;
import com.syrabex.hodinv.eldlib.message.EldMessageUtils;

/** A J1587 parameter the device forwards: MID, PID, data. */
public abstract class EldHandlerJ1587 implements EldHandler {
    private final int mPid;

    protected EldHandlerJ1587(int pid) {
        mPid = pid;
    }

    protected abstract void onParameter(byte mid, byte[] payload);

    /** The little-endian value of the data's first length bytes. */
    protected static long value(byte[] payload, int length) {
        // Offset 2 skips the MID and PID bytes.
        return EldMessageUtils.readLE(payload, 2, length);
    }

    @Override
    public void handleMessage(EldMessage message) {
        // The whole payload is passed, so subclasses index data from 2, as value does.
        onParameter(message.getPayload()[0], message.getPayload());
    }

    @Override
    public boolean isMessageForHandler(EldMessage message) {
        // Masking with 0xFF compares the PID unsigned: the byte 0xF5 is -11 as a Java byte but 245
        // after the mask.
        return message.getId() == EldMessage.RECEIPT_J1587 && message.getPayload().length > 2
                && (message.getPayload()[1] & 0xFF) == mPid;
    }
}

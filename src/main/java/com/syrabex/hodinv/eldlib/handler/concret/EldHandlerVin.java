/*
 * Extracts the VIN from J1587 parameter 237 and reports it together with the sender's MID.
 */
package com.syrabex.hodinv.eldlib.handler.concret;

import com.syrabex.hodinv.eldlib.handler.EldHandlerJ1587;

import java.util.Arrays;

/** J1587 PID 237: character count, then the VIN. */
public class EldHandlerVin extends EldHandlerJ1587 {

    public interface Callback {
        void onVIN(byte[] vin, byte source);
    }

    private final Callback mCallback;

    public EldHandlerVin(Callback callback) {
        super(237);
        mCallback = callback;
    }

    @Override
    protected void onParameter(byte mid, byte[] payload) {
        // Byte 2 is the character count and the VIN starts at byte 3. The end is clamped to the
        // payload, so a count of 17 in a 12-byte payload yields 9 bytes.
        mCallback.onVIN(Arrays.copyOfRange(payload, 3, Math.min(payload.length, 3 + (payload[2] & 0xFF))), mid);
    }
}

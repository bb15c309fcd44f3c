/*
 * Turns forwarded J1587 PID 245 parameters into miles for a callback, together with the sending
 * MID.
 */
package com.syrabex.hodinv.eldlib.handler;

/** PID 245, total vehicle distance, 0.1 mi per bit. */
public class EldHandlerDistanceJ1587 extends EldHandlerJ1587 {

    public interface Callback {
        void onDistance(double miles, byte source);
    }

    private final Callback mCallback;

    public EldHandlerDistanceJ1587(Callback callback) {
        super(245);
        mCallback = callback;
    }

    @Override
    protected void onParameter(byte mid, byte[] payload) {
        // Four data bytes follow the MID and PID; a raw 1000 gives 100.0 miles.
        mCallback.onDistance(value(payload, 4) * 0.1, mid);
    }
}

/*
 * Turns J1587 PID 84 into km/h for a callback; the MID is not passed on.
 */
package com.syrabex.hodinv.eldlib.handler;

/** PID 84, road speed, 0.5 mph per bit, reported in km/h. */
public class EldHandlerVelocityJ1587 extends EldHandlerJ1587 {

    public interface Callback {
        void onVelocity(double velocity);
    }

    private final Callback mCallback;

    public EldHandlerVelocityJ1587(Callback callback) {
        super(84);
        mCallback = callback;
    }

    @Override
    protected void onParameter(byte mid, byte[] payload) {
        // One data byte: raw 120 is 60 mph, times 1.609344, which is 96.56064 km/h.
        mCallback.onVelocity(value(payload, 1) * 0.5 * 1.609344);
    }
}

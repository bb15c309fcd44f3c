/*
 * Reports J1587 engine hours by handing parameter 247 to the base class. onParameter scales the
 * 4-byte value it reads by 0.05 hours, so a raw 20 gives 1.0.
 */
package com.syrabex.hodinv.eldlib.handler.concret;

import com.syrabex.hodinv.eldlib.handler.EldHandlerJ1587;

/** J1587 PID 247, total engine hours, 0.05 h per bit. */
public class EldHandlerEngineHoursJ1587 extends EldHandlerJ1587 {

    public interface Callback {
        void onEngineHours(double e);
    }

    private final Callback mCallback;

    public EldHandlerEngineHoursJ1587(Callback callback) {
        super(247);
        mCallback = callback;
    }

    @Override
    protected void onParameter(byte mid, byte[] payload) {
        mCallback.onEngineHours(value(payload, 4) * 0.05);
    }
}

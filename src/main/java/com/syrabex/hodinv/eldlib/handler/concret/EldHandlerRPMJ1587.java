package com.syrabex.hodinv.eldlib.handler.concret;

import com.syrabex.hodinv.eldlib.handler.EldHandlerJ1587;

/** J1587 PID 190, engine speed (0.25 rpm per bit): the engine runs when it is not zero. */
public class EldHandlerRPMJ1587 extends EldHandlerJ1587 {

    public interface Callback {
        void onEngine(boolean onOff);
    }

    private final Callback mCallback;

    public EldHandlerRPMJ1587(Callback callback) {
        super(190);
        mCallback = callback;
    }

    @Override
    protected void onParameter(byte mid, byte[] payload) {
        mCallback.onEngine(value(payload, 2) != 0);
    }
}

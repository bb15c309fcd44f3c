/*
 * Turns J1939 engine-hours messages into hours for the callback, taking the first four data bytes
 * as an unsigned little-endian count.
 */
package com.syrabex.hodinv.eldlib.handler.concret;

import com.syrabex.hodinv.eldlib.handler.EldHandler;
import com.syrabex.hodinv.eldlib.handler.EldHandlerReceiptTxJ1939;
import com.syrabex.hodinv.eldlib.message.EldMessage;
import com.syrabex.hodinv.eldlib.message.EldMessageUtils;

/** PGN 65253: total engine hours in bytes 1-4, 0.05 h per bit. */
public class EldHandlerEngineHours implements EldHandler {

    public interface Callback {
        void onEngineHours(double e);
    }

    private final Callback mCallback;

    public EldHandlerEngineHours(Callback callback) {
        mCallback = callback;
    }

    @Override
    public void handleMessage(EldMessage message) {
        // A raw count of 2000 (bytes D0 07 00 00) times 0.05 reports 100.0 hours.
        mCallback.onEngineHours(EldMessageUtils.readLE(EldHandlerReceiptTxJ1939.getData(message), 0, 4) * 0.05);
    }

    @Override
    public boolean isMessageForHandler(EldMessage message) {
        return EldHandlerReceiptTxJ1939.isPgn(message, 65253L);
    }
}

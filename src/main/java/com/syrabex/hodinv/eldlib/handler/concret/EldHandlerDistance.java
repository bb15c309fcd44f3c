/*
 * Decodes the two J1939 distance messages into total and trip counts. isMessageForHandler accepts
 * either PGN only when at least 8 data bytes are present. handleMessage reads both 4-byte
 * little-endian fields, swaps their roles by PGN and passes them, unscaled, to one of the two
 * callback methods with the sender's source address.
 */
package com.syrabex.hodinv.eldlib.handler.concret;

import com.syrabex.hodinv.eldlib.handler.EldHandler;
import com.syrabex.hodinv.eldlib.handler.EldHandlerReceiptTxJ1939;
import com.syrabex.hodinv.eldlib.message.EldMessage;
import com.syrabex.hodinv.eldlib.message.EldMessageUtils;

/**
 * Raw distance counts: PGN 65248 (trip in bytes 1-4, total in 5-8) and the high-resolution
 * PGN 65217 (total in bytes 1-4, trip in 5-8).
 */
public class EldHandlerDistance implements EldHandler {

    public interface Callback {
        void onDistance(long total, long trip, byte source);

        void onDistanceHigh(long total, long trip, byte source);
    }

    private final Callback mCallback;

    public EldHandlerDistance(Callback callback) {
        mCallback = callback;
    }

    @Override
    public void handleMessage(EldMessage message) {
        byte[] d = EldHandlerReceiptTxJ1939.getData(message);
        long first = EldMessageUtils.readLE(d, 0, 4);
        long second = EldMessageUtils.readLE(d, 4, 4);
        // For 65248 the second field is the total, so it goes first: data 10 00 00 00 20 00 00 00
        // gives total 32 and trip 16. Any other accepted message is 65217, whose order already
        // matches.
        if (EldHandlerReceiptTxJ1939.isPgn(message, 65248L)) {
            mCallback.onDistance(second, first, EldHandlerReceiptTxJ1939.getSource(message));
        } else {
            mCallback.onDistanceHigh(first, second, EldHandlerReceiptTxJ1939.getSource(message));
        }
    }

    @Override
    public boolean isMessageForHandler(EldMessage message) {
        return (EldHandlerReceiptTxJ1939.isPgn(message, 65248L) || EldHandlerReceiptTxJ1939.isPgn(message, 65217L))
                && EldHandlerReceiptTxJ1939.getData(message).length >= 8;
    }
}

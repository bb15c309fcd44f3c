/*
 * Reports the VIN carried in J1939 PGN 65260 along with the sender's source address. Unlike the
 * J1587 handler, this callback takes the source first.
 */
package com.syrabex.hodinv.eldlib.handler.concret;

import com.syrabex.hodinv.eldlib.handler.EldHandler;
import com.syrabex.hodinv.eldlib.handler.EldHandlerReceiptTxJ1939;
import com.syrabex.hodinv.eldlib.message.EldMessage;

import java.util.Arrays;

/** PGN 65260: the VIN, ended by '*'. */
public class EldHandlerVin1939 implements EldHandler {

    public interface Callback {
        void onVIN(byte source, byte[] vin);
    }

    private final Callback mCallback;

    public EldHandlerVin1939(Callback callback) {
        mCallback = callback;
    }

    @Override
    public void handleMessage(EldMessage message) {
        byte[] d = EldHandlerReceiptTxJ1939.getData(message);
        // Keeps the bytes before the first '*': "1ABC*" gives 4 bytes. Data with no '*' is passed
        // whole, and a leading '*' gives an empty array.
        int end = 0;
        while (end < d.length && d[end] != '*') {
            end++;
        }
        mCallback.onVIN(EldHandlerReceiptTxJ1939.getSource(message), Arrays.copyOf(d, end));
    }

    @Override
    public boolean isMessageForHandler(EldMessage message) {
        return EldHandlerReceiptTxJ1939.isPgn(message, 65260L);
    }
}

/*
 * Builds the frame for an OBD2 request sent on the bus. The static payload lays the arguments out
 * in wire order, which differs from the constructor's parameter order. Priority and PF are placed
 * ahead of DA and SA.
 */
package com.syrabex.hodinv.eldlib.command;

import com.syrabex.hodinv.eldlib.FutureCallback;
import com.syrabex.hodinv.eldlib.message.EldMessage;

/** Transmits an OBD2 request on the bus: port, priority, PF, DA, SA, length, request bytes. */
public class EldCommandSendTxObd2 extends EldCommand {
    public EldCommandSendTxObd2(byte port, byte da, byte sa, byte priority, byte pf, byte[] data,
                                FutureCallback<Boolean> callback) {
        super(EldMessage.SEND_TX_OBD2, payload(port, da, sa, priority, pf, data), callback);
    }

    private static byte[] payload(byte port, byte da, byte sa, byte priority, byte pf, byte[] data) {
        // Six header bytes plus the request; data {0x01, 0x0D} gives 8 bytes with p[5] = 2.
        byte[] p = new byte[6 + data.length];
        p[0] = port;
        p[1] = priority;
        p[2] = pf;
        p[3] = da;
        p[4] = sa;
        // The length fits one byte, so data is expected to be at most 255 bytes.
        p[5] = (byte) data.length;
        System.arraycopy(data, 0, p, 6, data.length);
        return p;
    }
}

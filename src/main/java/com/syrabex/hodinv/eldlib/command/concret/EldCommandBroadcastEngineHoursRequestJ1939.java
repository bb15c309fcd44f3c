/*
 * Builds a REQUEST_J1939 frame from the shared four-byte port-and-PGN layout plus one destination
 * byte.
 */
package com.syrabex.hodinv.eldlib.command.concret;

import com.syrabex.hodinv.eldlib.FutureCallback;
import com.syrabex.hodinv.eldlib.command.EldCommand;
import com.syrabex.hodinv.eldlib.message.EldMessage;

/** Requests PGN 65253 (engine hours), to all nodes when broadcast, else to the engine (0x00). */
public class EldCommandBroadcastEngineHoursRequestJ1939 extends EldCommand {
    public EldCommandBroadcastEngineHoursRequestJ1939(byte port, FutureCallback<Boolean> callback, boolean broadcast) {
        super(EldMessage.REQUEST_J1939, payload(port, broadcast), callback);
    }

    private static byte[] payload(byte port, boolean broadcast) {
        byte[] p = new byte[5];
        System.arraycopy(pgnPayload(port, 65253L), 0, p, 0, 4);
        // For port 1 the payload is {1, 0xE5, 0xFE, 0x00, 0xFF} when broadcast, since 65253 is
        // 0xFEE5; the last byte is 0x00 otherwise.
        p[4] = broadcast ? (byte) 0xFF : 0x00;
        return p;
    }
}

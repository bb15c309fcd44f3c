/*
 * Sends REQUEST_J1939 with only the four-byte port-and-PGN payload. For port 1 that is {1, 0xEC,
 * 0xFE, 0x00}, since 65260 is 0xFEEC. It has no destination byte.
 */
package com.syrabex.hodinv.eldlib.command.concret;

import com.syrabex.hodinv.eldlib.FutureCallback;
import com.syrabex.hodinv.eldlib.command.EldCommand;
import com.syrabex.hodinv.eldlib.message.EldMessage;

/** Requests PGN 65260 (VIN) from all nodes of a port. */
public class EldCommandBroadcastVINRequestJ1939 extends EldCommand {
    public EldCommandBroadcastVINRequestJ1939(byte port, FutureCallback<Boolean> callback) {
        super(EldMessage.REQUEST_J1939, pgnPayload(port, 65260L), callback);
    }
}

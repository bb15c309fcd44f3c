package com.syrabex.hodinv.eldlib.command;

import com.syrabex.hodinv.eldlib.FutureCallback;
import com.syrabex.hodinv.eldlib.message.EldMessage;

/** Asks the device to forward every frame of a PGN it sees on a J1939 port. */
public class EldCommandSetFilterJ1939 extends EldCommand {
    public EldCommandSetFilterJ1939(byte port, long pgn, FutureCallback<Boolean> callback) {
        super(EldMessage.SET_FILTER_J1939, pgnPayload(port, pgn), callback);
    }
}

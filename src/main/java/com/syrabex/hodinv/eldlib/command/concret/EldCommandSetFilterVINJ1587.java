/*
 * Sends SET_FILTER_J1587 with the single PID byte 237, written as 0xED.
 */
package com.syrabex.hodinv.eldlib.command.concret;

import com.syrabex.hodinv.eldlib.FutureCallback;
import com.syrabex.hodinv.eldlib.command.EldCommand;
import com.syrabex.hodinv.eldlib.message.EldMessage;

/** Forwards J1587 PID 237 (VIN). */
public class EldCommandSetFilterVINJ1587 extends EldCommand {
    public EldCommandSetFilterVINJ1587(FutureCallback<Boolean> callback) {
        super(EldMessage.SET_FILTER_J1587, new byte[]{(byte) 237}, callback);
    }
}

/*
 * Base for the J1587 request commands, which differ only in the PID they pass.
 */
package com.syrabex.hodinv.eldlib.command.J1587;

import com.syrabex.hodinv.eldlib.FutureCallback;
import com.syrabex.hodinv.eldlib.command.EldCommand;
import com.syrabex.hodinv.eldlib.message.EldMessage;

/** Requests one J1587 PID from all MIDs. */
public class EldCommandRequestJ1587 extends EldCommand {
    public EldCommandRequestJ1587(int pid, FutureCallback<Boolean> callback) {
        // The PID is cast to one byte, so 245 goes out as 0xF5.
        super(EldMessage.REQUEST_J1587, new byte[]{(byte) pid}, callback);
    }
}

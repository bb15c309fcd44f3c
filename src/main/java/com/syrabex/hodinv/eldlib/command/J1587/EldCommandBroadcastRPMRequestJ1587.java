/*
 * Requests J1587 PID 190 through the generic request, which sends the PID as one byte.
 */
package com.syrabex.hodinv.eldlib.command.J1587;

import com.syrabex.hodinv.eldlib.FutureCallback;

public class EldCommandBroadcastRPMRequestJ1587 extends EldCommandRequestJ1587 {
    public EldCommandBroadcastRPMRequestJ1587(FutureCallback<Boolean> callback) {
        super(190, callback);
    }
}

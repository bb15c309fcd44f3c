/*
 * Requests J1587 PID 245 through the generic request, which sends the PID as one byte.
 */
package com.syrabex.hodinv.eldlib.command.J1587;

import com.syrabex.hodinv.eldlib.FutureCallback;

public class EldCommandBroadcastDistanceRequestJ1587 extends EldCommandRequestJ1587 {
    public EldCommandBroadcastDistanceRequestJ1587(FutureCallback<Boolean> callback) {
        super(245, callback);
    }
}

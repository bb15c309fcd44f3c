/*
 * Requests J1587 PID 84 through the generic request, which sends the PID as one byte.
 */
package com.syrabex.hodinv.eldlib.command.J1587;

import com.syrabex.hodinv.eldlib.FutureCallback;

public class EldCommandBroadcastSpeedRequestJ1587 extends EldCommandRequestJ1587 {
    public EldCommandBroadcastSpeedRequestJ1587(FutureCallback<Boolean> callback) {
        super(84, callback);
    }
}

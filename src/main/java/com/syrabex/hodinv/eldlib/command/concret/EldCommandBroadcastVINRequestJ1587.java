/*
 * Requests J1587 PID 237 through the generic request, which sends it as the byte 0xED.
 */
package com.syrabex.hodinv.eldlib.command.concret;

import com.syrabex.hodinv.eldlib.FutureCallback;
import com.syrabex.hodinv.eldlib.command.J1587.EldCommandRequestJ1587;

public class EldCommandBroadcastVINRequestJ1587 extends EldCommandRequestJ1587 {
    public EldCommandBroadcastVINRequestJ1587(FutureCallback<Boolean> callback) {
        super(237, callback);
    }
}

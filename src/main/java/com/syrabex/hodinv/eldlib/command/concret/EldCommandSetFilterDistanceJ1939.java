/*
 * J1939 filter command for PGN 65248, 0xFEE0; for port 1 its payload is {1, 0xE0, 0xFE, 0x00}.
 */
package com.syrabex.hodinv.eldlib.command.concret;

import com.syrabex.hodinv.eldlib.FutureCallback;
import com.syrabex.hodinv.eldlib.command.EldCommandSetFilterJ1939;

/** Vehicle distance, PGN 65248. */
public class EldCommandSetFilterDistanceJ1939 extends EldCommandSetFilterJ1939 {
    public EldCommandSetFilterDistanceJ1939(byte port, FutureCallback<Boolean> callback) {
        super(port, 65248L, callback);
    }
}

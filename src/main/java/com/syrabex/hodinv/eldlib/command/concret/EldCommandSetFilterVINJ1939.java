/*
 * J1939 filter command for PGN 65260, 0xFEEC; for port 1 its payload is {1, 0xEC, 0xFE, 0x00}.
 */
package com.syrabex.hodinv.eldlib.command.concret;

import com.syrabex.hodinv.eldlib.FutureCallback;
import com.syrabex.hodinv.eldlib.command.EldCommandSetFilterJ1939;

/** Vehicle identification, PGN 65260. */
public class EldCommandSetFilterVINJ1939 extends EldCommandSetFilterJ1939 {
    public EldCommandSetFilterVINJ1939(byte port, FutureCallback<Boolean> callback) {
        super(port, 65260L, callback);
    }
}

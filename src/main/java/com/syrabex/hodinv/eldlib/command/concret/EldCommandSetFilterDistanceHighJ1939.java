/*
 * J1939 filter command for PGN 65217, 0xFEC1; for port 1 its payload is {1, 0xC1, 0xFE, 0x00}.
 */
package com.syrabex.hodinv.eldlib.command.concret;

import com.syrabex.hodinv.eldlib.FutureCallback;
import com.syrabex.hodinv.eldlib.command.EldCommandSetFilterJ1939;

/** High-resolution vehicle distance, PGN 65217. */
public class EldCommandSetFilterDistanceHighJ1939 extends EldCommandSetFilterJ1939 {
    public EldCommandSetFilterDistanceHighJ1939(byte port, FutureCallback<Boolean> callback) {
        super(port, 65217L, callback);
    }
}

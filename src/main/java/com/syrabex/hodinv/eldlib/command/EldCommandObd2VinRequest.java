/*
 * Command with id OBD2_VIN_REQUEST and an empty payload; it has no callback, so sending it reports
 * nothing.
 */
package com.syrabex.hodinv.eldlib.command;

import com.syrabex.hodinv.eldlib.message.EldMessage;

public class EldCommandObd2VinRequest extends EldCommand {
    public EldCommandObd2VinRequest() {
        super(EldMessage.OBD2_VIN_REQUEST, new byte[0], null);
    }
}

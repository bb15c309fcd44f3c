/*
 * LOGIN command with an empty payload and no callback.
 */
package com.syrabex.hodinv.eldlib.command;

import com.syrabex.hodinv.eldlib.message.EldMessage;

public class EldLoginCommandRequest extends EldCommand {
    public EldLoginCommandRequest() {
        super(EldMessage.LOGIN, new byte[0], null);
    }
}

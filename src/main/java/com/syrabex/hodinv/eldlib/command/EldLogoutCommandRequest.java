/*
 * LOGOUT command with an empty payload and no callback.
 */
package com.syrabex.hodinv.eldlib.command;

import com.syrabex.hodinv.eldlib.message.EldMessage;

public class EldLogoutCommandRequest extends EldCommand {
    public EldLogoutCommandRequest() {
        super(EldMessage.LOGOUT, new byte[0], null);
    }
}

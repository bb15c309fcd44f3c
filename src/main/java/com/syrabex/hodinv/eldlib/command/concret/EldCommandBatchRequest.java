/*
 * BATCH_REQUEST command with an empty payload and no callback, so sending it reports nothing.
 */
package com.syrabex.hodinv.eldlib.command.concret;

import com.syrabex.hodinv.eldlib.command.EldCommand;
import com.syrabex.hodinv.eldlib.message.EldMessage;

public class EldCommandBatchRequest extends EldCommand {
    public EldCommandBatchRequest() {
        super(EldMessage.BATCH_REQUEST, new byte[0], null);
    }
}

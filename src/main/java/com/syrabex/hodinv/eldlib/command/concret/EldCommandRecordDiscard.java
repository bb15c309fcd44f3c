/*
 * RECORD_DISCARD command with an empty payload and no callback, so sending it reports nothing.
 */
package com.syrabex.hodinv.eldlib.command.concret;

import com.syrabex.hodinv.eldlib.command.EldCommand;
import com.syrabex.hodinv.eldlib.message.EldMessage;

public class EldCommandRecordDiscard extends EldCommand {
    public EldCommandRecordDiscard() {
        super(EldMessage.RECORD_DISCARD, new byte[0], null);
    }
}

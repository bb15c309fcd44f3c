/*
 * RECORD_COUNT_REQUEST command with an empty payload and no callback, so sending it reports
 * nothing.
 */
package com.syrabex.hodinv.eldlib.command.concret;

import com.syrabex.hodinv.eldlib.command.EldCommand;
import com.syrabex.hodinv.eldlib.message.EldMessage;

public class EldCommandRequestRecordCount extends EldCommand {
    public EldCommandRequestRecordCount() {
        super(EldMessage.RECORD_COUNT_REQUEST, new byte[0], null);
    }
}

/*
 * Passes the record count reported by the device to the subclass as an int.
 */
package com.syrabex.hodinv.eldlib.handler.concret;

import com.syrabex.hodinv.eldlib.handler.EldHandler;
import com.syrabex.hodinv.eldlib.message.EldMessage;
import com.syrabex.hodinv.eldlib.message.EldMessageUtils;

/** How many unidentified-driving records the device holds. */
public abstract class EldHandlerRecCount implements EldHandler {

    public abstract void onRecCount(int recCount);

    @Override
    public void handleMessage(EldMessage message) {
        // Reads the first four payload bytes little-endian, so 0A 00 00 00 gives 10. Counts of
        // 2^31 or more turn negative under the int cast.
        onRecCount((int) EldMessageUtils.readLE(message.getPayload(), 0, 4));
    }

    @Override
    public boolean isMessageForHandler(EldMessage message) {
        return message.getId() == EldMessage.RECORD_COUNT && message.getPayload().length >= 4;
    }
}

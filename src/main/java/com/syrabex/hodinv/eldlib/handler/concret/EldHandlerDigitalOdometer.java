/*
 * Reads the DIGITAL_ODOMETER reply and passes its first four bytes to the subclass as an int.
 */
package com.syrabex.hodinv.eldlib.handler.concret;

import com.syrabex.hodinv.eldlib.handler.EldHandler;
import com.syrabex.hodinv.eldlib.message.EldMessage;
import com.syrabex.hodinv.eldlib.message.EldMessageUtils;

/** The device's own odometer in 0.1 mi. */
public abstract class EldHandlerDigitalOdometer implements EldHandler {

    public abstract void onDigitalOdometer(int odometer);

    @Override
    public void handleMessage(EldMessage message) {
        // The value stays in tenths: 12345 means 1234.5 mi.
        onDigitalOdometer((int) EldMessageUtils.readLE(message.getPayload(), 0, 4));
    }

    @Override
    public boolean isMessageForHandler(EldMessage message) {
        // Four bytes are required, so readLE never runs past the payload.
        return message.getId() == EldMessage.DIGITAL_ODOMETER && message.getPayload().length >= 4;
    }
}

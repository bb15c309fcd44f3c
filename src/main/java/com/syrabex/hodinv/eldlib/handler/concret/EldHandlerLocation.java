/*
 * Decodes the device's own location message into degrees for the subclass's onLocation, reading
 * latitude first and longitude second.
 */
package com.syrabex.hodinv.eldlib.handler.concret;

import com.syrabex.hodinv.eldlib.handler.EldHandler;
import com.syrabex.hodinv.eldlib.message.EldMessage;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/** The device's GPS position: latitude and longitude, signed 32-bit little-endian, 1e-7 degree. */
public abstract class EldHandlerLocation implements EldHandler {

    public abstract void onLocation(double latitude, double longitude);

    @Override
    public void handleMessage(EldMessage message) {
        // The two getInt calls read bytes 0-3 and then 4-7, which the length check of at least 8
        // keeps in range. A raw 453000000 becomes 45.3, and being signed, -735000000 becomes
        // -73.5.
        ByteBuffer b = ByteBuffer.wrap(message.getPayload()).order(ByteOrder.LITTLE_ENDIAN);
        onLocation(b.getInt() / 1e7, b.getInt() / 1e7);
    }

    @Override
    public boolean isMessageForHandler(EldMessage message) {
        return message.getId() == EldMessage.LOCATION && message.getPayload().length >= 8;
    }
}

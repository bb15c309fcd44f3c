package com.syrabex.hodinv.eldlib.handler.concret;

import com.syrabex.hodinv.eldlib.handler.EldHandler;
import com.syrabex.hodinv.eldlib.message.EldMessage;

/** The device status the device sends by itself; bytes 13 and 14 are the hardware and software versions. */
public abstract class EldHandlerStatus implements EldHandler {

    public abstract void onStatus(byte[] payload);

    @Override
    public void handleMessage(EldMessage message) {
        onStatus(message.getPayload());
    }

    @Override
    public boolean isMessageForHandler(EldMessage message) {
        return message.getId() == EldMessage.STATUS && message.getPayload().length >= 15;
    }
}

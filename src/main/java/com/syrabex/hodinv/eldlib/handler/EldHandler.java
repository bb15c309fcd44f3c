/*
 * Contract for handlers of incoming messages. isMessageForHandler checks the id and payload
 * length, and handleMessage then parses the payload.
 */
package com.syrabex.hodinv.eldlib.handler;

import com.syrabex.hodinv.eldlib.message.EldMessage;

public interface EldHandler {
    void handleMessage(EldMessage message);

    boolean isMessageForHandler(EldMessage message);
}

/*
 * Command whose id comes from the caller and whose payload is empty; its callback learns only
 * whether the frame was written.
 */
package com.syrabex.hodinv.eldlib.command.HMAC;

import com.syrabex.hodinv.eldlib.FutureCallback;
import com.syrabex.hodinv.eldlib.command.EldCommand;

public class EldCommandRequestHMACSeed extends EldCommand {
    public EldCommandRequestHMACSeed(byte id, FutureCallback<Boolean> callback) {
        super(id, new byte[0], callback);
    }
}

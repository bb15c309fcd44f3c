package com.syrabex.hodinv.eldlib.command.HMAC;

import com.syrabex.hodinv.eldlib.FutureCallback;
import com.syrabex.hodinv.eldlib.command.EldCommand;

/** Answers the device's seed with HMAC-SHA256 of it. */
public class EldHCommandMACHashRequest extends EldCommand {
    public EldHCommandMACHashRequest(byte id, FutureCallback<Boolean> callback, byte[] hash) {
        super(id, hash, callback);
    }
}

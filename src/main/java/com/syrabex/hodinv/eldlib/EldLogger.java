package com.syrabex.hodinv.eldlib;

/** Receives every frame the controller reads or writes. */
public interface EldLogger {
    void onFrame(boolean incoming, byte[] frame);
}

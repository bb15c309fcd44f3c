package com.syrabex.hodinv.eldlib.application;

/** Told when the device accepted the app's HMAC answer. */
public interface HMACAuthenticator {
    void onAuthenticate();
}

/*
 * A one-method callback, onWaitComplete, taking no arguments and returning nothing.
 */
package com.syrabex.hodinv.eldlib.BTGatt;

public interface WaitCompleteListener {
    void onWaitComplete();
}

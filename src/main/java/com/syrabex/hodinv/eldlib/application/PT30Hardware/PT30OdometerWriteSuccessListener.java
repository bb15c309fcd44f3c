/*
 * A single callback, onWriteSuccess, that receives a message string.
 */
package com.syrabex.hodinv.eldlib.application.PT30Hardware;

public interface PT30OdometerWriteSuccessListener {
    void onWriteSuccess(String message);
}

/*
 * States of the ELD link; EldWatchDog restarts the service on NOT_STARTED.
 */
package com.syrabex.gorillatrack.model.eld;

public enum EldStatus {
    NOT_STARTED,
    CONNECTING,
    CONNECTED,
    TAMPERED
}

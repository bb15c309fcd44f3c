/*
 * The link states passed to EldData.notifyNewState, Tampered among them.
 */
package com.syrabex.hodinv.eldlib.application;

public enum ConnectionState {
    Disconnected,
    Connecting,
    Connected,
    Tampered
}

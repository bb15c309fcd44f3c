/*
 * Holds one process-wide "link is up" flag in a single shared instance. The Bluetooth channel sets
 * it after a socket connects and clears it whenever it closes one. Being volatile, the flag can be
 * read from any thread.
 */
package com.syrabex.hodinv.eldlib.channel.bluetooth;

/** Whether a link to the ELD device is up. */
public class ConnectionInfo {
    private static final ConnectionInfo sConnectionInfo = new ConnectionInfo();
    private volatile boolean mIsBluetoothConnected;

    public static ConnectionInfo getConnectionInfo() {
        return sConnectionInfo;
    }

    public void setmIsBluetoothConnected(boolean connected) {
        mIsBluetoothConnected = connected;
    }

    public boolean getIsAlreadyConnected() {
        return mIsBluetoothConnected;
    }
}

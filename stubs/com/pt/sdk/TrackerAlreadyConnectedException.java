/* Stand-in for the PacificTrack PT30 SDK (not served): only what EldApplication uses. */
package com.pt.sdk;

import android.bluetooth.BluetoothDevice;

public class TrackerAlreadyConnectedException extends Exception {
    public final BluetoothDevice mBluetoothDevice;

    public TrackerAlreadyConnectedException(BluetoothDevice device) {
        super("Already connected to " + device.getAddress());
        mBluetoothDevice = device;
    }
}

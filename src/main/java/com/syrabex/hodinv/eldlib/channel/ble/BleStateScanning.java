/*
 * Scans for the channel's device as one BLE state, using one timeout runnable and one scan
 * callback. start either begins an LE scan and arms the timeout, or goes straight to the delay
 * state when scanning cannot begin. The timeout and the first matching scan result race, and both
 * act on the handler's thread. Whichever comes first closes the scan: the timeout moves to the
 * delay state, while a match reports the device found and asks the channel to connect. mScanning
 * is the state the two paths and close share.
 */
package com.syrabex.hodinv.eldlib.channel.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

/**
 * Scans for the channel's device; once seen it reports it found and connects. When the device
 * is not seen within the reconnect rate the channel waits again.
 */
public class BleStateScanning extends BleChannelState {
    /**
     * Fires after the reconnect rate if no matching device was seen; close removes it, so it never
     * runs after a match.
     */
    private final Runnable mTimeout = new Runnable() {
        @Override
        public void run() {
            postNewState(new BleStateDelay(mStepsHandler));
        }
    };

    private final BluetoothAdapter.LeScanCallback mScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
            // Addresses are compared ignoring case, so "aa:bb" and "AA:BB" match; results from
            // other devices are dropped before anything is posted.
            if (!device.getAddress().equalsIgnoreCase(mStepsHandler.getChannel().getAddress())) {
                return;
            }
            // The rest runs on the handler's thread, the same thread as start and close, so
            // mScanning is read and cleared there.
            mStepsHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Several hits for the device may be queued, or a result may arrive after the
                    // timeout closed the scan; close clears the flag, so only the first queued hit
                    // connects.
                    if (mScanning) {
                        // The handler still holds this state and will close it again when the next
                        // state is posted; a second close only removes an absent callback and
                        // skips the scan stop.
                        close();
                        mStepsHandler.getChannel().getStatusListener().onFound(mStepsHandler.hasWaited());
                        mStepsHandler.setWaited(false);
                        mStepsHandler.getChannel().connect(device);
                    }
                }
            });
        }
    };

    private boolean mScanning;

    public BleStateScanning(BleStepsHandler h) {
        super(h);
    }

    @Override
    public void start() {
        super.start();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // The checks short-circuit in order, so a missing adapter is never dereferenced, and any
        // failure ends in the delay state with mScanning still false.
        if (adapter == null || !adapter.isEnabled() || !adapter.startLeScan(mScanCallback)) {
            postNewState(new BleStateDelay(mStepsHandler));
            return;
        }
        mScanning = true;
        mStepsHandler.postDelayed(mTimeout, getReconnectRate());
    }

    @Override
    public void close() {
        super.close();
        // Removed first, so a pending timeout cannot switch states after this one has closed.
        mStepsHandler.removeCallbacks(mTimeout);
        if (mScanning) {
            mScanning = false;
            // Only a scan that start actually began is stopped; the flag also makes repeated close
            // calls harmless.
            BluetoothAdapter.getDefaultAdapter().stopLeScan(mScanCallback);
        }
    }
}

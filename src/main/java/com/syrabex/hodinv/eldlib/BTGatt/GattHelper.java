/*
 * Static Bluetooth helpers: opening a GATT connection to a device by MAC address with a
 * GattServices callback, and clearing the system's cached services for a connection.
 */
package com.syrabex.hodinv.eldlib.BTGatt;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.content.Context;

import com.syrabex.hodinv.eldlib.channel.ConnectionLog;

public class GattHelper {

    /** Clears Android's cached services of the device (hidden BluetoothGatt.refresh()). */
    public static boolean refreshDeviceCache(BluetoothGatt gatt) {
        if (gatt == null) {
            return false;
        }
        try {
            // Reached by reflection because refresh is not public API; a missing method or a
            // failed invoke is logged and reported as false.
            return (Boolean) BluetoothGatt.class.getMethod("refresh").invoke(gatt);
        } catch (ReflectiveOperationException | RuntimeException e) {
            ConnectionLog.d("CONNECTION", "GATT cache not refreshed: " + e);
            return false;
        }
    }

    public static BluetoothGatt obtainGattServer(Context context, String macAddress, GattServices callback) {
        // autoConnect is false, so Android makes one direct connection attempt; getRemoteDevice
        // throws IllegalArgumentException for a malformed address.
        return BluetoothAdapter.getDefaultAdapter().getRemoteDevice(macAddress).connectGatt(context, false, callback);
    }
}

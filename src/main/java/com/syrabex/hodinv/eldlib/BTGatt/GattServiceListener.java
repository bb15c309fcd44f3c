/*
 * Contract between GattServices and the code that handles a device link. Connection changes and
 * raw data arrive without the hardware type. Each per-operation GATT callback carries the hardware
 * type that GattServices was created with, so one handler can tell the links apart.
 */
package com.syrabex.hodinv.eldlib.BTGatt;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

/** GATT events of a device, each tagged with the hardware type the link was opened for. */
public interface GattServiceListener {
    void onConnecting();

    /**
     * GattServices starts service discovery right after this call, and onServicesDiscovered
     * reports how it went.
     */
    void onConnected();

    void onDisconnect();

    /**
     * Reported by GattServices in place of onDisconnect when the link drops with status 133,
     * together with the gatt of that link.
     */
    void onRetry(BluetoothGatt gatt, String hardwareType);

    void onServicesDiscovered(BluetoothGatt gatt, int status, String hardwareType);

    void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status, String hardwareType);

    void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status, String hardwareType);

    void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, String hardwareType);

    void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status, String hardwareType);

    void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status, String hardwareType);

    void onReliableWriteCompleted(BluetoothGatt gatt, int status, String hardwareType);

    void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status, String hardwareType);

    void onMtuChanged(BluetoothGatt gatt, int mtu, int status, String hardwareType);

    /**
     * Gets every notified characteristic value with the device's MAC address, just before
     * onCharacteristicChanged for the same notification.
     */
    void onRawData(String device, byte[] value);
}

/*
 * Adapts Android's BluetoothGattCallback for one connection to a GattServiceListener. The hardware
 * type given at construction is attached to each per-operation callback, while connection changes
 * go out without it. It starts service discovery itself on connect, so the listener learns about
 * services only through onServicesDiscovered. Each notification is reported twice: first as raw
 * bytes with the device address, then as the typed event.
 */
package com.syrabex.hodinv.eldlib.BTGatt;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothProfile;

/**
 * Passes the GATT callbacks to a listener with the hardware type. A connection attempt that
 * fails with Android's GATT_ERROR (133) is reported as a retry, any other loss as a disconnect.
 */
public class GattServices extends BluetoothGattCallback {
    private static final int GATT_CONNECT_ERROR = 133;

    private final GattServiceListener mListener;
    private final String mHardwareType;

    public GattServices(GattServiceListener listener, String hardwareType) {
        mListener = listener;
        mHardwareType = hardwareType;
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        // STATE_DISCONNECTING matches none of the branches and is not reported.
        if (newState == BluetoothProfile.STATE_CONNECTED) {
            mListener.onConnected();
            // Discovery starts from the callback thread right after the listener is told;
            // characteristics of the device can't be used until onServicesDiscovered arrives.
            gatt.discoverServices();
        } else if (newState == BluetoothProfile.STATE_CONNECTING) {
            mListener.onConnecting();
        } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
            // Status 133 is checked only on disconnect; a drop with status 0 or any other code
            // becomes onDisconnect.
            if (status == GATT_CONNECT_ERROR) {
                mListener.onRetry(gatt, mHardwareType);
            } else {
                mListener.onDisconnect();
            }
        }
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        // The status is passed through unchecked, so a failed discovery also reaches the listener,
        // which has to compare it with GATT_SUCCESS.
        mListener.onServicesDiscovered(gatt, status, mHardwareType);
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        mListener.onCharacteristicRead(gatt, characteristic, status, mHardwareType);
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        mListener.onCharacteristicWrite(gatt, characteristic, status, mHardwareType);
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        // getValue returns the characteristic's current value, and the same array then reaches
        // onCharacteristicChanged.
        mListener.onRawData(gatt.getDevice().getAddress(), characteristic.getValue());
        mListener.onCharacteristicChanged(gatt, characteristic, mHardwareType);
    }

    @Override
    public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        mListener.onDescriptorRead(gatt, descriptor, status, mHardwareType);
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        mListener.onDescriptorWrite(gatt, descriptor, status, mHardwareType);
    }

    @Override
    public void onReliableWriteCompleted(BluetoothGatt gatt, int status) {
        mListener.onReliableWriteCompleted(gatt, status, mHardwareType);
    }

    @Override
    public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
        mListener.onReadRemoteRssi(gatt, rssi, status, mHardwareType);
    }

    @Override
    public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
        // The negotiated MTU is passed on unchanged with its status; nothing here stores it.
        mListener.onMtuChanged(gatt, mtu, status, mHardwareType);
    }
}

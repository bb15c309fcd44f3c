/*
 * Stand-in base for the BLE ELD peripherals (plain stand-ins, no firmware): a GATT service with one
 * notify characteristic and its client configuration descriptor, offered to a GATT host such as
 * Robolectric's shadows. Once the app has enabled the notifications, every TICK ms the device
 * moves its vehicle on at its speed and notifies a data packet built from that state.
 */
package com.syrabex.standin;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

import java.util.Arrays;
import java.util.UUID;

public abstract class BlePeripheral {
    static final long TICK = 500;
    private static final UUID CCC = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    public volatile double speedKmh;
    public volatile int rpm;
    public volatile double engineHours;
    public volatile double odometerKm;
    public volatile double latitude = 40.9;
    public volatile double longitude = -74.0;

    private final BluetoothGattService mService;
    private final BluetoothGattCharacteristic mData;
    private volatile boolean mStopped;
    private Thread mThread;

    protected BlePeripheral(UUID service, UUID data) {
        mService = new BluetoothGattService(service, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        mData = new BluetoothGattCharacteristic(data, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        BluetoothGattDescriptor config = new BluetoothGattDescriptor(CCC,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE);
        config.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
        mData.addDescriptor(config);
        mService.addCharacteristic(mData);
    }

    public BluetoothGattService getService() {
        return mService;
    }

    public BluetoothGattCharacteristic getDataCharacteristic() {
        return mData;
    }

    /** Starts notifying on the app's connection: its GATT object and the callback it gave. */
    public void start(final BluetoothGatt gatt, final BluetoothGattCallback callback) {
        mThread = new Thread(new Runnable() {
            @Override
            public void run() {
                while (!mStopped) {
                    try {
                        Thread.sleep(TICK);
                    } catch (InterruptedException e) {
                        return;
                    }
                    odometerKm += speedKmh * TICK / 3600000.0;
                    if (rpm > 0) {
                        engineHours += TICK / 3600000.0;
                    }
                    if (Arrays.equals(mData.getDescriptor(CCC).getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
                        for (byte[] part : packets()) {
                            mData.setValue(part);
                            callback.onCharacteristicChanged(gatt, mData);
                        }
                    }
                }
            }
        }, getClass().getSimpleName());
        mThread.start();
    }

    /** Stops notifying; returns once the last notification has been given. */
    public void stop() throws InterruptedException {
        mStopped = true;
        mThread.interrupt();
        mThread.join();
    }

    /** The notifications that carry the current state, in order. */
    protected abstract byte[][] packets();
}

/*
 * Implements EldChannel over a BLE GATT connection. open stores the controller, takes a partial
 * wake lock and posts a scanning state, and connect opens GATT to a device without autoConnect.
 * The callback then runs connection, service discovery, enabling RX notifications and writing its
 * CCC descriptor in turn. Only a successful descriptor write marks the link connected and calls
 * onConnect. Any disconnect or setup failure goes through lost, which closes the gatt, clears the
 * write path and posts a delay state. close stops the steps handler, disconnects and releases the
 * wake lock.
 */
package com.syrabex.hodinv.eldlib.channel.ble;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.PowerManager;

import com.syrabex.hodinv.eldlib.BTGatt.BtSmartUuid;
import com.syrabex.hodinv.eldlib.EldController;
import com.syrabex.hodinv.eldlib.channel.ConnectionLog;
import com.syrabex.hodinv.eldlib.channel.EldChannel;
import com.syrabex.hodinv.eldlib.channel.bluetooth.ConnectionInfo;

import java.io.IOException;

/**
 * Bluetooth LE link to the ELD device: frames are written to its TX characteristic and arrive as
 * notifications of its RX characteristic. Scanning and waiting are BleChannelStates.
 */
public class BleChannel extends EldChannel {
    private final Context mContext;
    private final String mAddress;
    /**
     * The steps handler receives the scanning and delay states this channel posts.
     */
    private final BleStepsHandler mStepsHandler = new BleStepsHandler(this);
    /**
     * Created on the first setWakeLock call and reused after that.
     */
    private PowerManager.WakeLock mWakeLock;
    /**
     * Set only by close and never cleared here, so a closed channel stays closed even if open is
     * called again.
     */
    private volatile boolean mClosed;
    private volatile BluetoothGatt mGatt;
    /**
     * Both are non-null only from service discovery until lost or close. write reads each of them
     * once.
     */
    private volatile BluetoothGattCharacteristic mTx;

    public BleChannel(Context context, String address) {
        mContext = context;
        mAddress = address;
    }

    Context getContext() {
        return mContext;
    }

    String getAddress() {
        return mAddress;
    }

    boolean isClosed() {
        return mClosed;
    }

    /**
     * The isHeld checks stop a second acquire and stop the release of an unheld lock, which would
     * throw. So repeated calls with the same flag change nothing.
     */
    synchronized void setWakeLock(boolean held) {
        if (mWakeLock == null) {
            mWakeLock = ((PowerManager) mContext.getSystemService(Context.POWER_SERVICE))
                    .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "eld:ble");
        }
        if (held && !mWakeLock.isHeld()) {
            mWakeLock.acquire();
        } else if (!held && mWakeLock.isHeld()) {
            mWakeLock.release();
        }
    }

    @Override
    public void open(EldController controller) {
        mController = controller;
        setWakeLock(true);
        mStepsHandler.postNewState(new BleStateScanning(mStepsHandler));
    }

    void connect(BluetoothDevice device) {
        // autoConnect false makes a direct connection attempt, and every event goes to
        // mGattCallback.
        mGatt = device.connectGatt(mContext, false, mGattCallback);
    }

    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                // Services are discovered on any transition to connected, whatever the status.
                gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                ConnectionLog.d("CONNECTION", "BLE link lost, status " + status);
                lost(gatt);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            BluetoothGattService service = gatt.getService(BtSmartUuid.SIMMA_SERVICE.getUuid());
            BluetoothGattCharacteristic rx = service == null ? null : service.getCharacteristic(BtSmartUuid.SIMMA_RX_DATA.getUuid());
            BluetoothGattDescriptor ccc = rx == null ? null : rx.getDescriptor(BtSmartUuid.CLIENT_CHARACTERISTIC_CONFIG.getUuid());
            // A missing service, RX characteristic or CCC descriptor, or a refused
            // setCharacteristicNotification, is treated like a lost link, so the channel waits and
            // retries.
            if (ccc == null || !gatt.setCharacteristicNotification(rx, true)) {
                lost(gatt);
                return;
            }
            // If TX is absent, mTx stays null and write throws Not connected.
            mTx = service.getCharacteristic(BtSmartUuid.SIMMA_TX_DATA.getUuid());
            // setCharacteristicNotification only enables delivery on the phone. Writing
            // ENABLE_NOTIFICATION_VALUE to the CCC descriptor asks the device to send.
            ccc.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            gatt.writeDescriptor(ccc);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            // A failed CCC write counts as link loss, so the link is never reported connected
            // without notifications.
            if (status != BluetoothGatt.GATT_SUCCESS) {
                lost(gatt);
                return;
            }
            ConnectionInfo.getConnectionInfo().setmIsBluetoothConnected(true);
            mStatusListener.onConnect();
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            byte[] value = characteristic.getValue();
            // Each notification value goes whole to onData, and the reader there rebuilds the
            // messages. A null value is skipped.
            if (value != null) {
                mController.onData(value, value.length);
            }
        }
    };

    /**
     * Releases the GATT client and clears mGatt and mTx, so write fails with IOException until a
     * new connection completes, then posts a delay state.
     */
    private void lost(BluetoothGatt gatt) {
        ConnectionInfo.getConnectionInfo().setmIsBluetoothConnected(false);
        gatt.close();
        mGatt = null;
        mTx = null;
        mStepsHandler.postNewState(new BleStateDelay(mStepsHandler));
    }

    @Override
    public void close() {
        // Set before the steps handler stops and the gatt is torn down.
        mClosed = true;
        mStepsHandler.closeState();
        BluetoothGatt gatt = mGatt;
        // The field is cleared before the gatt is closed, so a concurrent write sees null and
        // throws instead of using a closing gatt.
        mGatt = null;
        if (gatt != null) {
            gatt.disconnect();
            gatt.close();
        }
        setWakeLock(false);
    }

    @Override
    public void write(byte[] frame) throws IOException {
        // Copying each volatile into a local keeps the check and the use on the same objects.
        BluetoothGatt gatt = mGatt;
        BluetoothGattCharacteristic tx = mTx;
        if (gatt == null || tx == null) {
            throw new IOException("Not connected");
        }
        tx.setValue(frame);
        // A refused write becomes an IOException, which EldController.sendCommand reports as
        // onSent(false, e).
        if (!gatt.writeCharacteristic(tx)) {
            throw new IOException("Write refused");
        }
    }
}

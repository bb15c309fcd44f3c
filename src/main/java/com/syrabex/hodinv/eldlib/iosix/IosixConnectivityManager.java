/*
 * Keeps a GATT connection to the device at one MAC address and streams firmware images to it.
 * startConnection opens the link through GattHelper with a callback that records each state change
 * in the static sConnectionState and restarts the link on disconnect. Firmware goes out one
 * 20-byte chunk at a time. updateFirmware sends the first chunk, and each completed write to the
 * firmware characteristic triggers the next, so every chunk waits for the previous write to
 * finish.
 */
package com.syrabex.hodinv.eldlib.iosix;

import android.app.Application;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;

import com.syrabex.hodinv.eldlib.BTGatt.BtSmartUuid;
import com.syrabex.hodinv.eldlib.BTGatt.GattHelper;
import com.syrabex.hodinv.eldlib.BTGatt.GattServiceListener;
import com.syrabex.hodinv.eldlib.BTGatt.GattServices;
import com.syrabex.hodinv.eldlib.application.ConnectionState;
import com.syrabex.hodinv.eldlib.application.EldApplication;
import com.syrabex.hodinv.eldlib.application.EldData;
import com.syrabex.hodinv.eldlib.channel.ConnectionLog;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Arrays;

/** Holds the GATT link to the IOSIX device; a lost link calls reconnect() unless stopped. */
public class IosixConnectivityManager {
    private static final int FIRMWARE_CHUNK = 20;

    /**
     * Static and volatile, so every instance shares it and other threads read the latest value.
     */
    public static volatile ConnectionState sConnectionState = ConnectionState.Disconnected;

    private final String mMacAddress;
    private final Application mContext;
    private final GattServiceListener mListener;
    /**
     * Cleared by disconnect. Readers take a local copy because a GATT callback thread may clear
     * the field meanwhile.
     */
    private volatile BluetoothGatt mGatt;
    /**
     * Set only by disconnectAndStopRetry and reset by startConnection, so a fresh start re-enables
     * automatic reconnects.
     */
    private volatile boolean mStopRetry;
    /**
     * The image being sent. It is null when no transfer runs, and is set back to null once the
     * transfer ends or a write is refused.
     */
    private byte[] mFirmware;
    /**
     * Index of the first image byte not yet handed to a write.
     */
    private int mFirmwareOffset;

    public IosixConnectivityManager(EldData callback, EldApplication application, String macAddress, Application context,
                                    GattServiceListener listener) {
        mMacAddress = macAddress;
        mContext = context;
        mListener = listener;
    }

    public void startConnection() {
        mStopRetry = false;
        // Set before the GATT object is requested, so any state the callback later reports
        // overwrites it.
        sConnectionState = ConnectionState.Connecting;
        mListener.onConnecting();
        mGatt = GattHelper.obtainGattServer(mContext, mMacAddress, new GattServices(mListener, "IOSIX") {
            @Override
            public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
                // The static state is updated before super runs, so anything super notifies
                // already reads the new state.
                if (newState == BluetoothProfile.STATE_CONNECTED) {
                    sConnectionState = ConnectionState.Connected;
                } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    sConnectionState = ConnectionState.Disconnected;
                }
                super.onConnectionStateChange(gatt, status, newState);
                // Runs after super, so the listener hears of the disconnect before the new
                // connection starts.
                if (newState == BluetoothProfile.STATE_DISCONNECTED && !mStopRetry) {
                    reconnect();
                }
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                super.onCharacteristicWrite(gatt, characteristic, status);
                // Only writes to the firmware characteristic advance the transfer.
                if (BtSmartUuid.IOSIX_FIRMWARE.getUuid().equals(characteristic.getUuid())) {
                    writeFirmwareChunk();
                }
            }
        });
    }

    public void reconnect() {
        // Closes the old link first so only one GATT client remains; startConnection then clears
        // the stop flag again.
        disconnect();
        startConnection();
    }

    public void disconnect() {
        BluetoothGatt gatt = mGatt;
        // The field is cleared before the close so other callers see no link while it shuts down,
        // while the local copy still reaches the old object.
        mGatt = null;
        if (gatt != null) {
            gatt.disconnect();
            gatt.close();
        }
        // Forced to Disconnected even when no link existed.
        sConnectionState = ConnectionState.Disconnected;
    }

    public void disconnectAndStopRetry() {
        // Set before disconnect so the resulting disconnect event does not start a new connection.
        mStopRetry = true;
        disconnect();
    }

    /** Writes the firmware image to the device in chunks, each after the previous was written. */
    public void updateFirmware(String path) {
        File file = new File(path);
        try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
            // The whole file is held in memory, with its length cast to int.
            mFirmware = new byte[(int) file.length()];
            in.readFully(mFirmware);
        } catch (IOException e) {
            ConnectionLog.d("IOSIX_TAG", "Firmware not read: " + e.getMessage());
            return;
        }
        // Restarting at offset 0 means a second update sends its image from the beginning.
        mFirmwareOffset = 0;
        writeFirmwareChunk();
    }

    /**
     * Synchronized because it runs both from updateFirmware and from the GATT write callback. It
     * ends the transfer when there is no image, no link or service, or every byte was sent. A
     * 45-byte image goes out as bytes 0-20, 20-40 and 40-45; the callback after the third write
     * finds offset 45 and clears the image.
     */
    private synchronized void writeFirmwareChunk() {
        BluetoothGatt gatt = mGatt;
        BluetoothGattService service = gatt == null ? null : gatt.getService(BtSmartUuid.IOSIX_SERVICE.getUuid());
        if (mFirmware == null || service == null || mFirmwareOffset >= mFirmware.length) {
            mFirmware = null;
            return;
        }
        BluetoothGattCharacteristic c = service.getCharacteristic(BtSmartUuid.IOSIX_FIRMWARE.getUuid());
        int end = Math.min(mFirmware.length, mFirmwareOffset + FIRMWARE_CHUNK);
        c.setValue(Arrays.copyOfRange(mFirmware, mFirmwareOffset, end));
        // The offset advances before the write, so a refused write clears the image rather than
        // resending the same chunk.
        mFirmwareOffset = end;
        if (!gatt.writeCharacteristic(c)) {
            ConnectionLog.d("IOSIX_TAG", "Firmware write refused at " + end);
            mFirmware = null;
        }
    }
}

/*
 * Turns the device's notification stream into calls on EldData and freshness timestamps on
 * EldApplication. retrieveServices must run once services have been discovered on the GATT link;
 * it subscribes to the data characteristic. Each notification value goes to processASCIIData,
 * which buffers text across calls, cuts out complete lines and hands each one to processLine.
 */
package com.syrabex.hodinv.eldlib.iosix;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

import com.syrabex.hodinv.eldlib.BTGatt.BtSmartUuid;
import com.syrabex.hodinv.eldlib.application.EldApplication;
import com.syrabex.hodinv.eldlib.application.EldData;
import com.syrabex.hodinv.eldlib.channel.ConnectionLog;

/**
 * Subscribes to the IOSIX data characteristic and reads its ASCII lines, "KEY:value" pairs
 * separated by ';': SPD (km/h), RPM, ODO (km), EH (hours), LAT, LON, VIN.
 */
public class IosixServiceManager {
    private final EldData mCallback;
    private final EldApplication mApplication;
    /**
     * Holds the text received since the last newline, so a line split over several notifications
     * is joined before parsing.
     */
    private final StringBuilder mLine = new StringBuilder();

    public IosixServiceManager(EldData callback, EldApplication application) {
        mCallback = callback;
        mApplication = application;
    }

    public void retrieveServices(BluetoothGatt gatt) {
        BluetoothGattService service = gatt.getService(BtSmartUuid.IOSIX_SERVICE.getUuid());
        BluetoothGattCharacteristic data = service == null ? null : service.getCharacteristic(BtSmartUuid.IOSIX_DATA.getUuid());
        BluetoothGattDescriptor ccc = data == null ? null : data.getDescriptor(BtSmartUuid.CLIENT_CHARACTERISTIC_CONFIG.getUuid());
        // A missing service, characteristic or descriptor, or a refused local subscription, ends
        // here without writing the descriptor.
        if (ccc == null || !gatt.setCharacteristicNotification(data, true)) {
            ConnectionLog.d("IOSIX_TAG", "IOSIX data characteristic not found");
            return;
        }
        // The local subscription alone does not make the device send. Writing the enable value to
        // its configuration descriptor does.
        ccc.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        gatt.writeDescriptor(ccc);
    }

    public synchronized void processASCIIData(byte[] value) {
        // Stamped for every packet, even one that completes no line.
        mApplication.setmLastMessageTime(System.currentTimeMillis());
        // Bytes are decoded with the platform default charset.
        mLine.append(new String(value));
        int end;
        while ((end = mLine.indexOf("\n")) >= 0) {
            // Trimming drops a trailing '\r' and spaces. An empty line splits into one pair
            // without a colon and calls nothing.
            String line = mLine.substring(0, end).trim();
            mLine.delete(0, end + 1);
            try {
                // A bad number stops only the rest of that line. Pairs before it have already been
                // reported, and later lines still run.
                processLine(line);
            } catch (NumberFormatException e) {
                ConnectionLog.d("IOSIX_TAG", "Bad line: " + line);
            }
        }
    }

    private void processLine(String line) {
        long now = System.currentTimeMillis();
        Double lat = null;
        Double lon = null;
        // Example: "SPD:88.5;RPM:0;LAT:45.5;LON:-73.6" reports speed 88.5, engine off and one
        // location. Pairs without a colon and unknown keys are skipped. A pair is split at its
        // first colon, so the value may contain more colons.
        for (String pair : line.split(";")) {
            int colon = pair.indexOf(':');
            if (colon < 0) {
                continue;
            }
            String key = pair.substring(0, colon);
            String value = pair.substring(colon + 1);
            switch (key) {
                case "SPD":
                    // Parsing happens before each callback, so a bad value sends no callback and
                    // leaves its timestamp unchanged.
                    mCallback.onVelocity(Double.parseDouble(value));
                    mApplication.setmLastSpeedTime(now);
                    break;
                case "RPM":
                    mCallback.onEngine(Double.parseDouble(value) > 0);
                    mApplication.setmLastEngineTime(now);
                    break;
                case "ODO":
                    mCallback.onOdometer(Double.parseDouble(value));
                    mApplication.setmLastOdometerTime(now);
                    break;
                case "EH":
                    mCallback.onEngineHours(Double.parseDouble(value));
                    mApplication.setmLastEngineHoursTime(now);
                    break;
                case "LAT":
                    lat = Double.parseDouble(value);
                    break;
                case "LON":
                    lon = Double.parseDouble(value);
                    break;
                case "VIN":
                    mCallback.onVIN(value);
                    break;
            }
        }
        // A location is sent only when LAT and LON both arrive in the same line; a lone one is
        // dropped.
        if (lat != null && lon != null) {
            mCallback.onLocation(lat, lon);
        }
    }
}

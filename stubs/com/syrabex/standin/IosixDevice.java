/*
 * Stand-in for the IOSIX BLE ELD (plain stand-in, no firmware): its data characteristic notifies
 * ASCII lines of "KEY:value" pairs separated by ';' (SPD km/h, RPM, ODO km, EH hours, LAT, LON),
 * cut into 20-byte notifications as a BLE link carries them.
 */
package com.syrabex.standin;

import com.syrabex.hodinv.eldlib.BTGatt.BtSmartUuid;

import java.util.Arrays;
import java.util.Locale;

public class IosixDevice extends BlePeripheral {
    private static final int CHUNK = 20;

    public IosixDevice() {
        super(BtSmartUuid.IOSIX_SERVICE.getUuid(), BtSmartUuid.IOSIX_DATA.getUuid());
    }

    @Override
    protected byte[][] packets() {
        byte[] line = String.format(Locale.US, "SPD:%.1f;RPM:%d;ODO:%.1f;EH:%.2f;LAT:%.6f;LON:%.6f\n",
                speedKmh, rpm, odometerKm, engineHours, latitude, longitude).getBytes();
        byte[][] parts = new byte[(line.length + CHUNK - 1) / CHUNK][];
        for (int i = 0; i < parts.length; i++) {
            parts[i] = Arrays.copyOfRange(line, i * CHUNK, Math.min(line.length, (i + 1) * CHUNK));
        }
        return parts;
    }
}

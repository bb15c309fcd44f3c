/*
 * Parses a BLE scan record into an immutable beacon value. fromScanData walks the advertising
 * structures and hands the first matching manufacturer frame to parseFrame. parseFrame builds the
 * UUID string and the numeric fields. Records that are null, truncated or hold no match yield null
 * rather than throwing.
 */
package com.syrabex.gorillatracks.services.ibeacon;

import android.bluetooth.BluetoothDevice;

/**
 * An iBeacon advertisement: manufacturer specific data (AD type 0xFF) of company 0x004C with
 * the 0x02 0x15 prefix, a 16-byte proximity UUID, big-endian major and minor, signed tx power.
 */
public class IBeacon {

    private static final int AD_TYPE_MANUFACTURER_DATA = 0xFF;
    /**
     * Minimum AD length for the frame: 1 type byte, 2 company bytes, 2 prefix bytes, 16 UUID
     * bytes, 2 major, 2 minor and 1 tx power byte add up to 26.
     */
    private static final int FRAME_LENGTH = 26;

    private final String mProximityUuid;
    private final int mMajor;
    private final int mMinor;
    private final int mTxPower;

    private IBeacon(String proximityUuid, int major, int minor, int txPower) {
        mProximityUuid = proximityUuid;
        mMajor = major;
        mMinor = minor;
        mTxPower = txPower;
    }

    /**
     * @return the beacon, or null when the scan record holds no iBeacon frame
     */
    public static IBeacon fromScanData(byte[] scanRecord, int rssi, BluetoothDevice device) {
        if (scanRecord == null) {
            return null;
        }
        int index = 0;
        while (index < scanRecord.length) {
            // Each structure is a length byte followed by that many bytes (type plus data), so the
            // next structure starts at index + 1 + length.
            int length = scanRecord[index] & 0xFF;
            // A zero length ends the significant data. A structure that would run past the array
            // also stops the scan, which keeps every read below in bounds.
            if (length == 0 || index + length >= scanRecord.length) {
                return null;
            }
            int start = index + 1;
            if ((scanRecord[start] & 0xFF) == AD_TYPE_MANUFACTURER_DATA && length >= FRAME_LENGTH
                    && scanRecord[start + 1] == 0x4C && scanRecord[start + 2] == 0x00
                    && scanRecord[start + 3] == 0x02 && scanRecord[start + 4] == 0x15) {
                // start + 5 skips the type, company and prefix bytes, and the length check
                // guarantees that 21 more bytes follow.
                return parseFrame(scanRecord, start + 5);
            }
            index = start + length;
        }
        return null;
    }

    private static IBeacon parseFrame(byte[] data, int offset) {
        StringBuilder uuid = new StringBuilder();
        for (int i = 0; i < 16; i++) {
            // Hyphens before bytes 4, 6, 8 and 10 give the 8-4-4-4-12 layout of lower-case hex.
            if (i == 4 || i == 6 || i == 8 || i == 10) {
                uuid.append('-');
            }
            uuid.append(String.format("%02x", data[offset + i] & 0xFF));
        }
        // Big-endian, so bytes 0x01 0x02 give 258.
        int major = ((data[offset + 16] & 0xFF) << 8) | (data[offset + 17] & 0xFF);
        int minor = ((data[offset + 18] & 0xFF) << 8) | (data[offset + 19] & 0xFF);
        // The tx power byte is widened with its sign, so 0xC5 becomes -59.
        return new IBeacon(uuid.toString(), major, minor, data[offset + 20]);
    }

    public String getProximityUuid() {
        return mProximityUuid;
    }

    public int getMajor() {
        return mMajor;
    }

    public int getMinor() {
        return mMinor;
    }

    public int getTxPower() {
        return mTxPower;
    }
}

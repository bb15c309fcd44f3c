/*
 * Names the GATT service, characteristic and descriptor UUIDs the library works with, each parsed
 * once into a UUID when the enum loads. getCharacteristicName maps a UUID string back to its
 * constant name.
 */
package com.syrabex.hodinv.eldlib.BTGatt;

import java.util.UUID;

/** Bluetooth LE services and characteristics of the supported devices. */
public enum BtSmartUuid {
    CLIENT_CHARACTERISTIC_CONFIG("00002902-0000-1000-8000-00805f9b34fb"),
    SIMMA_SERVICE("4439c0c0-bd26-11e4-aaa3-0002a5d5c51b"),
    SIMMA_RX_DATA("4439c0c1-bd26-11e4-aaa3-0002a5d5c51b"),
    SIMMA_TX_DATA("4439c0c2-bd26-11e4-aaa3-0002a5d5c51b"),
    IOSIX_SERVICE("5d7f0001-4c6e-4e3a-9b0f-0d2b6a3c1a10"),
    IOSIX_DATA("5d7f0002-4c6e-4e3a-9b0f-0d2b6a3c1a10"),
    IOSIX_FIRMWARE("5d7f0003-4c6e-4e3a-9b0f-0d2b6a3c1a10"),
    CALAMP_SPP_TX_DATA_UUID("f3b3dc01-0451-1126-4029-bab249ea4311");

    private final UUID mUuid;

    BtSmartUuid(String uuid) {
        // A malformed string here would make UUID.fromString throw and the whole enum fail to
        // initialize.
        mUuid = UUID.fromString(uuid);
    }

    public UUID getUuid() {
        return mUuid;
    }

    public static String getCharacteristicName(String uuid) {
        for (BtSmartUuid u : values()) {
            // UUID.toString gives lowercase hex, so the match ignores case to accept uppercase
            // input too.
            if (u.mUuid.toString().equalsIgnoreCase(uuid)) {
                return u.name();
            }
        }
        // An unknown or null input gives an empty string, not null.
        return "";
    }
}

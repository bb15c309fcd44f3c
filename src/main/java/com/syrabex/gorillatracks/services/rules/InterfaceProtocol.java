/*
 * Each constant carries an integer key, and fromId maps a key back to its constant, returning NONE
 * when none matches.
 */
package com.syrabex.gorillatracks.services.rules;

/**
 * ELD hardware and its protocols, by the vehicle's hardware device key.
 */
public enum InterfaceProtocol {
    NONE(0),
    J1939(1),
    OBD2(2),
    Simma(3),
    Geometris(4),
    IOSIX(5),
    CalAmpVanguard(6),
    CalAmpLMU3640(7),
    PT30(8);

    private final int mValue;

    InterfaceProtocol(int value) {
        mValue = value;
    }

    public int getValue() {
        return mValue;
    }

    /**
     * A linear search over the constants; for example, 3 gives Simma and 42 gives NONE.
     */
    public static InterfaceProtocol fromId(int id) {
        for (InterfaceProtocol protocol : values()) {
            if (protocol.mValue == id) {
                return protocol;
            }
        }
        return NONE;
    }
}

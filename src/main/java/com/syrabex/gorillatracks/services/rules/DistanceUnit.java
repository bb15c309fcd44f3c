/*
 * Distance units, each with the text it is stored under; fromString looks a unit up again by that
 * text.
 */
package com.syrabex.gorillatracks.services.rules;

public enum DistanceUnit {
    MILES("miles"),
    KM("km");

    private final String mValue;

    DistanceUnit(String value) {
        mValue = value;
    }

    public String getValue() {
        return mValue;
    }

    /** The unit stored under value; MILES for anything else. */
    public static DistanceUnit fromString(String value) {
        for (DistanceUnit unit : values()) {
            // A null value also ends with MILES, because equals(null) is false.
            if (unit.mValue.equals(value)) {
                return unit;
            }
        }
        return MILES;
    }
}

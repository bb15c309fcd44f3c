/*
 * Asset kinds, each with its text value; Vehicle is the only one defined.
 */
package com.syrabex.gorillatracks.services.rules;

public enum AssetType {
    VEHICLE("Vehicle");

    private final String mValue;

    AssetType(String value) {
        mValue = value;
    }

    public String getValue() {
        return mValue;
    }
}

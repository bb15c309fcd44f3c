package com.syrabex.gorillatracks.services.enums;

/**
 * Whether the driver works with a vehicle. Stored by value; 1 is the default.
 */
public enum VehicleState {
    VEHICLE(1),
    NON_VEHICLE(2);

    private final int mValue;

    VehicleState(int value) {
        mValue = value;
    }

    public int getValue() {
        return mValue;
    }

    public static VehicleState getVehicleState(int value) {
        for (VehicleState state : values()) {
            if (state.mValue == value) {
                return state;
            }
        }
        return VEHICLE;
    }
}

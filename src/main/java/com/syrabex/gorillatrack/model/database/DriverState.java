package com.syrabex.gorillatrack.model.database;

/**
 * The driver's duty status, in the FMCSA order. The order is part of the contract: the state
 * travels as its ordinal in parcels and intents.
 */
public enum DriverState {
    OffDuty(1, "OFF_DUTY"),
    SleepingBerth(2, "SLEEPER"),
    Driving(3, "DRIVING"),
    OnDuty(4, "ON_DUTY");

    private final int mValue;
    private final String mNetworkName;

    DriverState(int value, String networkName) {
        mValue = value;
        mNetworkName = networkName;
    }

    /** The FMCSA duty-status event code. */
    public int getValue() {
        return mValue;
    }

    /** The name the fleet server uses for this state. */
    public String getNetworkName() {
        return mNetworkName;
    }

    /** The index of this state's button on the dashboard: Driving, On Duty, Off Duty, Sleeper. */
    public static int getTabByIndex(DriverState state) {
        switch (state) {
            case Driving: return 0;
            case OnDuty: return 1;
            case OffDuty: return 2;
            default: return 3;
        }
    }
}

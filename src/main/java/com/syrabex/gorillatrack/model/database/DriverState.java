package com.syrabex.gorillatrack.model.database;

/**
 * The driver's duty status, in the FMCSA order. The order is part of the contract: the state
 * travels as its ordinal in parcels and intents.
 */
public enum DriverState {
    OffDuty("OFF_DUTY"),
    SleepingBerth("SLEEPER"),
    Driving("DRIVING"),
    OnDuty("ON_DUTY");

    private final String mNetworkName;

    DriverState(String networkName) {
        mNetworkName = networkName;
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

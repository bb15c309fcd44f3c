package com.syrabex.gorillatrack.model.eld;

import java.io.Serializable;

/**
 * One reading of the ELD: speed, odometer and engine hours; -1 where the device has not sent one.
 */
public class EldData implements Serializable {

    private final double mSpeed;
    private final double mOdometer;
    private final double mEngineHours;

    public EldData(double speed, double odometer, double engineHours) {
        mSpeed = speed;
        mOdometer = odometer;
        mEngineHours = engineHours;
    }

    public double getSpeed() {
        return mSpeed;
    }

    public double getOdometer() {
        return mOdometer;
    }

    public double getEngineHours() {
        return mEngineHours;
    }
}

/*
 * A process-wide singleton holding the latest PT30 TelemetryEvent in a volatile field.
 * getEventDetails copies that field to a local first, so a concurrent update cannot swap the event
 * partway through the text, and it returns an empty string when no event has been stored.
 */
package com.syrabex.hodinv.eldlib.application.PT30Hardware;

import com.pt.sdk.TelemetryEvent;

/** The last telemetry event the PT30 sent. */
public class AtlasDataInfo {
    public enum PTFWUpdateStatus {
        COMPLETED,
        FAILED,
        UPDATING
    }

    private static final AtlasDataInfo sInstance = new AtlasDataInfo();

    public volatile TelemetryEvent mLastEvent;

    public static AtlasDataInfo getInstance() {
        return sInstance;
    }

    public String getEventDetails() {
        TelemetryEvent e = mLastEvent;
        if (e == null) {
            return "";
        }
        return e.mEvent + " seq=" + e.mSeq + " rpm=" + e.mRpm + " speed=" + e.mVelocity + " odometer=" + e.mOdometer
                + " hours=" + e.mEngineHours + " at " + e.mDateTime;
    }
}

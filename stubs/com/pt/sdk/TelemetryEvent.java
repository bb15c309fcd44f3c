/* Stand-in for the PacificTrack PT30 SDK (not served): only what EldApplication uses. */
package com.pt.sdk;

/** One telemetry event of the tracker; odometer in km, velocity in km/h. */
public class TelemetryEvent {
    public enum Event {
        EV_PERIODIC,
        EV_ENGINE_ON,
        EV_ENGINE_OFF
    }

    public Event mEvent;
    public String mSeq;
    public boolean mIsLive;
    public String mObd2;
    public GeolocParam mGeoloc;
    public DateTimeParam mDateTime;
    public Integer mRpm;
    public Integer mVelocity;
    public Double mOdometer;
    public Double mEngineHours;
}

/*
 * Holds one decoded unidentified-driving record. Position, date and time strings, odometer, engine
 * speed, engine hours and road speed are fixed in the constructor. The event id is set afterwards
 * with setEventId and stays 0 until then. GeometrisManager.decode fills it from a 0x11 packet,
 * passing latitude and longitude already divided by 1e7 and date and time formatted in UTC.
 */
package com.syrabex.hodinv.eldlib.application;

/** One unidentified-driving record: date "MM-dd-yyyy" and time "HH:mm:ss" in UTC. */
public class EldBatchData {
    private final double mLatMin;
    private final double mLonMin;
    private final String mDate;
    private final String mTime;
    private final int mOdometer;
    private final int mEnginSpeed;
    private final int mEngineHours;
    private final int mRoadSpeed;
    /**
     * Not final because decode sets it only after the record object is built.
     */
    private int mEventId;

    public EldBatchData(double latMin, double lonMin, String date, String time, int odometer, int enginSpeed,
                        int engineHours, int roadSpeed) {
        mLatMin = latMin;
        mLonMin = lonMin;
        mDate = date;
        mTime = time;
        mOdometer = odometer;
        mEnginSpeed = enginSpeed;
        mEngineHours = engineHours;
        mRoadSpeed = roadSpeed;
    }

    public double getLatMin() {
        return mLatMin;
    }

    public double getLonMin() {
        return mLonMin;
    }

    public String getDate() {
        return mDate;
    }

    public String getTime() {
        return mTime;
    }

    public int getOdometer() {
        return mOdometer;
    }

    public int getEnginSpeed() {
        return mEnginSpeed;
    }

    public int getEngineHours() {
        return mEngineHours;
    }

    public int getRoadSpeed() {
        return mRoadSpeed;
    }

    public int getEventId() {
        return mEventId;
    }

    public void setEventId(int eventId) {
        mEventId = eventId;
    }
}

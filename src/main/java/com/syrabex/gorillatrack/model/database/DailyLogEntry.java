/*
 * Maps one duty-status entry of a daily log to the daily_log_entries table. An entry records the
 * state, the minute it starts, an optional location and note, the oil-field-waiting and ELD flags,
 * and the odometer. The idDailyLog foreign column ties each entry to its DailyLog, whose eager
 * collection gathers them.
 */
package com.syrabex.gorillatrack.model.database;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * One duty-status entry of a daily log.
 */
@DatabaseTable(tableName = "daily_log_entries")
public class DailyLogEntry {

    @DatabaseField(generatedId = true, columnName = "id")
    private Long mId;

    /**
     * Only the parent's id is stored; without foreignAutoRefresh, an entry that is read back holds
     * a DailyLog with just its id filled.
     */
    @DatabaseField(foreign = true, columnName = "idDailyLog")
    private DailyLog mDailyLog;

    /**
     * ORMLite stores an enum by its name by default, so renaming a DriverState constant makes
     * stored rows unreadable.
     */
    @DatabaseField(columnName = "state")
    private DriverState mState;

    /** Minutes since the day's midnight. */
    @DatabaseField(columnName = "startTime")
    private int mStartTime;

    @DatabaseField(columnName = "location")
    private String mLocation;

    @DatabaseField(columnName = "note")
    private String mNote;

    @DatabaseField(columnName = "oilFieldWaiting")
    private boolean mOilFieldWaiting;

    /** Recorded automatically from the ELD's motion rather than by the driver. */
    @DatabaseField(columnName = "eld")
    private boolean mEld;

    @DatabaseField(columnName = "odometer")
    private double mOdometer;

    DailyLogEntry() {
    }

    /**
     * Location and note stay null and the ELD flag stays false until their setters run.
     */
    public DailyLogEntry(DailyLog dailyLog, DriverState state, int startTime, boolean oilFieldWaiting, double odometer) {
        mDailyLog = dailyLog;
        mState = state;
        mStartTime = startTime;
        mOilFieldWaiting = oilFieldWaiting;
        mOdometer = odometer;
    }

    public DriverState getState() {
        return mState;
    }

    public int getStartTime() {
        return mStartTime;
    }

    public String getLocation() {
        return mLocation;
    }

    public void setLocation(String location) {
        mLocation = location;
    }

    public String getNote() {
        return mNote;
    }

    public void setNote(String note) {
        mNote = note;
    }

    public boolean isOilFieldWaiting() {
        return mOilFieldWaiting;
    }

    public boolean isEld() {
        return mEld;
    }

    public void setEld(boolean eld) {
        mEld = eld;
    }
}

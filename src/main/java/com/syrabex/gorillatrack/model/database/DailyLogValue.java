/*
 * Maps one timed value of a daily log to daily_log_values. Each value holds its kind, a text
 * value, the minute it was recorded, and the engine hours and odometer at that moment. Only the
 * value has a getter; the other fields are written through setters and read back by the database.
 */
package com.syrabex.gorillatrack.model.database;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A value recorded in a daily log at a minute of the day (engine on/off, ELD tampered).
 */
@DatabaseTable(tableName = "daily_log_values")
public class DailyLogValue {

    @DatabaseField(generatedId = true, columnName = "id")
    private Long mId;

    /**
     * Stored as the log's id; without foreignAutoRefresh, a value that is read back holds a
     * DailyLog with only its id filled.
     */
    @DatabaseField(foreign = true, columnName = "idDailyLog")
    private DailyLog mDailyLog;

    /**
     * Stored by constant name, so renaming a DailyLogValueType constant breaks stored rows.
     */
    @DatabaseField(columnName = "type")
    private DailyLogValueType mType;

    @DatabaseField(columnName = "value")
    private String mValue;

    @DatabaseField(columnName = "valueTime")
    private int mValueTime;

    @DatabaseField(columnName = "engineHours")
    private double mEngineHours;

    @DatabaseField(columnName = "odometer")
    private double mOdometer;

    DailyLogValue() {
    }

    /**
     * The type stays null and the time, engine hours and odometer stay 0 until their setters run.
     */
    public DailyLogValue(DailyLog dailyLog) {
        mDailyLog = dailyLog;
    }

    public String getValue() {
        return mValue;
    }

    public void setValue(String value) {
        mValue = value;
    }

    public void setType(DailyLogValueType type) {
        mType = type;
    }

    public void setValueTime(int valueTime) {
        mValueTime = valueTime;
    }

    public void setEngineHours(double engineHours) {
        mEngineHours = engineHours;
    }

    public void setOdometer(double odometer) {
        mOdometer = odometer;
    }
}

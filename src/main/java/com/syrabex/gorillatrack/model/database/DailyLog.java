/*
 * Maps one driver's log for one date to the daily_logs table through ORMLite. Its duty-status
 * entries arrive through a foreign collection that is filled when the log is read. The log also
 * keeps an ELD authentication value, a trailers string and a signed flag. The public constructor
 * sets only the driver and the date, and the database assigns the id on insert.
 */
package com.syrabex.gorillatrack.model.database;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Collection;

@DatabaseTable(tableName = "daily_logs")
public class DailyLog {

    @DatabaseField(generatedId = true, columnName = "id")
    private Long mId;

    @DatabaseField(columnName = "eldAuthValue")
    private String mEldAuthValue;

    /**
     * eager = true loads every DailyLogEntry whose idDailyLog column holds this log's id whenever
     * the log itself is read.
     */
    @ForeignCollectionField(eager = true)
    private Collection<DailyLogEntry> mEntries;

    @DatabaseField(columnName = "idDriver")
    private Long mDriverId;

    /** "yyyy-MM-dd" */
    @DatabaseField(columnName = "date")
    private String mDate;

    @DatabaseField(columnName = "trailers")
    private String mTrailers;

    /** Whether the driver has certified the log with a signature. */
    @DatabaseField(columnName = "signed")
    private boolean mSigned;

    /**
     * ORMLite uses this no-argument constructor to build rows read from the table before it fills
     * the fields.
     */
    DailyLog() {
    }

    public DailyLog(Long driverId, String date) {
        mDriverId = driverId;
        mDate = date;
    }

    public Long getId() {
        return mId;
    }

    public String getEldAuthValue() {
        return mEldAuthValue;
    }

    public void setEldAuthValue(String eldAuthValue) {
        mEldAuthValue = eldAuthValue;
    }

    /**
     * Returns the loaded collection itself; on a log just made with the public constructor it is
     * still null.
     */
    public Collection<DailyLogEntry> getEntries() {
        return mEntries;
    }

    public String getDate() {
        return mDate;
    }

    public void setTrailers(String trailers) {
        mTrailers = trailers;
    }

    public boolean isSigned() {
        return mSigned;
    }

    public void setSigned(boolean signed) {
        mSigned = signed;
    }
}

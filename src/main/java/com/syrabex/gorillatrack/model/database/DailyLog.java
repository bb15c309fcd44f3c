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

    @ForeignCollectionField(eager = true)
    private Collection<DailyLogEntry> mEntries;

    public Long getId() {
        return mId;
    }

    public String getEldAuthValue() {
        return mEldAuthValue;
    }

    public void setEldAuthValue(String eldAuthValue) {
        mEldAuthValue = eldAuthValue;
    }

    public Collection<DailyLogEntry> getEntries() {
        return mEntries;
    }
}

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

    @DatabaseField(foreign = true, columnName = "idDailyLog")
    private DailyLog mDailyLog;
}

/*
 * Keeps one process-wide ORMLite helper for the gorilla.db SQLite file and hands out its DAOs.
 * init must run before getInstance, which returns null until then; a second init closes the old
 * helper and replaces it, so DAOs taken earlier belong to the closed one. Every class in TABLES
 * gets a table when the file is first created, and upgrades change nothing. DAO getters go through
 * ORMLite's getDao, and only the daily-log one turns its SQLException into an unchecked exception.
 */
package com.syrabex.gorillatracks.services.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;
import com.syrabex.gorillatrack.model.database.Accident;
import com.syrabex.gorillatrack.model.database.DailyLog;
import com.syrabex.gorillatrack.model.database.DailyLogEntry;
import com.syrabex.gorillatrack.model.database.DailyLogValue;
import com.syrabex.gorillatrack.model.database.EldDocument;
import com.syrabex.gorillatrack.model.database.FuelInfo;
import com.syrabex.gorillatrack.model.database.Inspection;
import com.syrabex.gorillatrack.model.database.PartDetails;
import com.syrabex.gorillatrack.model.database.Trailer;
import com.syrabex.gorillatrack.model.database.User;
import com.syrabex.gorillatrack.model.database.Vehicle;
import com.syrabex.gorillatrack.model.database.WorkOrder;

import java.sql.SQLException;

/**
 * The app's SQLite database, through ORMLite. GorillaApplication opens it.
 */
public class DatabaseProvider extends OrmLiteSqliteOpenHelper {

    private static final String DATABASE_NAME = "gorilla.db";
    /**
     * SQLiteOpenHelper stores this in the file, and only a higher value triggers onUpgrade.
     */
    private static final int DATABASE_VERSION = 1;
    /**
     * onCreate makes a table for each class, in this order, only when the database file is new;
     * for an existing file a class added here gets no table, as onUpgrade is empty.
     */
    private static final Class<?>[] TABLES = {DailyLog.class, DailyLogEntry.class, DailyLogValue.class,
            User.class, Vehicle.class, Trailer.class, Inspection.class, WorkOrder.class, PartDetails.class,
            Accident.class, FuelInfo.class, EldDocument.class};

    private static DatabaseProvider sInstance;

    private DatabaseProvider(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Synchronized with getInstance on the class, so a caller never sees a half-replaced instance;
     * the old helper is closed before the new one is assigned.
     */
    public static synchronized void init(Context context) {
        if (sInstance != null) {
            sInstance.close();
        }
        // The application context keeps this long-lived helper from holding on to an Activity.
        sInstance = new DatabaseProvider(context.getApplicationContext());
    }

    public static synchronized DatabaseProvider getInstance() {
        return sInstance;
    }

    @Override
    public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
        try {
            for (Class<?> table : TABLES) {
                TableUtils.createTable(connectionSource, table);
            }
        } catch (SQLException e) {
            // onCreate cannot throw SQLException, so a failed table creation surfaces unchecked
            // and opening the database fails.
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion) {
    }

    /** Unchecked, unlike the other DAOs: DrivingFragment builds its query outside a try. */
    public Dao<DailyLog, Long> getDailyLogDao() {
        try {
            return getDao(DailyLog.class);
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    public Dao<DailyLogValue, Long> getDailyLogValueDao() throws SQLException {
        return getDao(DailyLogValue.class);
    }

    public Dao<User, Long> getUserDao() throws SQLException {
        return getDao(User.class);
    }

    public Dao<Vehicle, Long> getVehicleDao() throws SQLException {
        return getDao(Vehicle.class);
    }

    public Dao<WorkOrder, Long> getWorkOrderDao() throws SQLException {
        return getDao(WorkOrder.class);
    }

    public Dao<PartDetails, Long> getPartsDao() throws SQLException {
        return getDao(PartDetails.class);
    }

    public Dao<Accident, Long> getAccidentDao() throws SQLException {
        return getDao(Accident.class);
    }

    public Dao<FuelInfo, Long> getFuelInfoDao() throws SQLException {
        return getDao(FuelInfo.class);
    }

    public Dao<EldDocument, Long> getEldDocumentDao() throws SQLException {
        return getDao(EldDocument.class);
    }
}

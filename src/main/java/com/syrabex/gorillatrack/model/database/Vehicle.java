/*
 * Maps a vehicle row with its name, VIN, type, ELD hardware key and the trailers linked to it.
 * getHardwareDeviceKey reads the vehicle id that PreferencesHelper keeps, loads that row through
 * DatabaseProvider's DAO, and returns the key field directly, because no instance getter exposes
 * the key.
 */
package com.syrabex.gorillatrack.model.database;

import android.content.Context;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;
import com.syrabex.gorillatracks.services.database.DatabaseProvider;
import com.syrabex.gorillatracks.services.rules.PreferencesHelper;
import com.syrabex.gorillatracks.services.rules.VehicleType;

import java.sql.SQLException;
import java.util.Collection;

@DatabaseTable(tableName = "vehicles")
public class Vehicle {

    @DatabaseField(id = true, columnName = "id")
    private Long mId;

    @DatabaseField(columnName = "name")
    private String mName;

    @DatabaseField(columnName = "vin")
    private String mVIN;

    /**
     * Stored by constant name, so renaming a VehicleType constant breaks stored rows.
     */
    @DatabaseField(columnName = "type")
    private VehicleType mType;

    /**
     * Because this is an int, a row stored without a key reads back as 0, the same value returned
     * when no vehicle is found.
     */
    @DatabaseField(columnName = "hardwareDeviceKey")
    private int mHardwareDeviceKey;

    /**
     * Loads every trailer whose idVehicle column holds this vehicle's id whenever the vehicle is
     * read.
     */
    @ForeignCollectionField(eager = true)
    private Collection<Trailer> mTrailersInUse;

    public Long getId() {
        return mId;
    }

    public String getName() {
        return mName;
    }

    public String getVIN() {
        return mVIN;
    }

    public VehicleType getType() {
        return mType;
    }

    public Collection<Trailer> getTrailersInUse() {
        return mTrailersInUse;
    }

    /** The ELD hardware key of the vehicle stored as the driver's; 0 when there is none. */
    public static int getHardwareDeviceKey(Context context) {
        try {
            // queryForId returns null when no row has that id, and the check below turns that case
            // into 0.
            Vehicle vehicle = DatabaseProvider.getInstance().getVehicleDao()
                    .queryForId(new PreferencesHelper(context).getVehicleId());
            return vehicle != null ? vehicle.mHardwareDeviceKey : 0;
        } catch (SQLException e) {
            return 0;
        }
    }
}

/*
 * Maps a trailer row with a caller-set id, a name and a VIN. Its idVehicle column places it in
 * that vehicle's trailers-in-use collection.
 */
package com.syrabex.gorillatrack.model.database;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A trailer; attached to the vehicle that has it in use.
 */
@DatabaseTable(tableName = "trailers")
public class Trailer {

    @DatabaseField(id = true, columnName = "id")
    private Long mId;

    @DatabaseField(columnName = "name")
    private String mName;

    @DatabaseField(columnName = "vin")
    private String mVIN;

    /**
     * Not auto-refreshed, so a trailer that is read back holds a Vehicle with only its id filled.
     */
    @DatabaseField(foreign = true, columnName = "idVehicle")
    private Vehicle mVehicle;

    public String getName() {
        return mName;
    }

    public String getVIN() {
        return mVIN;
    }
}

/*
 * Maps an inspection whose id is set by the caller rather than generated, together with its
 * vehicle and a list of file names. The vehicle is reloaded from its table each time an inspection
 * is read.
 */
package com.syrabex.gorillatrack.model.database;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.ArrayList;
import java.util.List;

@DatabaseTable(tableName = "inspections")
public class Inspection {

    @DatabaseField(id = true, columnName = "id")
    private Long mId;

    @DatabaseField(foreign = true, foreignAutoRefresh = true, columnName = "idVehicle")
    private Vehicle mVehicle;

    /**
     * SERIALIZABLE stores the whole ArrayList as one serialized value, so the field's type must
     * stay serializable.
     */
    @DatabaseField(columnName = "files", dataType = DataType.SERIALIZABLE)
    private ArrayList<String> mFiles;

    public Long getId() {
        return mId;
    }

    public Vehicle getVehicle() {
        return mVehicle;
    }

    /** The inspection's photo and sound file names; empty when it has none. */
    public static List<String> getAllFilesList(Inspection inspection) {
        // Returns the stored list itself rather than a copy, so changing it changes the
        // inspection; a null list gives a fresh empty one.
        return inspection.mFiles != null ? inspection.mFiles : new ArrayList<String>();
    }
}

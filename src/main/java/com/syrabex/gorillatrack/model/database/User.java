/*
 * Maps a user row keyed by a caller-set id, with the user's first name, last name and assigned
 * vehicle.
 */
package com.syrabex.gorillatrack.model.database;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "users")
public class User {

    @DatabaseField(id = true, columnName = "id")
    private Long mId;

    @DatabaseField(columnName = "firstName")
    private String mFirstName;

    @DatabaseField(columnName = "lastName")
    private String mLastName;

    /**
     * foreignAutoRefresh makes ORMLite query the vehicles table each time a user is read, so
     * getVehicle returns a filled Vehicle, or null when the column is empty.
     */
    @DatabaseField(foreign = true, foreignAutoRefresh = true, columnName = "idVehicle")
    private Vehicle mVehicle;

    public Long getId() {
        return mId;
    }

    public String getFirstName() {
        return mFirstName;
    }

    public String getLastName() {
        return mLastName;
    }

    public Vehicle getVehicle() {
        return mVehicle;
    }
}

/*
 * Maps one row of the fuel_infos table: a database-generated id, the driver's id and a resend
 * flag, with no accessors.
 */
package com.syrabex.gorillatrack.model.database;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "fuel_infos")
public class FuelInfo {

    @DatabaseField(generatedId = true, columnName = "id")
    private Long mId;

    @DatabaseField(columnName = "idDriver")
    private Long mIdDriver;

    @DatabaseField(columnName = "resend")
    private boolean mResend;
}

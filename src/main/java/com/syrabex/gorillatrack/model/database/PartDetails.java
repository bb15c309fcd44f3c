/*
 * Maps one part line of a work order to the parts table. The constructor takes the part's id,
 * name, quantity and unit price, and setWorkorder links the part to the work order whose eager
 * collection holds it. The class is Serializable, but its work-order link is transient.
 */
package com.syrabex.gorillatrack.model.database;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

/**
 * A part used on a work order, with its quantity and unit price.
 */
@DatabaseTable(tableName = "parts")
public class PartDetails implements Serializable {

    @DatabaseField(generatedId = true, columnName = "id")
    private Long mId;

    @DatabaseField(columnName = "partId")
    private Long mPartId;

    @DatabaseField(columnName = "partName")
    private String mPartName;

    @DatabaseField(columnName = "partQuantity")
    private int mPartQuantity;

    @DatabaseField(columnName = "partPrice")
    private double mPartPrice;

    /**
     * transient keeps the back link out of Java serialization, so a deserialized part comes back
     * without its work order.
     */
    @DatabaseField(foreign = true, columnName = "idWorkOrder")
    private transient WorkOrder mWorkorder;

    PartDetails() {
    }

    /**
     * The part's own row id is left null here and is filled by the database on insert.
     */
    public PartDetails(Long partId, String partName, int partQuantity, double partPrice) {
        mPartId = partId;
        mPartName = partName;
        mPartQuantity = partQuantity;
        mPartPrice = partPrice;
    }

    public Long getPartId() {
        return mPartId;
    }

    public String getPartName() {
        return mPartName;
    }

    public int getPartQuantity() {
        return mPartQuantity;
    }

    public double getPartPrice() {
        return mPartPrice;
    }

    /**
     * Without this link the idWorkOrder column stays null and the part appears in no work order's
     * parts collection.
     */
    public void setWorkorder(WorkOrder workorder) {
        mWorkorder = workorder;
    }
}

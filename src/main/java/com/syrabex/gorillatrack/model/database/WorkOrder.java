/*
 * Maps a mechanic's work order to work_orders. A work order holds its state, the unit it covers
 * (vehicle or trailer, with unitType as text), the inspection behind it, the reporter, dates,
 * costs, concern, cause and correction texts, recipeImage entries and parts. The vehicle, trailer
 * and inspection are reloaded from their tables on every read, and the parts come eagerly through
 * PartDetails' idWorkOrder column. Most fields have a getter and a setter, but the resend flag can
 * only be set.
 */
package com.syrabex.gorillatrack.model.database;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.ArrayList;
import java.util.Collection;

/**
 * A mechanic's work order on a vehicle or trailer. Dates are "yyyy-MM-dd" strings.
 */
@DatabaseTable(tableName = "work_orders")
public class WorkOrder {

    /**
     * The id is set by the caller rather than generated, and this class has no setter for it, so
     * the value must already be in place on any row that is created.
     */
    @DatabaseField(id = true, columnName = "id")
    private Long mId;

    /**
     * Stored by constant name, so renaming a WorkOrderState constant breaks stored rows.
     */
    @DatabaseField(columnName = "state")
    private WorkOrderState mState;

    @DatabaseField(columnName = "unitType")
    private String mUnitType;

    /**
     * Each of the three auto-refreshed links adds one query per read whenever its column is
     * filled.
     */
    @DatabaseField(foreign = true, foreignAutoRefresh = true, columnName = "idVehicle")
    private Vehicle mVehicle;

    @DatabaseField(foreign = true, foreignAutoRefresh = true, columnName = "idTrailer")
    private Trailer mTrailer;

    @DatabaseField(foreign = true, foreignAutoRefresh = true, columnName = "idInspection")
    private Inspection mInspection;

    @DatabaseField(columnName = "inspectionPdf")
    private String mInspectionPdf;

    @DatabaseField(columnName = "serviceType")
    private String mServiceType;

    @DatabaseField(columnName = "reporterName")
    private String mReporterName;

    /**
     * Dates are stored as text, and the "yyyy-MM-dd" form makes text order match date order; for
     * example, "2023-09-30" sorts before "2023-10-01".
     */
    @DatabaseField(columnName = "createDate")
    private String mCreateDate;

    @DatabaseField(columnName = "beginDate")
    private String mBeginDate;

    @DatabaseField(columnName = "endDate")
    private String mEndDate;

    /**
     * Mileage is kept as text, so it must be parsed before any arithmetic.
     */
    @DatabaseField(columnName = "mileage")
    private String mMileage;

    /**
     * These are boxed Doubles, so null means no value was recorded, which is different from 0.0;
     * unboxing a null one throws NullPointerException.
     */
    @DatabaseField(columnName = "cost")
    private Double mCost;

    /**
     * Nothing here keeps the cost equal to the labour cost plus the parts cost; all three are
     * stored independently.
     */
    @DatabaseField(columnName = "labourCost")
    private Double mLabourCost;

    @DatabaseField(columnName = "partsCost")
    private Double mPartsCost;

    @DatabaseField(columnName = "note")
    private String mNote;

    @DatabaseField(columnName = "concern")
    private String mConcern;

    @DatabaseField(columnName = "cause")
    private String mCause;

    @DatabaseField(columnName = "correction")
    private String mCorrection;

    /**
     * SERIALIZABLE stores the list as one serialized value, which is why the field and its setter
     * take an ArrayList.
     */
    @DatabaseField(columnName = "recipeImage", dataType = DataType.SERIALIZABLE)
    private ArrayList<String> mRecipeImage;

    @DatabaseField(columnName = "resend")
    private boolean mResend;

    /**
     * Loads every PartDetails row whose idWorkOrder column holds this order's id whenever the
     * order is read.
     */
    @ForeignCollectionField(eager = true)
    private Collection<PartDetails> mParts;

    public Long getId() {
        return mId;
    }

    public WorkOrderState getState() {
        return mState;
    }

    public void setState(WorkOrderState state) {
        mState = state;
    }

    public String getUnitType() {
        return mUnitType;
    }

    public Vehicle getVehicle() {
        return mVehicle;
    }

    public Trailer getTrailer() {
        return mTrailer;
    }

    public Inspection getInspection() {
        return mInspection;
    }

    public String getInspectionPdf() {
        return mInspectionPdf;
    }

    public String getServiceType() {
        return mServiceType;
    }

    public String getReporterName() {
        return mReporterName;
    }

    public String getCreateDate() {
        return mCreateDate;
    }

    public String getBeginDate() {
        return mBeginDate;
    }

    public void setBeginDate(String beginDate) {
        mBeginDate = beginDate;
    }

    public String getEndDate() {
        return mEndDate;
    }

    public void setEndDate(String endDate) {
        mEndDate = endDate;
    }

    public String getMileage() {
        return mMileage;
    }

    public void setMileage(String mileage) {
        mMileage = mileage;
    }

    public Double getCost() {
        return mCost;
    }

    public void setCost(Double cost) {
        mCost = cost;
    }

    public Double getLabourCost() {
        return mLabourCost;
    }

    public void setLabourCost(Double labourCost) {
        mLabourCost = labourCost;
    }

    public Double getPartsCost() {
        return mPartsCost;
    }

    public void setPartsCost(Double partsCost) {
        mPartsCost = partsCost;
    }

    public String getNote() {
        return mNote;
    }

    public void setNote(String note) {
        mNote = note;
    }

    public String getConcern() {
        return mConcern;
    }

    public void setConcern(String concern) {
        mConcern = concern;
    }

    public String getCause() {
        return mCause;
    }

    public void setCause(String cause) {
        mCause = cause;
    }

    public String getCorrection() {
        return mCorrection;
    }

    public void setCorrection(String correction) {
        mCorrection = correction;
    }

    /**
     * Returns the stored list itself, which can be null.
     */
    public ArrayList<String> getRecipeImage() {
        return mRecipeImage;
    }

    public void setRecipeImage(ArrayList<String> recipeImage) {
        mRecipeImage = recipeImage;
    }

    public void setResend(boolean resend) {
        mResend = resend;
    }

    public Collection<PartDetails> getParts() {
        return mParts;
    }

    /**
     * This only replaces the field; each part is tied to the order through its own idWorkOrder
     * column, which is set with PartDetails.setWorkorder.
     */
    public void setParts(Collection<PartDetails> parts) {
        mParts = parts;
    }
}

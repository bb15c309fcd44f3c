package com.syrabex.gorillatrack.model.network;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/** A co-driver request: the driver who asks to drive with the current one. */
public class ApprovedCoDriverDetails implements Serializable {

    @SerializedName("driverName")
    private String mDriverName;

    public String getDriverName() {
        return mDriverName;
    }
}

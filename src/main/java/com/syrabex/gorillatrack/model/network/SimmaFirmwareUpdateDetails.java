/*
 * Gson model of whether a firmware update is needed; a missing key reads as false.
 */
package com.syrabex.gorillatrack.model.network;

import com.google.gson.annotations.SerializedName;

public class SimmaFirmwareUpdateDetails {

    @SerializedName("isFirmwareUpdateNeeded")
    private boolean mIsFirmwareUpdateNeeded;

    public boolean ismIsFirmwareUpdateNeeded() {
        return mIsFirmwareUpdateNeeded;
    }
}

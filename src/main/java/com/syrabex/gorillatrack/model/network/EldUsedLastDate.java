/*
 * Outgoing Gson body naming a user id and a last-used date as text, filled only through the two
 * setters.
 */
package com.syrabex.gorillatrack.model.network;

import com.google.gson.annotations.SerializedName;

public class EldUsedLastDate {

    @SerializedName("lastEldUsedDate")
    private String mLastEldUsedDate;

    @SerializedName("userId")
    private Long mUserId;

    public void setLastEldUsedDate(String lastEldUsedDate) {
        mLastEldUsedDate = lastEldUsedDate;
    }

    public void setUserId(Long userId) {
        mUserId = userId;
    }
}

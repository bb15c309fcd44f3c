/*
 * Gson model of extra settings; the showOW flag stays null when absent.
 */
package com.syrabex.gorillatrack.model.network;

import com.google.gson.annotations.SerializedName;

public class AdditionalSettings {

    @SerializedName("showOW")
    private Boolean mShowOW;

    public Boolean getShowOW() {
        return mShowOW;
    }
}

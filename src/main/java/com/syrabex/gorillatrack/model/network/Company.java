/*
 * Gson model of a company, read for its time zone text as sent.
 */
package com.syrabex.gorillatrack.model.network;

import com.google.gson.annotations.SerializedName;

public class Company {

    @SerializedName("timeZone")
    private String mTimeZone;

    public String getTimeZone() {
        return mTimeZone;
    }
}

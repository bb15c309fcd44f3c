/*
 * Gson model of a reply holding a day and a response, both kept as raw text.
 */
package com.syrabex.gorillatrack.model.network;

import com.google.gson.annotations.SerializedName;

public class FmscaLastDateResponse {

    @SerializedName("day")
    private String mDay;

    @SerializedName("response")
    private String mResponse;

    public String getDay() {
        return mDay;
    }

    public String getResponse() {
        return mResponse;
    }
}

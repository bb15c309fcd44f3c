/*
 * Gson model of a user: the server id and the nested Company, each null when absent.
 */
package com.syrabex.gorillatrack.model.network;

import com.google.gson.annotations.SerializedName;

public class User {

    @SerializedName("id")
    private Long mId;

    @SerializedName("company")
    private Company mCompany;

    public Long getId() {
        return mId;
    }

    public Company getCompany() {
        return mCompany;
    }
}

/*
 * Outgoing Gson body pairing an id with a list of InventoryItem parts, filled only through the two
 * setters.
 */
package com.syrabex.gorillatrack.model.network;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class WorkOrderInventory {

    @SerializedName("id")
    private Long mId;

    @SerializedName("parts")
    private List<InventoryItem> mParts;

    public void setId(Long id) {
        mId = id;
    }

    public void setParts(List<InventoryItem> parts) {
        mParts = parts;
    }
}

/*
 * A part entry with its id, quantity, name and price, set once by the constructor and written by
 * Gson under the annotated keys; it has no getters.
 */
package com.syrabex.gorillatrack.model.network;

import com.google.gson.annotations.SerializedName;

public class InventoryItem {

    @SerializedName("partId")
    private Long mPartId;

    @SerializedName("quantity")
    private int mQuantity;

    @SerializedName("name")
    private String mName;

    @SerializedName("price")
    private double mPrice;

    public InventoryItem(Long partId, int quantity, String name, double price) {
        mPartId = partId;
        mQuantity = quantity;
        mName = name;
        mPrice = price;
    }
}

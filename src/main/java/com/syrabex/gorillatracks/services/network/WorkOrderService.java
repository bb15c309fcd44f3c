package com.syrabex.gorillatracks.services.network;

import com.syrabex.gorillatrack.model.network.WorkOrderInventory;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;

public interface WorkOrderService {

    @POST("api/workorders/inventory")
    Call<Void> saveInventoryParts(@Body WorkOrderInventory inventory);
}

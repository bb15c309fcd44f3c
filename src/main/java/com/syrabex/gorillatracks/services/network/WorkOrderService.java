/*
 * Retrofit API for work orders: it posts inventory parts, fetches the scheduled work orders and
 * the inventory parts list, updates one order by id and uploads receipt files.
 */
package com.syrabex.gorillatracks.services.network;

import com.syrabex.gorillatrack.model.database.PartDetails;
import com.syrabex.gorillatrack.model.database.WorkOrder;
import com.syrabex.gorillatrack.model.network.WorkOrderInventory;

import java.util.List;

import okhttp3.MultipartBody;
import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Part;
import retrofit2.http.Path;

public interface WorkOrderService {

    @POST("api/workorders/inventory")
    Call<Void> saveInventoryParts(@Body WorkOrderInventory inventory);

    @GET("api/workorders/scheduled")
    Call<List<WorkOrder>> getScheduledWorkOrders();

    @GET("api/inventory/parts")
    Call<List<PartDetails>> getInventoryParts();

    @PUT("api/workorders/{id}")
    Call<Void> updateWorkOrder(@Path("id") long id, @Body WorkOrder workOrder);

    /**
     * Each receipt travels as its own part of one multipart request, and
     * RetrofitMultipartHelper.prepareFilePart builds such parts from files.
     */
    @Multipart
    @POST("api/workorders/{id}/receipts")
    Call<Void> uploadReceipts(@Path("id") long id, @Part MultipartBody.Part[] files);
}

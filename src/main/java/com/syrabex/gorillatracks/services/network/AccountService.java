package com.syrabex.gorillatracks.services.network;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.syrabex.hodinv.eldlib.application.EldBatchData;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;

public interface AccountService {

    @POST("api/logout")
    Call<Void> logout();

    /** The signed-in user with the vehicle and the company (its subscriptions and rules). */
    @GET("api/driver")
    Call<JsonObject> getDriver();

    /** The unidentified-driver records of the driver's vehicle. */
    @GET("api/unidentified")
    Call<JsonArray> getUnidentifiedLogs();

    /** Unidentified-driving records read from the driver's vehicle's ELD. */
    @POST("api/unidentified")
    Call<Void> sendUnidentifiedLogs(@Body List<EldBatchData> records);

    @GET("api/app/version")
    Call<Integer> getLatestAppVersionCode();
}

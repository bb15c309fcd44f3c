package com.syrabex.gorillatracks.services.network;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import retrofit2.Call;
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

    @GET("api/app/version")
    Call<Integer> getLatestAppVersionCode();
}

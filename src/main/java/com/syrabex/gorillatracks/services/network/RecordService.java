package com.syrabex.gorillatracks.services.network;

import com.google.gson.JsonElement;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;
import retrofit2.http.Path;

/** Uploads of the driver's records: kind is "accidents", "fuel" or "documents". */
public interface RecordService {

    @POST("api/{kind}")
    Call<Void> send(@Path("kind") String kind, @Body JsonElement record);
}

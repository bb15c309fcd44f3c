/*
 * Retrofit API that fetches the additional settings rules and uploads a map of settings names to
 * values as the request body.
 */
package com.syrabex.gorillatracks.services.network;

import com.syrabex.gorillatrack.model.network.AdditionalSettings;

import java.util.Map;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;

public interface SettingsSyncService {

    @GET("api/settings/additional")
    Call<AdditionalSettings> getAdditionalRules();

    @POST("api/settings")
    Call<Void> uploadSettings(@Body Map<String, Object> settings);
}

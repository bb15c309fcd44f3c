/*
 * Retrofit endpoints for driver events: the login event built by NetworkProvider.loginEvent and
 * the date the ELD was last used, each posted as a JSON body.
 */
package com.syrabex.gorillatracks.services.network;

import com.syrabex.gorillatrack.model.network.EldUsedLastDate;

import java.util.Map;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;

public interface DriverEventService {

    @POST("api/events/login")
    Call<Void> loginEvent(@Body Map<String, Object> event);

    @POST("api/eld/lastused")
    Call<Void> eldLastUsed(@Body EldUsedLastDate body);
}

/*
 * Retrofit endpoint posting one daily log, which Gson serializes from a key-value map.
 */
package com.syrabex.gorillatracks.services.network;

import java.util.Map;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;

public interface DailyLogService {

    @POST("api/dailylogs")
    Call<Void> uploadDailyLog(@Body Map<String, Object> dailyLog);
}

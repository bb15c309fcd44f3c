/*
 * Retrofit endpoint uploading connection log files as one multipart request, with each array
 * element sent as a separate part.
 */
package com.syrabex.gorillatracks.services.network;

import okhttp3.MultipartBody;
import retrofit2.Call;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;

public interface ConnectionLogService {

    @Multipart
    @POST("api/logs/connection")
    Call<Void> syncConnectionLogs(@Part MultipartBody.Part[] files);
}

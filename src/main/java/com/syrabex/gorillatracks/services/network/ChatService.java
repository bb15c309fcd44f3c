package com.syrabex.gorillatracks.services.network;

import com.google.gson.JsonArray;

import retrofit2.Call;
import retrofit2.http.GET;

public interface ChatService {

    /** The other users of the driver's company: id, firstName, lastName. */
    @GET("api/chat/users")
    Call<JsonArray> getChatUsers();
}

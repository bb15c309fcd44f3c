/*
 * Retrofit API that asks the server, with one GET call, for the Simma firmware update details.
 */
package com.syrabex.gorillatracks.services.network;

import com.syrabex.gorillatrack.model.network.SimmaFirmwareUpdateDetails;

import retrofit2.Call;
import retrofit2.http.GET;

public interface SimmaFirmwareVersionCheckService {

    @GET("api/firmware/simma")
    Call<SimmaFirmwareUpdateDetails> isfirmwareUpdateNeeded();
}

/*
 * Retrofit endpoint listing co-driver entries that await approval; NetworkProvider builds it with
 * the auth token attached.
 */
package com.syrabex.gorillatracks.services.network;

import com.syrabex.gorillatrack.model.network.ApprovedCoDriverDetails;

import java.util.ArrayList;

import retrofit2.Call;
import retrofit2.http.GET;

public interface CoDriverService {

    @GET("api/codrivers/pending")
    Call<ArrayList<ApprovedCoDriverDetails>> getPendingCoDriverApprovals();
}

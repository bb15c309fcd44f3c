/*
 * Wraps the fetch of the vehicle's unidentified-driver records in an RxJava Observable that makes
 * the blocking network call only when subscribed and emits the whole array once. An unsuccessful
 * HTTP response becomes an IOException, which reaches the subscriber's onError. On success,
 * whether the array is empty is stored in PreferencesHelper before the array is emitted.
 */
package com.syrabex.gorillatracks.unidentifieddriver;

import android.content.Context;

import com.google.gson.JsonArray;
import com.syrabex.gorillatracks.services.network.NetworkProvider;
import com.syrabex.gorillatracks.services.rules.PreferencesHelper;

import java.io.IOException;

import io.reactivex.Observable;
import retrofit2.Response;

public class UnIdentifiedDriverTask {

    public enum UdTask {
        FETCH_UD_LOG_FROM_SERVER
    }

    /**
     * FETCH_UD_LOG_FROM_SERVER: gets the vehicle's unidentified-driver records and keeps whether
     * there are any (the unidentified-driving data diagnostic); emits the records.
     */
    public static Observable<JsonArray> createTask(final Context context, UdTask task) {
        return Observable.fromCallable(() -> {
            Response<JsonArray> response = NetworkProvider.getProvider().executeCallAndReturnResponse(
                    NetworkProvider.getProvider().getAccountService().getUnidentifiedLogs());
            if (!response.isSuccessful()) {
                throw new IOException("Unidentified logs not fetched: " + response.code() + " " + response.message());
            }
            // Runs before the emit, so the flag is already up to date when a subscriber's onNext
            // sees the records; an empty array clears it.
            new PreferencesHelper(context).setHasUnidentifiedDiagnostics(response.body().size() > 0);
            return response.body();
        });
    }
}

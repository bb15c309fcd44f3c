/*
 * Adapts SyncHelper's callback-based upload into an Observable that emits no items and ends in
 * either completion or an error.
 */
package com.syrabex.gorillatracks.driverscreens.driving.tasks;

import android.content.Context;

import com.syrabex.gorillatracks.services.SyncHelper;
import com.syrabex.gorillatracks.services.network.ApiCallback;
import com.syrabex.gorillatracks.services.network.ApiError;

import java.io.IOException;

import io.reactivex.Observable;

/** Sends the driver's changed daily logs; completes when all are delivered, fails otherwise. */
public class UploadIncompleteLogTask {

    public static Observable<Object> createTask(Context context) {
        return Observable.create(emitter -> SyncHelper.uploadIncompleteDailyLogs(context, true, new ApiCallback<Void>() {
            @Override
            public void onSuccess(Void response) {
                emitter.onComplete();
            }

            @Override
            public void onFailure(ApiError error) {
                // Wraps the ApiError in an IOException carrying only its message, so subscribers
                // see an ordinary Throwable.
                emitter.onError(new IOException(error.getMessage()));
            }
        }));
    }
}

/*
 * Wraps one blocking SyncHelper.sendRecords call for the given accidents in an Observable that
 * emits no items.
 */
package com.syrabex.gorillatracks.driverscreens.accident.tasks;

import android.content.Context;

import com.syrabex.gorillatrack.model.database.Accident;
import com.syrabex.gorillatracks.services.SyncHelper;
import com.syrabex.gorillatracks.services.database.DatabaseProvider;

import java.util.List;

import io.reactivex.Observable;

/** Sends accident reports waiting for a resend; completes when all are delivered. */
public class SendAccidentsTask {

    public static Observable<Object> create(List<Accident> accidents, Context context) {
        // The send runs again on each subscription, on the subscriber's thread; Observable.create
        // turns an exception from sendRecords into onError.
        return Observable.create(emitter -> {
            SyncHelper.sendRecords("accidents", accidents, DatabaseProvider.getInstance().getAccidentDao(), "resend", false);
            emitter.onComplete();
        });
    }
}

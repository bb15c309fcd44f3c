/*
 * Runs a blocking send of the given fuel records through SyncHelper inside an Observable that only
 * completes.
 */
package com.syrabex.gorillatracks.driverscreens.fuel.tasks;

import android.content.Context;

import com.syrabex.gorillatrack.model.database.FuelInfo;
import com.syrabex.gorillatracks.services.SyncHelper;
import com.syrabex.gorillatracks.services.database.DatabaseProvider;

import java.util.List;

import io.reactivex.Observable;

/** Sends fuel receipts waiting for a resend; completes when all are delivered. */
public class SendFuelRequestsTask {

    public static Observable<Object> create(List<FuelInfo> fuelInfos, Context context) {
        return Observable.create(emitter -> {
            // Runs on whatever scheduler the caller subscribes on. An exception thrown here
            // reaches the subscriber as onError, because Observable.create routes it there.
            SyncHelper.sendRecords("fuel", fuelInfos, DatabaseProvider.getInstance().getFuelInfoDao(), "resend", false);
            emitter.onComplete();
        });
    }
}

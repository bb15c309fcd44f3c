/*
 * Wraps one blocking SyncHelper.sendRecords call for the given documents in an Observable that
 * emits nothing.
 */
package com.syrabex.gorillatracks.driverscreens.documents.tasks;

import android.content.Context;

import com.syrabex.gorillatrack.model.database.EldDocument;
import com.syrabex.gorillatracks.services.SyncHelper;
import com.syrabex.gorillatracks.services.database.DatabaseProvider;

import java.util.List;

import io.reactivex.Observable;

/** Sends documents not sent yet; completes when all are delivered. */
public class SendDocumentsTask {

    public static Observable<Object> create(List<EldDocument> documents, Context context) {
        // Each subscription sends again on the subscriber's thread; an exception from sendRecords
        // reaches onError rather than completion.
        return Observable.create(emitter -> {
            SyncHelper.sendRecords("documents", documents, DatabaseProvider.getInstance().getEldDocumentDao(), "send", true);
            emitter.onComplete();
        });
    }
}

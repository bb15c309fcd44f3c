/*
 * A WorkManager job that fetches the latest documents as a JSON array and stores each one whose
 * serverId has no EldDocument row yet, keeping its serverId and uploader. An unsuccessful HTTP
 * reply, an IOException or an SQLException asks WorkManager to retry. Rows stored before a failure
 * stay, so a rerun adds only the rest.
 */
package com.syrabex.gorillatracks;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.j256.ormlite.dao.Dao;
import com.syrabex.gorillatrack.model.database.EldDocument;
import com.syrabex.gorillatracks.services.database.DatabaseProvider;
import com.syrabex.gorillatracks.services.network.NetworkProvider;
import com.syrabex.hodinv.eldlib.channel.ConnectionLog;

import java.io.IOException;
import java.sql.SQLException;

import retrofit2.Response;

/** Downloads the company's latest documents into EldDocument rows, each once. */
public class LastDocumentsSyncWorker extends Worker {

    public LastDocumentsSyncWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @NonNull
    @Override
    public Result doWork() {
        try {
            // Blocks until the reply arrives, since doWork already runs off the main thread.
            Response<JsonArray> response = NetworkProvider.getProvider().executeCallAndReturnResponse(
                    NetworkProvider.getProvider().getRecordService().getLatestDocuments());
            if (!response.isSuccessful()) {
                return Result.retry();
            }
            Dao<EldDocument, Long> dao = DatabaseProvider.getInstance().getEldDocumentDao();
            for (JsonElement element : response.body()) {
                JsonObject document = element.getAsJsonObject();
                long serverId = document.get("serverId").getAsLong();
                // Looks up by serverId first, so each server document is stored once; for example,
                // a second run that gets the same id creates nothing.
                if (dao.queryForEq("serverId", serverId).isEmpty()) {
                    dao.create(new EldDocument(serverId, document.get("uploadedBy").getAsLong()));
                }
            }
            return Result.success();
        } catch (IOException | SQLException e) {
            ConnectionLog.d("SYNC", "Last documents not synced: " + e.getMessage());
            return Result.retry();
        }
    }
}

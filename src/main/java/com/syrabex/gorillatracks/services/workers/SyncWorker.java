/*
 * When the device is online, runs the SyncHelper upload steps in a fixed order, then the
 * connectivity-log check, and returns success. When offline it reports failed log delivery and
 * returns failure without uploading. A SQLException from any step skips the steps after it and
 * gives failure.
 */
package com.syrabex.gorillatracks.services.workers;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.syrabex.gorillatracks.services.SyncHelper;
import com.syrabex.gorillatracks.services.network.NetworkUtils;
import com.syrabex.hodinv.eldlib.channel.ConnectionLog;

import java.sql.SQLException;

public class SyncWorker extends Worker {

    public SyncWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @Override
    public void onStopped() {
        super.onStopped();
        ConnectionLog.v("SYNC", "SyncWorker Stopped");
    }

    @NonNull
    @Override
    public Result doWork() {
        ConnectionLog.d("SYNC", "30MT: starting sync");

        if (NetworkUtils.isOnline(getApplicationContext())) {

            try {
                ConnectionLog.v("UPSYNC", "SyncWorker: Sync started");

                // getId is the WorkManager UUID of this work request, logged so runs can be told
                // apart.
                ConnectionLog.d(SyncWorker.class.getSimpleName(), "SyncWorker thread:" + getId());

                //Skip uploading if the job has already been stopped
                if (isStopped()) {
                    ConnectionLog.v("UPSYNC", "SyncWorker was stopped. Job was still active. Stopping job now.");
                    // The stop check happens once, before the first upload, so a stop during the
                    // uploads does not interrupt them.
                    return Result.success();
                }

                SyncHelper.uploadSignCompletedLocalRadiusDailyLogs(getApplicationContext());

                SyncHelper.uploadSettings(getApplicationContext());
                SyncHelper.uploadCurrentDailyLog(getApplicationContext(), null);
                //check if there any not archived daily logs
                SyncHelper.uploadIncompleteDailyLogs(getApplicationContext(), true, null);
                SyncHelper.checkAndSyncConnectivityLogs(getApplicationContext());
                return Result.success();

            } catch (SQLException e) {
                e.printStackTrace();
                ConnectionLog.e("SYNC", e.getMessage());
                return Result.failure();
            }
        } else {
            // Only the offline path calls reportLogsDeliveryFailed; a SQLException while online
            // does not.
            SyncHelper.reportLogsDeliveryFailed(getApplicationContext());
            return Result.failure();
        }
    }
}

/*
 * Packs the current and rotated connection logs into one zip archive on external storage and
 * uploads it as a multipart file, turning the HTTP outcome into a WorkManager result. A persisted
 * in-progress flag keeps runs from overlapping. It is set before zipping and cleared in finally,
 * together with deleting the temporary archive, on every outcome. doWork and compressFile share
 * only the folder path built from external storage and the "packagename" system property.
 */
package com.syrabex.gorillatracks.services.workers;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.syrabex.gorillatracks.services.FilesHelper;
import com.syrabex.gorillatracks.services.network.NetworkProvider;
import com.syrabex.gorillatracks.services.network.RetrofitMultipartHelper;
import com.syrabex.gorillatracks.services.rules.PreferencesHelper;
import com.syrabex.hodinv.eldlib.channel.ConnectionLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import okhttp3.MultipartBody;
import retrofit2.Response;

/**
 * Execute sending of connection log file to the server for further analysis
 */
public class ConnectionLogSyncWorker extends Worker {
    public ConnectionLogSyncWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @Override
    public void onStopped() {
        super.onStopped();
        ConnectionLog.v("REMOTE_LOGS", "ConnectionLogSyncWorker Stopped");
    }

    @NonNull
    @Override
    public Result doWork() {
        // The guard is read from preferences rather than from a field, so separate worker
        // instances see the same flag.
        PreferencesHelper preferencesHelper = new PreferencesHelper(getApplicationContext());
        if (!preferencesHelper.getIsConnectionLogSyncInProgress()) {
            preferencesHelper.setIsConnectionLogSyncInProgress(true);
            ConnectionLog.v("REMOTE_LOGS", "Start zipping logs");

            // Starts as failure, so any path that never reaches a success assignment reports
            // failure.
            Result results = Result.failure();

            try {
                final String fileName = "compressed_logs.zip";
                File logFileZip = new File(Environment.getExternalStorageDirectory().getPath() + "/Android/data/"
                        + System.getProperty("packagename") + "/files/" + fileName);
                // Closing writes the end of the archive. It must happen before the file is handed
                // to the upload part, and it happens on an error too.
                try (FileOutputStream fos = new FileOutputStream(logFileZip);
                     ZipOutputStream zipOut = new ZipOutputStream(fos)) {
                    // compressFile skips missing files, so if neither log is present the archive
                    // has no entries and is still uploaded.
                    compressFile(zipOut, "connection-log.log");
                    compressFile(zipOut, "connection-log-1.log.zip");
                }

                // The upload carries exactly one part, named "file", holding the whole archive.
                MultipartBody.Part[] filesToUpload = new MultipartBody.Part[1];
                filesToUpload[0] = RetrofitMultipartHelper.prepareFilePart("file", logFileZip, "multipart/form-data");

                //Skip sending if the job has already been stopped
                if (isStopped()) {
                    ConnectionLog.v("REMOTE_LOGS", "ConnectionLogSyncWorker was stopped. Job was still active. Stopping job now");
                    // A run stopped after zipping reports success rather than failure, so a
                    // cancelled run is not counted as a failed upload.
                    results = Result.success();
                } else {
                    final Response<?> response = NetworkProvider.getProvider().executeCallAndReturnResponse(
                            NetworkProvider.getProvider().getConnectionLogService().syncConnectionLogs(filesToUpload)
                    );
                    // Only a 2xx status counts as success; any other status gives failure, never
                    // retry.
                    if (response.isSuccessful()) {
                        ConnectionLog.v("REMOTE_LOGS", "Result.success()");
                        results = Result.success();
                    } else {
                        ConnectionLog.v("REMOTE_LOGS", "Result.failure()");
                        results = Result.failure();
                    }
                }
            } catch (FileNotFoundException e) {
                ConnectionLog.v("REMOTE_LOGS", "File not found exception while zipping logs: " + e.getMessage());
                e.printStackTrace();
                results = Result.failure();
            } catch (IOException e) {
                ConnectionLog.v("REMOTE_LOGS", "IO exception while zipping logs: " + e.getMessage());
                e.printStackTrace();
                results = Result.failure();
            } catch (Exception ex) {
                ConnectionLog.v("REMOTE_LOGS", "Exception while syncing logs: " + ex.getMessage());
                ex.printStackTrace();
                results = Result.failure();
            } finally {
                // This runs on every outcome, including the stopped path, so a normal return does
                // not leave the flag set or the archive on disk.
                preferencesHelper.setIsConnectionLogSyncInProgress(false);
                deleteTempCompressedFile();
            }

            return results;

        } else {
            // A request that arrives while another run holds the flag reports failure, not
            // success.
            ConnectionLog.v("REMOTE_LOGS", "Connection Log Sync in progress, skipping current request");
            return Result.failure();
        }
    }

    /**
     * Appends one file from the shared log folder as an entry named after the file, copying it in
     * 1 KB chunks. A file that does not exist adds nothing and raises no error. The caller owns
     * zipOut and closes it.
     */
    private void compressFile(ZipOutputStream zipOut, String fileName) throws IOException {
        final byte[] buffer = new byte[1024];
        int length;
        Log.v("REMOTE_LOGS", "compressFile: " + fileName);
        File logFile = new File(Environment.getExternalStorageDirectory().getPath() + "/Android/data/"
                + System.getProperty("packagename") + "/files/" + fileName);

        if (logFile.exists()) {
            Log.d("REMOTE_LOGS", "File " + fileName + " exists");
            try (FileInputStream fis = new FileInputStream(logFile)) {
                ZipEntry zipEntry = new ZipEntry(logFile.getName());
                zipOut.putNextEntry(zipEntry);
                while ((length = fis.read(buffer)) != -1) {
                    zipOut.write(buffer, 0, length);
                }

                // Finishes this entry, so the next putNextEntry starts a separate one.
                zipOut.closeEntry();
            }
        }
    }

    /**
     * Deletes by file name through FilesHelper, so the name must match the one doWork zips into.
     */
    private void deleteTempCompressedFile() {
        Log.v("REMOTE_LOGS", "Deleting compressed_logs.zip...");
        FilesHelper.deleteTempCompressedLogFile("compressed_logs.zip");
    }
}

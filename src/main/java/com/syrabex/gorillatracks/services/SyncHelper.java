package com.syrabex.gorillatracks.services;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.util.Log;

import androidx.work.Constraints;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.syrabex.gorillatrack.model.database.DailyLog;
import com.syrabex.gorillatrack.model.database.DriverState;
import com.syrabex.gorillatrack.model.database.User;
import com.syrabex.gorillatracks.services.database.DatabaseProvider;
import com.syrabex.gorillatracks.services.network.ApiCallback;
import com.syrabex.gorillatracks.services.network.ApiError;
import com.syrabex.gorillatracks.services.network.NetworkProvider;
import com.syrabex.gorillatracks.services.rules.DateFormatter;
import com.syrabex.gorillatracks.services.rules.PreferencesHelper;
import com.syrabex.gorillatracks.services.rules.RulesHolder;
import com.syrabex.gorillatracks.services.workers.ConnectionLogSyncWorker;
import com.syrabex.hodinv.eldlib.channel.ConnectionLog;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import retrofit2.Response;

/**
 * Uploads of the driver's data to the fleet server. A daily log is sent when its content differs
 * from what the server last accepted (a hash of it is kept per log), so edits are sent again.
 */
public class SyncHelper {

    private static final String PREFS = "com.syrabex.gorillatracks.services.SyncHelper";
    private static final String CONNECTION_LOG_SYNC_WORK = "CONNECTION_LOG_SYNC_WORK";

    // Entries and values point back to their log; the log carries them, so the back reference is left out.
    private static final Gson sGson = new GsonBuilder().setExclusionStrategies(new ExclusionStrategy() {
        @Override
        public boolean shouldSkipField(FieldAttributes f) {
            return f.getDeclaredClass() == DailyLog.class;
        }

        @Override
        public boolean shouldSkipClass(Class<?> clazz) {
            return false;
        }
    }).create();

    /** In a local-radius cycle, sends the driver's completed logs (those before today) that changed. */
    public static void uploadSignCompletedLocalRadiusDailyLogs(Context context) throws SQLException {
        if (!RulesHolder.getInstance().getCycleType().isLocalRadius()) {
            return;
        }
        String today = DateFormatter.getFormattedDate(RulesHolder.getInstance().getCalendar());
        List<DailyLog> completed = new ArrayList<>();
        for (DailyLog log : getDriverLogs()) {
            if (log.getDate().compareTo(today) < 0) {
                completed.add(log);
            }
        }
        uploadChangedLogs(context, completed, null);
    }

    public static void uploadCurrentDailyLog(Context context, ApiCallback<Void> callback) throws SQLException {
        uploadChangedLogs(context, Collections.singletonList(RulesHolder.getInstance().getDailyLogForToday()), callback);
    }

    /**
     * Sends every log changed since its last delivery. When all are delivered the pending mark
     * and the failure date are cleared; a failure is recorded as a delivery failure if asked.
     */
    public static void uploadIncompleteDailyLogs(Context context, boolean reportFailure, ApiCallback<Void> callback) throws SQLException {
        if (uploadChangedLogs(context, getDriverLogs(), callback)) {
            PreferencesHelper preferences = new PreferencesHelper(context);
            preferences.setLogsPendingUpload(false);
            preferences.setLogsFailedDate(-1);
        } else if (reportFailure) {
            reportLogsDeliveryFailed(context);
        }
    }

    /** Marks logs as pending and keeps the time of the first failed delivery. */
    public static void reportLogsDeliveryFailed(Context context) {
        PreferencesHelper preferences = new PreferencesHelper(context);
        preferences.setLogsPendingUpload(true);
        if (preferences.getLogsFailedDate() < 0) {
            preferences.setLogsFailedDate(System.currentTimeMillis());
        }
    }

    /** Sends the driver's current settings in the background; a failure is only logged. */
    public static void uploadSettings(Context context) throws SQLException {
        Long userId = RulesHolder.getInstance().getCurrentUserId();
        User user = userId == null ? null : DatabaseProvider.getInstance().getUserDao().queryForId(userId);
        if (user == null) {
            return;
        }
        PreferencesHelper preferences = new PreferencesHelper(context);
        Map<String, Object> settings = new HashMap<>();
        settings.put("userId", userId);
        settings.put("vehicleId", user.getVehicle() == null ? null : user.getVehicle().getId());
        settings.put("cycleRule", preferences.getLastCycleType());
        settings.put("exceptions", preferences.getLastExceptions());
        settings.put("vehicleType", preferences.getLastVehicleType());
        settings.put("distanceUnit", preferences.getDistanceUnit());
        settings.put("timeZone", preferences.getLastTimeZone());
        settings.put("useEld", preferences.getUseEld());
        settings.put("isAOBRD", preferences.getIsAOBRD());
        settings.put("activeProtocol", preferences.getActiveProtocol());
        settings.put("simmaHardwareVersion", preferences.getSimmaHardwareVersion());
        settings.put("simmaSoftwareVersion", preferences.getSimmaSoftwareVersion());
        NetworkProvider.getProvider().enqueueCall(NetworkProvider.getProvider().getSettingsSyncService().uploadSettings(settings),
                new ApiCallback<Void>() {
                    @Override
                    public void onSuccess(Void response) {
                    }

                    @Override
                    public void onFailure(ApiError error) {
                        ConnectionLog.e("UPSYNC", "Settings not sent: " + error.getMessage());
                    }
                });
    }

    /** Ends yard moves: the driver goes on as plain On Duty. */
    public static void resetToOnDutyIfYardMoves(Context context) {
        if (RulesHolder.getInstance().getYM()) {
            RulesHolder.clearIndicationIfYM(context);
            RulesHolder.getInstance().setYM(false);
            RulesHolder.getInstance().setCurrentState(DriverState.OnDuty);
        }
    }

    /** Queues the connection log upload when there is a log to send. */
    public static void checkAndSyncConnectivityLogs(Context context) {
        File log = new File(Environment.getExternalStorageDirectory().getPath() + "/Android/data/"
                + System.getProperty("packagename") + "/files/" + ConnectionLog.LOG_FILE);
        if (log.exists()) {
            syncConnectivityLogs(context, true);
        }
    }

    /**
     * Queues ConnectionLogSyncWorker for a connected network. With keepPending an upload already
     * queued is enough; otherwise a new one runs after it, so the latest lines are sent too.
     */
    public static void syncConnectivityLogs(Context context, boolean keepPending) {
        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(ConnectionLogSyncWorker.class)
                .setConstraints(new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                .build();
        try {
            WorkManager.getInstance(context).enqueueUniqueWork(CONNECTION_LOG_SYNC_WORK,
                    keepPending ? ExistingWorkPolicy.KEEP : ExistingWorkPolicy.APPEND_OR_REPLACE, request);
        } catch (IllegalStateException e) {
            Log.e("SyncHelper", "WorkManager is not available", e);
        }
    }

    /**
     * Sends each record to the server's list of the kind, then stores the column value that marks
     * it delivered. Throws at the first record not delivered.
     */
    public static <T> void sendRecords(String kind, List<T> records, Dao<T, Long> dao, String column, boolean deliveredValue)
            throws IOException, SQLException {
        for (T record : records) {
            Response<Void> response = NetworkProvider.getProvider().executeCallAndReturnResponse(
                    NetworkProvider.getProvider().getRecordService().send(kind, sGson.toJsonTree(record)));
            if (!response.isSuccessful()) {
                throw new IOException(kind + " not sent: " + response.code() + " " + response.message());
            }
            UpdateBuilder<T, Long> update = dao.updateBuilder();
            update.updateColumnValue(column, deliveredValue).where().idEq(dao.extractId(record));
            update.update();
        }
    }

    private static List<DailyLog> getDriverLogs() throws SQLException {
        Long driverId = RulesHolder.getInstance().getCurrentUserId();
        return driverId == null ? Collections.<DailyLog>emptyList()
                : DatabaseProvider.getInstance().getDailyLogDao().queryForEq("idDriver", driverId);
    }

    /** Returns whether every changed log was delivered; the callback, if any, is told the same. */
    private static boolean uploadChangedLogs(Context context, List<DailyLog> logs, ApiCallback<Void> callback) {
        SharedPreferences delivered = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        for (DailyLog log : logs) {
            JsonElement content = sGson.toJsonTree(log);
            String key = String.valueOf(log.getId());
            String hash = Integer.toHexString(content.toString().hashCode());
            if (hash.equals(delivered.getString(key, null))) {
                continue;
            }
            Map<String, Object> body = new HashMap<>();
            body.put("id", log.getId());
            body.put("log", content);
            ApiError error;
            try {
                Response<Void> response = NetworkProvider.getProvider().executeCallAndReturnResponse(
                        NetworkProvider.getProvider().getDailyLogService().uploadDailyLog(body));
                error = response.isSuccessful() ? null : new ApiError(response.code() + " " + response.message());
            } catch (IOException e) {
                error = new ApiError(String.valueOf(e.getMessage()));
            }
            if (error != null) {
                ConnectionLog.e("UPSYNC", "Daily log " + key + " not sent: " + error.getMessage());
                if (callback != null) {
                    callback.onFailure(error);
                }
                return false;
            }
            delivered.edit().putString(key, hash).apply();
        }
        if (callback != null) {
            callback.onSuccess(null);
        }
        return true;
    }
}

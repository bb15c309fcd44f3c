/*
 * Runs the sync workers against the fake fleet server from FleetServerRule and checks what reaches
 * the server, the database and the preferences. setUp marks a validated network and replaces
 * WorkManager with one whose executors run inline, so each run() returns a finished state. Tests
 * cover an online upload of daily logs and the connection log, offline failure bookkeeping, the
 * in-progress guard on connection-log uploads, a rejected token, and keeping each synced document
 * once.
 */
package com.syrabex.gorillatracks.services.workers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;

import androidx.work.Configuration;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.syrabex.gorillatrack.model.database.DailyLog;
import com.syrabex.gorillatrack.model.database.EldDocument;
import com.syrabex.gorillatracks.FleetServerRule;
import com.syrabex.gorillatracks.LastDocumentsSyncWorker;
import com.syrabex.gorillatracks.services.SyncHelper;
import com.syrabex.gorillatracks.services.database.DatabaseProvider;
import com.syrabex.gorillatracks.services.network.NetworkProvider;
import com.syrabex.gorillatracks.services.rules.PreferencesHelper;
import com.syrabex.gorillatracks.services.rules.RulesHolder;
import com.syrabex.hodinv.eldlib.channel.ConnectionLog;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.io.ByteArrayInputStream;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

@RunWith(RobolectricTestRunner.class)
public class SyncWorkersTest {

    /**
     * The rule wraps each test; its server records every upload for the assertions.
     */
    @Rule
    public final FleetServerRule mFleet = new FleetServerRule();
    private Context mContext;

    @Before
    public void setUp() throws Exception {
        mContext = RuntimeEnvironment.getApplication();
        // User id 1 matches the DailyLog owner used in the tests and the idOwner query on
        // documents.
        RulesHolder.getInstance().setCurrentUserId(1L);
        // A validated network, as WorkManager requires for a CONNECTED constraint.
        ConnectivityManager connectivity = mContext.getSystemService(ConnectivityManager.class);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        // Applies the capabilities to the network reported as active.
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), capabilities);
        // WorkManager runs each worker on the calling thread, so a run is over when enqueue returns.
        Configuration configuration = new Configuration.Builder().setExecutor(Runnable::run).setTaskExecutor(Runnable::run).build();
        // setDelegate makes WorkManager.getInstance return this instance for the rest of the test.
        WorkManagerImpl.setDelegate(new WorkManagerImpl(mContext, configuration,
                new WorkManagerTaskExecutor(configuration.getTaskExecutor()), true));
    }

    /**
     * The request carries no constraints, so the worker runs even with no network. With inline
     * executors the work has already ended when enqueue returns, so get() does not wait.
     */
    private WorkInfo.State run(Class<? extends androidx.work.ListenableWorker> worker) throws Exception {
        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(worker).build();
        WorkManager.getInstance(mContext).enqueue(request);
        shadowOf(Looper.getMainLooper()).idle();
        return WorkManager.getInstance(mContext).getWorkInfoById(request.getId()).get().getState();
    }

    @Test
    public void onlineSyncUploadsTheDailyLogsAndTheConnectionLog() throws Exception {
        // The owner is user 1, matching setUp.
        DailyLog log = new DailyLog(1L, "2026-01-05");
        log.setEldAuthValue("AA:BB:CC:DD:EE:FF");
        DatabaseProvider.getInstance().getDailyLogDao().create(log);
        // Writes a line to the connection log file so that an archive has content to upload.
        ConnectionLog.i("TEST", "line for the server");

        assertEquals(WorkInfo.State.SUCCEEDED, run(SyncWorker.class));

        // The earlier log and today's, which the sync creates.
        List<JsonElement> logs = mFleet.server.getUploads("dailylogs");
        // Two uploads: the stored log and today's.
        assertEquals(2, logs.size());
        // Today's log goes first.
        JsonObject uploaded = logs.get(1).getAsJsonObject();
        // The second upload is the log stored above, matched by database id.
        assertEquals(log.getId().longValue(), uploaded.get("id").getAsLong());
        // The uploaded log object uses the model's field name as its key.
        assertEquals("AA:BB:CC:DD:EE:FF", uploaded.getAsJsonObject("log").get("mEldAuthValue").getAsString());
        assertEquals(1, mFleet.server.getConnectionLogArchives().size());
        // The archive is a zip; its first entry carries the log file's name and text.
        ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(mFleet.server.getConnectionLogArchives().get(0)));
        ZipEntry entry = zip.getNextEntry();
        assertEquals(ConnectionLog.LOG_FILE, entry.getName());
        assertTrue(new String(zip.readAllBytes()).contains("line for the server"));
        // After a successful sync the failed-date preference holds a negative value.
        assertTrue(new PreferencesHelper(mContext).getLogsFailedDate() < 0);

        assertEquals(WorkInfo.State.SUCCEEDED, run(SyncWorker.class));
        // A second run with unchanged logs leaves the upload count at 2.
        assertEquals("unchanged logs are not sent again", 2, mFleet.server.getUploads("dailylogs").size());
    }

    @Test
    public void offlineSyncReportsTheDeliveryFailed() throws Exception {
        DatabaseProvider.getInstance().getDailyLogDao().create(new DailyLog(1L, "2026-01-05"));
        // Removes the active network info, so the worker's own network use fails even though setUp
        // gave it capabilities.
        shadowOf(mContext.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);

        assertEquals(WorkInfo.State.FAILED, run(SyncWorker.class));

        PreferencesHelper preferences = new PreferencesHelper(mContext);
        // The failure is recorded as a non-negative date, and the log stays marked as pending
        // upload.
        assertTrue(preferences.getLogsFailedDate() >= 0);
        assertTrue(preferences.isAnyLogPendingUpload());
        assertTrue(mFleet.server.getUploads("dailylogs").isEmpty());
    }

    @Test
    public void connectionLogUploadIsSkippedWhileAnotherIsInProgress() throws Exception {
        ConnectionLog.i("TEST", "line");
        // Stands in for another upload already running.
        new PreferencesHelper(mContext).setIsConnectionLogSyncInProgress(true);

        // Goes through SyncHelper, which enqueues unique work under the name read back below; the
        // first entry is that run.
        SyncHelper.syncConnectivityLogs(mContext, false);
        shadowOf(Looper.getMainLooper()).idle();

        List<WorkInfo> runs = WorkManager.getInstance(mContext).getWorkInfosForUniqueWork("CONNECTION_LOG_SYNC_WORK").get();
        assertEquals(WorkInfo.State.FAILED, runs.get(0).getState());
        assertTrue(mFleet.server.getConnectionLogArchives().isEmpty());
        // The skipped run leaves the other upload's flag set.
        assertTrue(new PreferencesHelper(mContext).getIsConnectionLogSyncInProgress());
    }

    @Test
    public void connectionLogUploadRejectedByTheServerFailsAndClearsTheFlag() throws Exception {
        // commit() writes at once, so the worker reads the "revoked" token, which the test expects
        // the server to refuse.
        mContext.getSharedPreferences("com.app.gorillafleetintelligence.CREDENTIALS", Context.MODE_PRIVATE).edit()
                .putString("KEY_AUTH_TOKEN", "revoked").commit();

        assertEquals(WorkInfo.State.FAILED, run(ConnectionLogSyncWorker.class));

        assertTrue(mFleet.server.getConnectionLogArchives().isEmpty());
        // Unlike the skipped case, a run that started and failed clears the in-progress flag.
        assertFalse(new PreferencesHelper(mContext).getIsConnectionLogSyncInProgress());
    }

    @Test
    public void lastDocumentsSyncKeepsEachCompanyDocumentOnce() throws Exception {
        JsonObject document = new JsonObject();
        document.addProperty("title", "Registration");
        // Puts a document on the fake server through the app's own record service before the
        // workers run.
        NetworkProvider.getProvider().executeCallAndReturnResponse(NetworkProvider.getProvider().getRecordService().send("documents", document));

        assertEquals(WorkInfo.State.SUCCEEDED, run(LastDocumentsSyncWorker.class));
        // Running twice must not store the document a second time.
        assertEquals(WorkInfo.State.SUCCEEDED, run(LastDocumentsSyncWorker.class));

        List<EldDocument> documents = DatabaseProvider.getInstance().getEldDocumentDao().queryForEq("idOwner", 1L);
        assertEquals(1, documents.size());
        // No stored document is left with send set to false.
        assertEquals(0, DatabaseProvider.getInstance().getEldDocumentDao().queryForEq("send", false).size());
    }
}

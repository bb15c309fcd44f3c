package com.syrabex.gorillatracks.unidentifieddriver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.google.gson.JsonObject;
import com.syrabex.gorillatracks.services.rules.PreferencesHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import fleetserver.FleetServer;

@RunWith(RobolectricTestRunner.class)
public class UnIdentifiedDriverTaskTest {

    @Test
    public void fetchKeepsTheVehiclesRecordsAsADiagnostic() throws Exception {
        FleetServer server = new FleetServer(FleetServer.DATA_FILE, 0);
        System.setProperty("fleetserver.url", server.getBaseUrl());
        JsonObject ours = new JsonObject();
        ours.addProperty("vehicleId", 1);
        JsonObject other = new JsonObject();
        other.addProperty("vehicleId", 2);
        server.getData().getAsJsonArray("unidentifiedLogs").add(ours);
        server.getData().getAsJsonArray("unidentifiedLogs").add(other);
        Context context = RuntimeEnvironment.getApplication();
        context.getSharedPreferences("com.app.gorillafleetintelligence.CREDENTIALS", Context.MODE_PRIVATE)
                .edit().putString("KEY_AUTH_TOKEN", "stand-in-driver-token").commit();
        try {
            assertEquals(1, UnIdentifiedDriverTask.createTask(context, UnIdentifiedDriverTask.UdTask.FETCH_UD_LOG_FROM_SERVER)
                    .blockingFirst().size());
        } finally {
            server.stop();
        }
        assertTrue(new PreferencesHelper(context).getIsReportedUnIdentifiedDiagnostics());
    }
}

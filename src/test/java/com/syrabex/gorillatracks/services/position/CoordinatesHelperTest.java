package com.syrabex.gorillatracks.services.position;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.location.Location;

import com.google.gson.JsonObject;
import com.syrabex.gorillatrack.model.database.DriverState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import fleetserver.FleetServer;

@RunWith(RobolectricTestRunner.class)
public class CoordinatesHelperTest {

    @Test
    public void sentCoordinatesReachTheServerAndAreForgotten() throws Exception {
        FleetServer server = new FleetServer(FleetServer.DATA_FILE, 0);
        System.setProperty("fleetserver.url", server.getBaseUrl());
        Context context = RuntimeEnvironment.getApplication();
        context.getSharedPreferences("com.app.gorillafleetintelligence.CREDENTIALS", Context.MODE_PRIVATE)
                .edit().putString("KEY_AUTH_TOKEN", "stand-in-driver-token").commit();
        Location location = new Location("gps");
        location.setLatitude(41.88);
        location.setLongitude(-87.63);
        CoordinatesHelper.getInstance().addCoordinate(context, location, 1, 1, DriverState.Driving);
        try {
            CoordinatesHelper.getInstance().sendCoordinates(true);
        } finally {
            server.stop();
        }

        JsonObject sent = server.getUploads("coordinates").get(0).getAsJsonObject().getAsJsonArray("coordinates").get(0).getAsJsonObject();
        assertEquals(41.88, sent.get("latitude").getAsDouble(), 1e-9);
        assertTrue(CoordinatesHelper.getInstance().getCoordinates().isEmpty());
    }
}

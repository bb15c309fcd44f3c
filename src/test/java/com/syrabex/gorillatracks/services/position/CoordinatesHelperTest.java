/*
 * Sends one Driving-state coordinate through the helper to the fleet server rule's server and
 * checks that the server received its latitude and that the helper's pending list is empty
 * afterwards.
 */
package com.syrabex.gorillatracks.services.position;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.location.Location;

import com.syrabex.gorillatracks.FleetServerRule;
import com.google.gson.JsonObject;
import com.syrabex.gorillatrack.model.database.DriverState;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CoordinatesHelperTest {

    @Rule
    public final FleetServerRule mFleet = new FleetServerRule();

    @Test
    public void sentCoordinatesReachTheServerAndAreForgotten() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Location location = new Location("gps");
        location.setLatitude(41.88);
        location.setLongitude(-87.63);
        // Queued first; nothing is uploaded until sendCoordinates runs.
        CoordinatesHelper.getInstance().addCoordinate(context, location, 1, 1, DriverState.Driving);
        // The assertions follow at once, so this call must finish the upload before it returns.
        CoordinatesHelper.getInstance().sendCoordinates(true);

        // The first upload under "coordinates" holds an array of the same name; its first entry is
        // the coordinate just sent.
        JsonObject sent = mFleet.server.getUploads("coordinates").get(0).getAsJsonObject().getAsJsonArray("coordinates").get(0).getAsJsonObject();
        assertEquals(41.88, sent.get("latitude").getAsDouble(), 1e-9);
        // Sent coordinates are dropped from the helper's list once the server has them.
        assertTrue(CoordinatesHelper.getInstance().getCoordinates().isEmpty());
    }
}

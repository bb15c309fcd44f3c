/*
 * Checks the scheduled work order list while offline: with the server URL pointed at a port
 * nothing serves, only stored work orders can appear. Of two stored orders on vehicle 7, the
 * completed one is left out, so one row shows. Clicking that row opens the details fragment, and
 * pressing back returns to the list.
 */
package com.syrabex.gorillatracks.mechanicscreens.workorders;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.ListView;

import com.app.gorillasafety.R;
import com.google.gson.Gson;
import com.syrabex.gorillatrack.model.database.Vehicle;
import com.syrabex.gorillatrack.model.database.WorkOrder;
import com.syrabex.gorillatracks.FleetServerRule;
import com.syrabex.gorillatracks.services.database.DatabaseProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WorkOrderScheduledFragmentTest {

    @Test
    public void offlineTheOpenStoredWorkOrdersAreListedAndARowOpensItsDetails() throws Exception {
        // The URL is set before the fragment loads, so no served data mixes into the list.
        System.setProperty("fleetserver.url", "http://127.0.0.1:1/");
        Gson gson = new Gson();
        DatabaseProvider.getInstance().getVehicleDao().create(gson.fromJson("{\"mId\": 7, \"mName\": \"Truck 7\"}", Vehicle.class));
        for (String workOrder : new String[]{"{\"mId\": 1, \"mVehicle\": {\"mId\": 7}, \"mState\": \"COMPLETED\"}",
                "{\"mId\": 2, \"mVehicle\": {\"mId\": 7}, \"mRecipeImage\": []}"}) {
            DatabaseProvider.getInstance().getWorkOrderDao().create(gson.fromJson(workOrder, WorkOrder.class));
        }
        FleetServerRule.HostActivity activity = Robolectric.buildActivity(FleetServerRule.HostActivity.class).setup().get();
        activity.startFragment(new WorkOrderScheduledFragment());
        ListView list = activity.findViewById(R.id.list_workorders);
        // Only the order with no state set is expected; the COMPLETED one is excluded.
        FleetServerRule.await(() -> list.getCount() == 1);
        shadowOf(list).performItemClick(0);
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(activity.getCurrentFragment() instanceof WorkOrderScheduledDetailsFragment);
        // Back pops the details fragment and shows the list again.
        activity.onBackPressed();
        assertTrue(activity.getCurrentFragment() instanceof WorkOrderScheduledFragment);
    }
}

package com.syrabex.gorillatracks.mechanicscreens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.app.gorillasafety.R;
import com.syrabex.gorillatracks.mechanicscreens.workorders.WorkOrderScheduledFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MechanicActivityTest {

    @Test
    public void opensOnTheScheduledWorkOrdersAndSwitchesBackToTheDriver() {
        System.setProperty("fleetserver.url", "http://127.0.0.1:1/");
        MechanicActivity activity = Robolectric.buildActivity(MechanicActivity.class).setup().get();
        assertTrue(activity.getCurrentFragment() instanceof WorkOrderScheduledFragment);

        activity.findViewById(R.id.menu_driver).performClick();

        assertEquals("com.app.gorillafleetintelligence.ROLE_Driver", shadowOf(activity).getNextStartedActivity().getAction());
        assertTrue(activity.isFinishing());
        System.clearProperty("fleetserver.url");
    }
}

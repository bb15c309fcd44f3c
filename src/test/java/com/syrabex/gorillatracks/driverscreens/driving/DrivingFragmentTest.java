package com.syrabex.gorillatracks.driverscreens.driving;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.app.gorillasafety.R;
import com.syrabex.gorillatrack.model.database.CycleRule;
import com.syrabex.gorillatrack.model.database.DriverState;
import com.syrabex.gorillatracks.ContentFragment;
import com.syrabex.gorillatracks.LeftMenuTest.MenuActivity;
import com.syrabex.gorillatracks.services.network.NetworkProvider;
import com.syrabex.gorillatracks.services.rules.PreferencesHelper;
import com.syrabex.gorillatracks.services.rules.RulesHolder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DrivingFragmentTest {

    @Test
    public void dashboardShowsTheDriversState() throws Exception {
        MenuActivity activity = Robolectric.buildActivity(MenuActivity.class).setup().get();
        new PreferencesHelper(activity).setLastCycleType(CycleRule.USA_70_8);
        NetworkProvider.getProvider().setLoginData(5L, 1L);
        RulesHolder.getInstance().setCurrentUserId(5L);
        RulesHolder.getInstance().setCurrentState(DriverState.SleepingBerth);

        ContentFragment dashboard = DrivingFragment.getDashboard();
        activity.startFragment(dashboard);
        for (int i = 0; i < 50 && !activity.findViewById(R.id.btn_state_sleepting).isSelected(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }

        assertTrue(activity.findViewById(R.id.btn_state_sleepting).isSelected());
        assertFalse(activity.findViewById(R.id.btn_state_driving).isSelected());
        activity.getSupportFragmentManager().beginTransaction().remove(dashboard).commitNow();
    }
}

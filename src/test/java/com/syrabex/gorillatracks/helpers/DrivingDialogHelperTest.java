package com.syrabex.gorillatracks.helpers;

import android.app.Application;
import android.content.Intent;

import com.syrabex.gorillatrack.model.database.DailyLog;
import com.syrabex.gorillatrack.model.database.DailyLogEntry;
import com.syrabex.gorillatrack.model.database.DriverState;
import com.syrabex.gorillatracks.services.database.DatabaseProvider;
import com.syrabex.gorillatracks.services.rules.RulesHolder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DrivingDialogHelperTest {

    @Test
    public void goOnDutyStoresOnDutyWithTheLocationAndBroadcastsTheNewStatus() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        RulesHolder.getInstance().setCurrentUserId(7L);
        RulesHolder.getInstance().setCurrentState(DriverState.Driving);
        RulesHolder.getInstance().setYM(true);
        shadowOf(app).clearBroadcastIntents();

        DrivingDialogHelper.goOnDuty(app, "Springfield, IL");

        DailyLog today = RulesHolder.getInstance().getDailyLogForToday();
        List<DailyLogEntry> entries = DatabaseProvider.getInstance().getDao(DailyLogEntry.class).queryBuilder()
                .where().eq("idDailyLog", today.getId()).and().eq("location", "Springfield, IL").query();
        assertEquals(1, entries.size());
        assertEquals(DriverState.OnDuty, entries.get(0).getState());
        assertEquals("ELD: speed = 0 MPH in 5 mins", entries.get(0).getNote());
        assertEquals(false, RulesHolder.getInstance().getYM());
        boolean broadcast = false;
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            broadcast |= RulesHolder.ACTION_NEW_STATUS.equals(intent.getAction());
        }
        assertTrue(broadcast);
    }
}

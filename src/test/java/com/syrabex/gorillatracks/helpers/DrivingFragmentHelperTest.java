package com.syrabex.gorillatracks.helpers;

import android.app.Activity;

import com.syrabex.gorillatrack.model.database.DailyLog;
import com.syrabex.gorillatrack.model.database.DailyLogEntry;
import com.syrabex.gorillatrack.model.database.DriverState;
import com.syrabex.gorillatracks.driverscreens.driving.dilaogs.DriverStateModifier;
import com.syrabex.gorillatracks.services.database.DatabaseProvider;
import com.syrabex.gorillatracks.services.rules.RulesHolder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class DrivingFragmentHelperTest {

    @Test
    public void aConfirmedSwitchIsOneEntryWithTheDialogsLocationAndNote() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).get();
        RulesHolder.getInstance().setCurrentUserId(8L);
        RulesHolder.getInstance().setCurrentState(DriverState.OnDuty);
        DailyLog log = DrivingFragmentHelper.getCurrentDailyLog();
        HashMap<DriverStateModifier, Boolean> modifiers = new HashMap<>();
        modifiers.put(DriverStateModifier.OIL_FIELD_EXEMPTION, true);

        DrivingFragmentHelper.updateCurrentDailyLogEntryOrCreateNew("Tulsa, OK", "loading", modifiers, log, activity, DriverState.OffDuty, false);
        RulesHolder.getInstance().setCurrentState(DriverState.OffDuty);

        List<DailyLogEntry> entries = DatabaseProvider.getInstance().getDao(DailyLogEntry.class).queryBuilder()
                .orderBy("id", true).where().eq("idDailyLog", log.getId()).query();
        DailyLogEntry last = entries.get(entries.size() - 1);
        assertEquals(DriverState.OffDuty, last.getState());
        assertEquals("loading", last.getNote());
        assertTrue(last.isOilFieldWaiting());
        assertEquals(1, DatabaseProvider.getInstance().getDao(DailyLogEntry.class).queryBuilder()
                .where().eq("idDailyLog", log.getId()).and().eq("location", "Tulsa, OK").countOf());

        DrivingFragmentHelper.addNoteToCurrentDrivingState("Tulsa, OK", "", log, true);
        assertTrue(RulesHolder.getInstance().isRestBreakInProgress());
    }
}

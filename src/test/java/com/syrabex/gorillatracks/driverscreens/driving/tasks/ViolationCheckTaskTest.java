package com.syrabex.gorillatracks.driverscreens.driving.tasks;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.j256.ormlite.stmt.UpdateBuilder;
import com.syrabex.gorillatrack.model.database.DailyLog;
import com.syrabex.gorillatracks.services.database.DatabaseProvider;
import com.syrabex.gorillatracks.services.rules.RulesHolder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ViolationCheckTaskTest {

    @Test
    public void anUnsignedPastLogIsAViolationUntilSigned() throws Exception {
        RulesHolder.getInstance().setCurrentUserId(1L);
        RulesHolder.getInstance().getDailyLogForToday();
        assertFalse(ViolationCheckTask.createTask().blockingFirst());

        DatabaseProvider.getInstance().getDailyLogDao().create(new DailyLog(1L, "2020-01-01"));
        assertTrue(ViolationCheckTask.createTask().blockingFirst());

        UpdateBuilder<DailyLog, Long> sign = DatabaseProvider.getInstance().getDailyLogDao().updateBuilder();
        sign.updateColumnValue("signed", true).where().eq("date", "2020-01-01");
        sign.update();
        assertFalse(ViolationCheckTask.createTask().blockingFirst());
    }
}

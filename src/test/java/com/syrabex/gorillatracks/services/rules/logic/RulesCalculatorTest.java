/*
 * Checks RulesCalculator's hours-of-service figures and violations against logs saved in the app
 * database. Each test stores today's log as pairs of driver state and start minute, saves a cycle
 * rule in preferences, and calculates at a chosen time of today. setUp sets a new current user id
 * and stores a log for yesterday with one off-duty entry from minute 0. The same day is read under
 * different rules or at different hours, so the expected numbers differ only by rule or clock
 * time.
 */
package com.syrabex.gorillatracks.services.rules.logic;

import com.syrabex.gorillatrack.model.database.CycleRule;
import com.syrabex.gorillatrack.model.database.DailyLog;
import com.syrabex.gorillatrack.model.database.DailyLogEntry;
import com.syrabex.gorillatrack.model.database.DriverState;
import com.syrabex.gorillatrack.model.network.ViolationType;
import com.syrabex.gorillatrack.model.parcelable.RulesFullResult;
import com.syrabex.gorillatracks.services.database.DatabaseProvider;
import com.syrabex.gorillatracks.services.rules.DateFormatter;
import com.syrabex.gorillatracks.services.rules.PreferencesHelper;
import com.syrabex.gorillatracks.services.rules.RulesHolder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;
import java.util.EnumSet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class RulesCalculatorTest {

    /**
     * setUp increments it before each use, so the first user id in use is 101; store() also reads
     * it, so logs are saved under the current user.
     */
    private static long sUserId = 100;
    private Calendar mToday;

    @Before
    public void setUp() throws Exception {
        // The current user must be set before store() runs, because store() and the calculator
        // both go by this id.
        RulesHolder.getInstance().setCurrentUserId(++sUserId);
        mToday = Calendar.getInstance();
        // Cloning keeps mToday unchanged; Calendar.add rolls back across month and year
        // boundaries.
        Calendar yesterday = (Calendar) mToday.clone();
        yesterday.add(Calendar.DAY_OF_MONTH, -1);
        store(yesterday, DriverState.OffDuty, 0);
    }

    /**
     * Arguments alternate DriverState and Integer start minute since midnight. An odd count throws
     * ArrayIndexOutOfBoundsException and a wrong type throws ClassCastException. The log row is
     * created first so that each entry can refer to it.
     */
    private DailyLog store(Calendar day, Object... stateAndStart) throws Exception {
        DailyLog log = new DailyLog(sUserId, DateFormatter.getFormattedDate(day));
        DatabaseProvider.getInstance().getDailyLogDao().create(log);
        for (int i = 0; i < stateAndStart.length; i += 2) {
            DatabaseProvider.getInstance().getDao(DailyLogEntry.class).create(new DailyLogEntry(log,
                    (DriverState) stateAndStart[i], (Integer) stateAndStart[i + 1], false, 0));
        }
        return log;
    }

    /**
     * calculate() takes only a time, so the rule under test goes in as the last cycle type in
     * preferences. Seconds and milliseconds keep the values taken in setUp.
     */
    private RulesFullResult calculateAt(CycleRule rule, int hour, int minute) throws Exception {
        new PreferencesHelper(RuntimeEnvironment.getApplication()).setLastCycleType(rule);
        Calendar now = (Calendar) mToday.clone();
        now.set(Calendar.HOUR_OF_DAY, hour);
        now.set(Calendar.MINUTE, minute);
        return RulesCalculator.calculate(now);
    }

    @Test
    public void usCycleCountsDrivingAndWindowAndFlagsOverDriving() throws Exception {
        // Off 0–360, on duty 360–390, driving 390–630 (240 min), off 630–660, driving from 660. At
        // 12:00 driving is 240 + 60 = 300, on duty plus driving is 330 of the 70-hour cycle
        // (4200), and 360 minutes have passed since duty began at 6:00.
        store(mToday, DriverState.OffDuty, 0, DriverState.OnDuty, 6 * 60, DriverState.Driving, 6 * 60 + 30,
                DriverState.OffDuty, 10 * 60 + 30, DriverState.Driving, 11 * 60);

        RulesFullResult noon = calculateAt(CycleRule.USA_70_8, 12, 0);
        assertEquals(DriverState.Driving, noon.getCurrentState());
        assertEquals(300, noon.getDriveLength());
        assertEquals(660 - 300, noon.getDriveLeftMain());
        assertEquals(840 - 360, noon.getOnDutyLeftMain());
        assertEquals(4200 - 330, noon.getCycleLeftForToday());
        assertEquals(EnumSet.of(ViolationType.DAILY_LOG_NOT_SIGNED), noon.getViolations());

        // At 18:30 driving is 240 + 450 = 690, more than the 660 allowed, so the remainder reads 0
        // instead of -30.
        RulesFullResult evening = calculateAt(CycleRule.USA_70_8, 18, 30);
        assertEquals(0, evening.getDriveLeftMain());
        assertTrue(evening.getViolations().contains(ViolationType.DRIVING_ALARM));
    }

    @Test
    public void canadaAllowsThirteenHoursDrivingWithinFourteenOnDuty() throws Exception {
        store(mToday, DriverState.OffDuty, 0, DriverState.OnDuty, 6 * 60, DriverState.Driving, 6 * 60 + 30,
                DriverState.OffDuty, 10 * 60 + 30, DriverState.Driving, 11 * 60);

        // Same day under the Canadian rule: 690 of 780 driving minutes gives 90 left and no alarm.
        // On-duty use is 30 + 690 = 720, not the 750 minutes since 6:00, so the 30-minute off-duty
        // stretch is left out here.
        RulesFullResult result = calculateAt(CycleRule.CANADA_70_7_SOUTH, 18, 30);
        assertFalse(result.getViolations().contains(ViolationType.DRIVING_ALARM));
        assertEquals(780 - 690, result.getDriveLeftMain());
        assertEquals(840 - 720, result.getOnDutyLeftMain());
        assertEquals(4200 - 720, result.getCycleLeftForToday());
    }

    @Test
    public void drivingEightHoursWithoutThirtyMinuteBreakIsAViolation() throws Exception {
        // Driving 360–600, off only 600–620, driving again from 620. At 14:30 the unrest length is
        // 870 − 360 = 490, so the 20-minute stop does not reset it, and 490 is over 480.
        store(mToday, DriverState.OffDuty, 0, DriverState.Driving, 6 * 60,
                DriverState.OffDuty, 10 * 60, DriverState.Driving, 10 * 60 + 20);

        RulesFullResult result = calculateAt(CycleRule.USA_60_7, 14, 30);
        assertEquals(490, result.getUnrestLength());
        assertTrue(result.getViolations().contains(ViolationType.BREAK_ALARM));
    }

    @Test
    public void thirtyMinuteBreakRestartsTheBreakClock() throws Exception {
        // The stop now lasts 600–630, so counting restarts at 630: 870 − 630 = 240 by 14:30,
        // leaving 480 − 240.
        store(mToday, DriverState.OffDuty, 0, DriverState.Driving, 6 * 60,
                DriverState.OffDuty, 10 * 60, DriverState.Driving, 10 * 60 + 30);

        RulesFullResult result = calculateAt(CycleRule.USA_60_7, 14, 30);
        assertEquals(240, result.getUnrestLength());
        assertEquals(480 - 240, result.getUnrestMainLeft());
        assertFalse(result.getViolations().contains(ViolationType.BREAK_ALARM));
    }
}

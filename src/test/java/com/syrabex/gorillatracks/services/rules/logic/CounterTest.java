/*
 * Checks the minute sums that the driving-rule counters compute over a day's log records: totals
 * by state and overall, the latest run of records a filter accepts, the last record that keeps an
 * eight-hour driving limit, and break runs measured against a 30-minute minimum. Each day is built
 * as a list of state and minutes pairs, and the expected values are worked out from those minutes
 * in the tests.
 */
package com.syrabex.gorillatracks.services.rules.logic;

import static org.junit.Assert.assertEquals;

import com.syrabex.gorillatrack.model.database.DriverState;

import org.junit.Test;

import java.util.Arrays;
import java.util.List;

public class CounterTest {

    /**
     * Anything other than Driving counts as a break.
     */
    private static final Counter.Filter BREAK = new Counter.Filter() {
        @Override
        public boolean isGood(LogRecord record) {
            return record.getDriverState() != DriverState.Driving;
        }
    };

    /**
     * Takes state and minutes in pairs; a trailing unpaired argument is dropped by the integer
     * division, and a value of the wrong type fails its cast.
     */
    private static List<LogRecord> log(Object... stateAndMinutes) {
        LogRecord[] records = new LogRecord[stateAndMinutes.length / 2];
        for (int i = 0; i < records.length; i++) {
            records[i] = new LogRecord((DriverState) stateAndMinutes[2 * i], (Integer) stateAndMinutes[2 * i + 1], false, false);
        }
        return Arrays.asList(records);
    }

    @Test
    public void sumsByStateAndInTotal() {
        List<LogRecord> day = log(DriverState.Driving, 120, DriverState.OnDuty, 30, DriverState.Driving, 60);
        // Driving 120 + 60 = 180; with the 30 on duty the full sum is 210; the last record is
        // Driving for 60, so lastIfState gives 60 for Driving and 0 for OnDuty.
        assertEquals(180, Counter.getSum(day, DriverState.Driving));
        assertEquals(210, Counter.getFullSum(day));
        assertEquals(60, Counter.lastIfState(day, DriverState.Driving));
        assertEquals(0, Counter.lastIfState(day, DriverState.OnDuty));
    }

    @Test
    public void latestRunStopsAtTheFirstRejectedRecordAndKeepsTheCallersOrder() {
        List<LogRecord> day = log(DriverState.Driving, 60, DriverState.OffDuty, 30, DriverState.OffDuty, 20);
        // From the end, 20 + 30 = 50 minutes off duty, stopping at the Driving record; the first
        // record is still Driving afterwards, so the list passed in keeps its order.
        assertEquals(50, Counter.getLatestSum(day, BREAK));
        assertEquals(DriverState.Driving, day.get(0).getDriverState());
    }

    @Test
    public void eightHourDrivingIndexIsTheRecordBeforeTheBreakThatFollowsIt() {
        Counter.Filter driving = new Counter.Filter() {
            @Override
            public boolean isGood(LogRecord record) {
                return record.getDriverState() == DriverState.Driving;
            }
        };
        // 300 + 200 = 500 driving minutes run unbroken up to the break, more than 480, and the
        // expected index 1 is the last driving record before it; in the second log the break
        // splits driving into 300 and 180 and -1 is expected.
        assertEquals(1, Counter.getMaxAllowedDrivingEventIndex(
                log(DriverState.Driving, 300, DriverState.Driving, 200, DriverState.OffDuty, 30), driving));
        assertEquals(-1, Counter.getMaxAllowedDrivingEventIndex(
                log(DriverState.Driving, 300, DriverState.OffDuty, 30, DriverState.Driving, 180), driving));
    }

    @Test
    public void breakRunsOfThirtyMinutesCountAndShorterOnesDoNot() {
        List<LogRecord> day = log(DriverState.OffDuty, 50, DriverState.Driving, 60,
                DriverState.OnDuty, 20, DriverState.Driving, 60, DriverState.OffDuty, 40);
        // The non-driving runs are 50, 20 and 40 minutes; the expected 40 is the final run after
        // the last driving, so the 20-minute one does not count and the opening 50 is not added.
        assertEquals(40, Counter.getTotalBreakTaken(day, BREAK, 30));
        // The 60 matches the 45 and 15 driving minutes after the 30-minute break; the 10-minute
        // on-duty stop is under 30 and is not added.
        assertEquals(60, Counter.getBreakTime(log(DriverState.Driving, 60, DriverState.OffDuty, 30,
                DriverState.Driving, 45, DriverState.OnDuty, 10, DriverState.Driving, 15), 30));
        // The day ends with a 40-minute break, at least 30, so nothing comes after it and the sum
        // is 0.
        assertEquals(0, Counter.getLatestSumAfterBreak(day, BREAK, 30));
    }
}

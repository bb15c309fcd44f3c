/*
 * Turns the stored daily logs of the last few days into per-day lists of duty stretches, then
 * derives the shift's driving, window, break and cycle totals, what remains of each, and the
 * alerts and violations, all under the limits of the current cycle rule. buildRecords supplies the
 * records, and indexAfterRest cuts them at the last long enough rest to find where the shift and
 * the cycle start. The totals and the rule limits then feed both the violation checks and the
 * RulesFullResult. isRestSufficient reuses buildRecords and the rest count to check a switch
 * between rules. Settings are read from the RulesHolder singleton on each call, and nothing is
 * kept between calls.
 */
package com.syrabex.gorillatracks.services.rules.logic;

import com.syrabex.gorillatrack.model.database.CycleRule;
import com.syrabex.gorillatrack.model.database.DailyLog;
import com.syrabex.gorillatrack.model.database.DailyLogEntry;
import com.syrabex.gorillatrack.model.database.DriverState;
import com.syrabex.gorillatrack.model.network.AlertSeverity;
import com.syrabex.gorillatrack.model.network.ViolationType;
import com.syrabex.gorillatrack.model.parcelable.RulesFullResult;
import com.syrabex.gorillatracks.driverscreens.driving.tasks.ViolationCheckTask;
import com.syrabex.gorillatracks.services.rules.DateFormatter;
import com.syrabex.gorillatracks.services.rules.ExceptionTypes;
import com.syrabex.gorillatracks.services.rules.RulesHolder;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static com.syrabex.gorillatracks.services.rules.logic.Counter.HOUR;

/**
 * Builds the driver's log records from the stored daily logs of the cycle's days and computes the
 * hours-of-service result for the current cycle rule. All times are minutes.
 */
public class RulesCalculator {

    /**
     * Length of the required break in minutes; also the threshold for the early break alert and
     * the start value of the rest-break countdown.
     */
    private static final int BREAK_LENGTH = 30;

    /**
     * Off duty and sleeper berth count as rest; indexAfterRest and both rest totals use this
     * filter, so changing it moves the shift and cycle boundaries together.
     */
    private static final Counter.Filter REST = new Counter.Filter() {
        @Override
        public boolean isGood(LogRecord record) {
            return record.getDriverState() == DriverState.OffDuty || record.getDriverState() == DriverState.SleepingBerth;
        }
    };

    /**
     * Any state except driving, so on-duty time also counts toward the rest-break timer.
     */
    private static final Counter.Filter NOT_DRIVING = new Counter.Filter() {
        @Override
        public boolean isGood(LogRecord record) {
            return record.getDriverState() != DriverState.Driving;
        }
    };

    public static RulesFullResult calculate(Calendar now) throws SQLException {
        RulesHolder holder = RulesHolder.getInstance();
        RuleSet rules = RuleSet.forCycle(holder.getCycleType(), holder.getExceptionTypes(), holder.getADC());
        // At least two days are loaded even for a rule with no cycle days (Mexico has 0), so a
        // shift that started the day before is still seen.
        LinkedHashMap<String, List<LogRecord>> days = buildRecords(now, Math.max(rules.mCycleDays, 2));

        List<LogRecord> all = new ArrayList<>();
        for (List<LogRecord> day : days.values()) {
            all.addAll(day);
        }
        // The shift is everything after the last rest of at least mShiftReset; with no such rest
        // it starts at the oldest loaded record. subList is a view of all, so all must not change
        // while shift is in use.
        List<LogRecord> shift = all.subList(indexAfterRest(all, rules.mShiftReset), all.size());
        int drive = Counter.getSum(shift, DriverState.Driving);
        int onDuty = drive + Counter.getSum(shift, DriverState.OnDuty);
        // Elapsed window time is the whole shift length, less oil-field waiting only when the rule
        // has that exception.
        int elapsed = Counter.getFullSum(shift) - (rules.mOilField ? new Counter().getOilFieldWaitingSum(shift) : 0);
        int rest = Counter.getLatestSum(all, REST);

        int driveLeft = rules.mDriveLimit - drive;
        // Takes the tighter of the window and on-duty limits that apply; MAX_VALUE marks that
        // neither applies and becomes 0. Example, Canada south: elapsed 600 and onDuty 700 give
        // min(960-600, 840-700) = 140.
        int windowLeft = Integer.MAX_VALUE;
        if (rules.mWindowLimit > 0)
            windowLeft = rules.mWindowLimit - elapsed;
        if (rules.mOnDutyLimit > 0)
            windowLeft = Math.min(windowLeft, rules.mOnDutyLimit - onDuty);
        if (windowLeft == Integer.MAX_VALUE)
            windowLeft = 0;

        int unrest = 0;
        int unrestLeft = 0;
        // Break time is counted only where the rule has a break limit (US rules without the
        // 30-minute exception, and Mexico); otherwise unrest and unrestLeft stay 0.
        if (rules.mBreakAfter > 0) {
            unrest = Counter.getBreakTime(shift, BREAK_LENGTH);
            unrestLeft = rules.mBreakAfter - unrest;
        }

        LinkedHashMap<String, Integer> cycleData = new LinkedHashMap<>();
        int cycleUsed = 0;
        int oldestDay = 0;
        if (rules.mCycleDays > 0) {
            // cycleStart is a flat index into all, so index runs over every record of every day in
            // the same order all was built; records before the last cycle reset add nothing to
            // their day.
            int cycleStart = indexAfterRest(all, rules.mCycleReset);
            int index = 0;
            for (Map.Entry<String, List<LogRecord>> day : days.entrySet()) {
                int sum = 0;
                for (LogRecord record : day.getValue()) {
                    if (index++ >= cycleStart && (record.getDriverState() == DriverState.Driving
                            || record.getDriverState() == DriverState.OnDuty))
                        sum += record.getLength();
                }
                // Keeps the oldest day's sum, which the result adds back to the remaining cycle
                // time: the amount left once that day is no longer counted.
                if (cycleData.isEmpty())
                    oldestDay = sum;
                cycleData.put(day.getKey(), sum);
                cycleUsed += sum;
            }
        }

        EnumSet<ViolationType> violations = EnumSet.noneOf(ViolationType.class);
        // Either any driving in the shift crossed a limit, or cycle time is over its limit and
        // Counter.lastIfState reports driving at the end of all.
        if (isDrivingOverLimits(shift, rules) || (rules.mCycleDays > 0 && cycleUsed > rules.mCycleLimit
                && Counter.lastIfState(all, DriverState.Driving) > 0))
            violations.add(ViolationType.DRIVING_ALARM);
        if (rules.mBreakAfter > 0 && unrestLeft < 0)
            violations.add(ViolationType.BREAK_ALARM);
        if (ViolationCheckTask.hasUnsignedEarlierLogs())
            violations.add(ViolationType.DAILY_LOG_NOT_SIGNED);

        Map<ViolationType, AlertSeverity> alerts = new HashMap<>();
        // The least of drive, window (when either window limit applies) and cycle time left.
        // Example, US 70/8: 600 driven, 700 elapsed and 3900 cycle used give min(60, 140, 300) =
        // 60, within HOUR, so an orange driving alert is raised.
        int drivingAllowed = Math.min(driveLeft, rules.mWindowLimit > 0 || rules.mOnDutyLimit > 0 ? windowLeft : driveLeft);
        if (rules.mCycleDays > 0)
            drivingAllowed = Math.min(drivingAllowed, rules.mCycleLimit - cycleUsed);
        // Alerts only warn: each is skipped once the same type is already a violation, and an
        // empty shift raises no driving alert.
        if (!shift.isEmpty() && drivingAllowed <= HOUR && !violations.contains(ViolationType.DRIVING_ALARM))
            alerts.put(ViolationType.DRIVING_ALARM, AlertSeverity.ORANGE);
        // Needs some counted driving (unrest > 0) and 30 minutes or less left before the break
        // limit.
        if (unrest > 0 && unrestLeft <= BREAK_LENGTH && !violations.contains(ViolationType.BREAK_ALARM))
            alerts.put(ViolationType.BREAK_ALARM, AlertSeverity.ORANGE);

        DriverState state = holder.getCurrentState();
        // Counts BREAK_LENGTH down by the latest completed non-driving stretch, only while the
        // holder reports a break in progress, and never goes below 0.
        int restTimerLeft = holder.isRestBreakInProgress()
                ? Math.max(0, BREAK_LENGTH - Counter.getCompletedEventLength(all, NOT_DRIVING)) : 0;
        int lastEventDuration = Counter.getLatestSum(all, new Counter.Filter() {
            @Override
            public boolean isGood(LogRecord record) {
                return record.getDriverState() == state;
            }
        });

        // Remaining values are clamped at 0 here, while the raw negative values above still drive
        // the checks.
        return new RulesFullResult(state, drive, Math.max(0, driveLeft), elapsed, Math.max(0, windowLeft),
                rules.mShiftReset, Math.max(0, rules.mShiftReset - rest), rules.mCycleReset,
                Math.max(0, rules.mCycleReset - rest), unrest, Math.max(0, unrestLeft), cycleData, cycleUsed,
                Math.max(0, rules.mCycleLimit - cycleUsed), Math.max(0, rules.mCycleLimit - cycleUsed + oldestDay),
                alerts, violations, 0, new HashMap<>(holder.getDataDiagnosticEvents()), restTimerLeft,
                lastEventDuration, holder.getPC());
    }

    /**
     * True when the driver has rest enough under the old rule to start the new one: Canada's
     * rules ask for a cycle reset before a switch.
     */
    public static boolean isRestSufficient(Calendar now, CycleRule oldRule) throws SQLException {
        // The old rule is built with no exceptions and no adverse conditions, so its base reset
        // applies. Example: leaving CANADA_70_7_SOUTH needs 36 hours of latest rest, and leaving
        // USA_70_8 needs 34.
        RuleSet oldRules = RuleSet.forCycle(oldRule, EnumSet.noneOf(ExceptionTypes.class), false);
        List<LogRecord> all = new ArrayList<>();
        for (List<LogRecord> day : buildRecords(now, oldRules.mCycleDays).values()) {
            all.addAll(day);
        }
        return Counter.getLatestSum(all, REST) >= oldRules.mCycleReset;
    }

    /** Whether any driving in the shift went past the driving, window or on-duty limit. */
    private static boolean isDrivingOverLimits(List<LogRecord> shift, RuleSet rules) {
        // Walks the shift with running totals and tests each driving record before adding it, so
        // the record that crosses a limit is caught. Example: US limit 660 with 600 driven, then a
        // 90-minute drive gives 690 > 660, so the result is true.
        int drive = 0, onDuty = 0, elapsed = 0;
        for (LogRecord record : shift) {
            int length = record.getLength();
            if (record.getDriverState() == DriverState.Driving && ((drive + length > rules.mDriveLimit)
                    || (rules.mWindowLimit > 0 && elapsed + length > rules.mWindowLimit)
                    || (rules.mOnDutyLimit > 0 && onDuty + length > rules.mOnDutyLimit)))
                return true;
            if (record.getDriverState() == DriverState.Driving)
                drive += length;
            if (record.getDriverState() == DriverState.Driving || record.getDriverState() == DriverState.OnDuty)
                onDuty += length;
            // Oil-field waiting is left out of elapsed only under the exception, which matches the
            // elapsed figure in calculate.
            if (!(rules.mOilField && record.isOilFieldWaiting()))
                elapsed += length;
        }
        return false;
    }

    /** The index after the last run of rest that lasted at least minRest; 0 without one. */
    private static int indexAfterRest(List<LogRecord> list, int minRest) {
        // Consecutive rest records are summed across day boundaries, and start moves past the run
        // once it reaches minRest and keeps moving while the run lasts. Example: with minRest 600,
        // rests of 300 and 400 at indexes 4 and 5 give start 6.
        int start = 0;
        int run = 0;
        for (int i = 0; i < list.size(); i++) {
            if (REST.isGood(list.get(i))) {
                run += list.get(i).getLength();
                if (run >= minRest)
                    start = i + 1;
            } else {
                // Any non-rest record ends the run, so shorter rests with work between them never
                // add up.
                run = 0;
            }
        }
        return start;
    }

    /**
     * One record list per day, oldest first and keyed by date, from the current driver's stored
     * entries. A state runs on until the next entry, over midnight, and today's last one until now.
     */
    static LinkedHashMap<String, List<LogRecord>> buildRecords(Calendar now, int dayCount) throws SQLException {
        LinkedHashMap<String, List<LogRecord>> days = new LinkedHashMap<>();
        // These carry the last entry's state across days, so a state begun yesterday fills today
        // from midnight until the first entry. Starting as null means time before the oldest
        // loaded entry makes no record.
        DriverState carried = null;
        boolean oilField = false;
        for (int back = dayCount - 1; back >= 0; back--) {
            Calendar day = (Calendar) now.clone();
            day.add(Calendar.DAY_OF_MONTH, -back);
            String date = DateFormatter.getFormattedDate(day);
            // Past days run to 24*HOUR, while today runs only to the current minute.
            int end = back == 0 ? RulesHolder.getMinutes(now) : 24 * HOUR;

            List<DailyLogEntry> entries = new ArrayList<>();
            DailyLog log = RulesHolder.getInstance().getDailyLog(date);
            if (log != null && log.getEntries() != null)
                entries.addAll(log.getEntries());
            // Sorting by start time keeps the stretches in order. A start past end is clamped to
            // end, so any stretch after it on that day has no length.
            Collections.sort(entries, (a, b) -> Integer.compare(a.getStartTime(), b.getStartTime()));

            List<LogRecord> records = new ArrayList<>();
            int time = 0;
            for (DailyLogEntry entry : entries) {
                int start = Math.min(entry.getStartTime(), end);
                // Only stretches of positive length are added, so of two entries at the same time
                // only the later one's state survives.
                if (carried != null && start > time)
                    records.add(new LogRecord(carried, start - time, oilField, false));
                carried = entry.getState();
                oilField = entry.isOilFieldWaiting();
                time = start;
            }
            // The last state runs on to the day's end.
            if (carried != null && end > time)
                records.add(new LogRecord(carried, end - time, oilField, false));
            days.put(date, records);
        }
        return days;
    }
}

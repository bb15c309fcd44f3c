/*
 * Counts the lengths of LogRecord lists, either by driver state or through a Filter whose isGood
 * decides which records count and whose changeLength decides how much each one adds. Lists are
 * read as chronological with the latest record last. The "latest" and break methods work on
 * reversed LinkedList copies, walking back from the end and stopping at the first rejected record
 * to measure the current unbroken run. Other methods find the last break run that reaches a
 * threshold and total what follows it. No method modifies the caller's list, and the instance
 * methods keep no state.
 */
package com.syrabex.gorillatracks.services.rules.logic;

import com.syrabex.gorillatrack.model.database.DriverState;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class Counter {

    public static final int HOUR = 60;

    /**
     * Accepts only Driving records and counts their raw length.
     */
    private static Filter mFilerDR = new Filter() {

        @Override
        public boolean isGood(LogRecord record) {
            return record.getDriverState() == DriverState.Driving;
        }
    };

    /**
     * Break filter used by getBreakTime: any OnDuty, OffDuty or SleepingBerth record counts, at
     * its raw length.
     */
    private static Filter mFilterBreakEvent = new Filter() {
        @Override
        public boolean isGood(LogRecord record) {
            return record.getDriverState() == DriverState.OnDuty || record.getDriverState() == DriverState.OffDuty
                    || record.getDriverState() == DriverState.SleepingBerth;
        }


    };

    /**
     * Totals every record of the given state wherever it sits in the list; an empty list gives 0.
     */
    public static int getSum(List<LogRecord> list, DriverState driverState) {
        int sum = 0;
        for (LogRecord record : list) {
            if (record.getDriverState() == driverState)
                sum += record.getLength();
        }
        return sum;
    }

    /**
     * Adds the filter's changeLength rather than getLength, so a Filter subclass can count only
     * part of a record.
     */
    public static int getSum(List<LogRecord> list, Filter filter) {
        int sum = 0;
        for (LogRecord record : list) {
            if (filter.isGood(record))
                sum += filter.changeLength(record);
        }
        return sum;
    }

    public static int getFullSum(List<LogRecord> list) {
        int sum = 0;
        for (LogRecord record : list) {
            sum += record.getLength();
        }
        return sum;
    }

    /**
     * Counts only records of the state that are at least lengthThreshold long; lengths 20 and 40
     * with threshold 30 give 40.
     */
    public int getSum(List<LogRecord> list, DriverState driverState, int lengthThreshold) {
        int sum = 0;
        for (LogRecord record : list) {
            if (record.getLength() >= lengthThreshold && record.getDriverState() == driverState)    // fixme >= or >
                sum += record.getLength();
        }
        return sum;
    }

    /**
     * For Driving 60, OnDuty 15, Driving 120, Driving 30 with a Driving filter, the reversed walk
     * adds 30 and 120, then stops at OnDuty, giving 150.
     */
    public static int getLatestSum(List<LogRecord> list, Filter filter) {
        list = new LinkedList<>(list);
        Collections.reverse(list);

        int sum = 0;
        for (LogRecord record : list) {
            if (!filter.isGood(record))
                break;
            sum += filter.changeLength(record);
        }
        return sum;
    }

    /**
     * Drops the final record before walking back, but only when there are at least two, so a
     * single-record list still counts that record.
     */
    public int getLatestSumWithNoLast(List<LogRecord> list, Filter filter) {
        list = new LinkedList<>(list);
        if (list.size() > 1)
            list.remove(list.size() - 1);

        Collections.reverse(list);

        int sum = 0;
        for (LogRecord record : list) {
            if (!filter.isGood(record))
                break;
            sum += filter.changeLength(record);
        }
        return sum;
    }

    /**
     * With zero or one record this returns 0, unlike getLatestSumWithNoLast, which keeps a lone
     * record.
     */
    public int getSumWithNoLast(List<LogRecord> list, Filter filter) {
        list = new LinkedList<>(list);
        if (list.size() > 1) {
            list.remove(list.size() - 1);
            return getSum(list, filter);
        }
        else return 0;
    }

    /**
     * Looks only at the final record; returns 0 for an empty list or a state mismatch.
     */
    public static int lastIfState(List<LogRecord> list, DriverState state) {
        if (list.size() > 0) {
            LogRecord record = list.get(list.size() - 1);
            if (record.getDriverState() == state) {
                return record.getLength();
            }
        }
        return 0;
    }

    public int getOilFieldWaitingSum(List<LogRecord> list) {
        int sum = 0;
        for (LogRecord record : list) {
            if (record.getDriverState() == DriverState.OffDuty && record.isOilFieldWaiting())
                sum += record.getLength();
        }
        return sum;
    }

    /**
     * Gives the length of the trailing run of break records, ending at the latest record the
     * filter rejects.
     */
    public static int getTotalBreakTaken(List<LogRecord> list, Filter filterBreakEvent) {
        list = new LinkedList<>(list);
        Collections.reverse(list);
        int sum = 0;

        for (LogRecord rec: list) {
            if (!filterBreakEvent.isGood(rec))
                break;
            sum += filterBreakEvent.changeLength(rec);
        }

        return sum;
    }

    /**
     * Walking backward, each run that ends at a rejected record is added only if it reaches
     * minBreak. For Drive, break 40, Drive, break 20 with minBreak 30, the run of 20 is dropped
     * and 40 is kept, giving 40. The earliest run, which no rejected record ends, is returned only
     * when no run qualified.
     */
    public static int getTotalBreakTaken(List<LogRecord> list, Filter filterBreakEvent, int minBreak) {
        int maxLength = 0;
        int length = 0;
        List<LogRecord> reversedList = new LinkedList<>(list);
        Collections.reverse(reversedList);
        for(LogRecord record: reversedList) {
            if(filterBreakEvent.isGood(record)) {
                length += filterBreakEvent.changeLength(record);
            } else {
                if(length >= minBreak) {
                    maxLength += length;
                }
                length = 0;
            }
        }
        if(maxLength > 0)
            return maxLength;
        else
            return length;
    }

    /**
     * start_sleep becomes the index of the record that ends the last break run of 30 or more, so
     * only Driving from that record on is counted. For Drive 60, OffDuty 45, Drive 90 it starts at
     * index 2 and returns 90; a list ending in such a break starts at size and returns 0.
     */
    public static int getBreakTime(List<LogRecord> list, int needed_sleep) {
        int start_sleep = 0;
        int sleep_len = 0;
        for (int i = 0; i < list.size(); i++) {
            LogRecord rec = list.get(i);
            if (mFilterBreakEvent.isGood(rec)) {
                sleep_len += rec.getLength();

            } else {

                if (sleep_len >= 30)
                    start_sleep = i;
                sleep_len = 0;

            }
        }

        if (sleep_len >= 30) {
            start_sleep = list.size();
        }
        getCompletedEventLength(list.subList(start_sleep, list.size()), mFilterBreakEvent);
        return getSum(list.subList(start_sleep, list.size()), DriverState.Driving);
    }



    /**
     * Adds raw getLength and ignores changeLength, unlike getLatestSum.
     */
    public static int getCompletedEventLength(List<LogRecord> list, Filter filter) {
        list = new LinkedList<>(list);
        Collections.reverse(list);
        int sum = 0;
        if (list.size() > 0) {
            for (LogRecord record : list) {
                if (filter.isGood(record)) sum += record.getLength();
                else {
                    return sum;
                }
            }
        }
        return sum;
    }

    /**
     * The running sum is never reset, so it grows across runs. For Driving 300, Driving 200,
     * OnDuty 10 with a Driving filter, the sum reaches 500 at index 2, which is at least 8 * HOUR,
     * so index 1 is returned. After the loop the test is strictly greater than; -1 means the limit
     * was never reached or the list is empty.
     */
    public static int getMaxAllowedDrivingEventIndex(List<LogRecord> list, Filter filter) {
        if (list.size() > 0) {
            int sum = 0, index = 0;
            for (LogRecord record: list) {
                if (filter.isGood(record)) sum += record.getLength();
                else {
                    if (sum >= 8 * HOUR) {
                        return index - 1;
                    }
                }
                index++;
            }
            if (sum > 8 * HOUR) {
                return index - 1;
            }
        }
        return -1;
    }

    /**
     * Totals all Driving records in the list; the reverse order does not change the sum.
     */
    public static int lastStateLengthForDriving(List<LogRecord> list) {

        list = new LinkedList<>(list);
        Collections.reverse(list);
        if (list.size() > 0) {
            int sum = 0;
            for (LogRecord rec: list) {
                if (rec.getDriverState() == DriverState.Driving)
                    sum += rec.getLength();
            }
            return sum;
        }
        return 0;
    }

    /**
     * Records at or before startIndex are treated as rejected. With startIndex 0 and Drive, Off
     * 40, Drive, Off 10, the 40 run is kept and the trailing 10 is dropped, giving 40. The last
     * run is returned only when no run reached 30.
     */
    public static int getBreakEventLength(List<LogRecord> list, Filter filter, int startIndex) {
        int sum = 0;
        if (list.size() > 0) {
            sum = 0;
            int sumAll = 0, index = 0;
            for (LogRecord record : list) {
                if (!filter.isGood(record) || !(index > startIndex)) {
                    if (sum >= 30) {
                        sumAll += sum;
                    } sum = 0;
                }
                else sum += record.getLength();
                index++;
            }
            if (sum >= 30) {
                sumAll += sum;
            }
            return sumAll > 0 ? sumAll : sum;
        }
        return sum;
    }
    /**
     * Counts only OffDuty or SleepingBerth records that carry the split flag.
     */
    public int getSplitSum(List<LogRecord> list) {
        int sum = 0;
        for (LogRecord record : list) {
            if (record.getDriverState() == DriverState.OffDuty || record.getDriverState() == DriverState.SleepingBerth)
                if (record.isSplitEvent())
                    sum += record.getLength();
        }
        return sum;
    }

    /**
     * Works like getBreakTime but takes its filter, changeLength and threshold as arguments. It
     * then totals every record, of any state, from the one that ends the last qualifying break.
     */
    public static int getLatestSumAfterBreak(List<LogRecord> list, Filter filter, int breakLength) {
        int maxS = 0;
        int breakTime = 0;
        for(int i = 0; i < list.size(); i++) {
            LogRecord record = list.get(i);
            if(filter.isGood(record))
                maxS += filter.changeLength(record);
            else {
                if(maxS >= breakLength)
                    breakTime = i;
                maxS = 0;
            }
        }
        if(maxS >= breakLength)
            breakTime = list.size();
        return getFullSum(list.subList(breakTime, list.size()));
    }

    /**
     * isGood decides membership, and changeLength defaults to the full record length.
     */
    public static abstract class Filter {
        public int changeLength(LogRecord record) {
            return record.getLength();
        }

        public abstract boolean isGood(LogRecord record);
    }
}

/*
 * Holds one immutable stretch of a duty state for the rules code: the state, its length, whether
 * it was oil-field waiting time, and a split-event flag, all fixed at construction.
 */
package com.syrabex.gorillatracks.services.rules.logic;

import com.syrabex.gorillatrack.model.database.DriverState;

/** One stretch of a single duty status, as Counter sums it; the length is in minutes. */
public class LogRecord {

    private final DriverState mDriverState;
    private final int mLength;
    /**
     * buildRecords copies this from the entry that opened the stretch, and RulesCalculator leaves
     * such time out of the window only under the oil-field exception.
     */
    private final boolean mOilFieldWaiting;
    private final boolean mSplitEvent;

    public LogRecord(DriverState driverState, int length, boolean oilFieldWaiting, boolean splitEvent) {
        mDriverState = driverState;
        mLength = length;
        mOilFieldWaiting = oilFieldWaiting;
        mSplitEvent = splitEvent;
    }

    public DriverState getDriverState() {
        return mDriverState;
    }

    public int getLength() {
        return mLength;
    }

    public boolean isOilFieldWaiting() {
        return mOilFieldWaiting;
    }

    public boolean isSplitEvent() {
        return mSplitEvent;
    }
}

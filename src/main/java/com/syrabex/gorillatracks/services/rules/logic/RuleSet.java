package com.syrabex.gorillatracks.services.rules.logic;

import com.syrabex.gorillatrack.model.database.CycleRule;
import com.syrabex.gorillatracks.services.rules.ExceptionTypes;

import java.util.EnumSet;

import static com.syrabex.gorillatracks.services.rules.logic.Counter.HOUR;

/**
 * The limits of one cycle rule, in minutes, as the regulations give them. A limit of 0 means the
 * rule has none.
 */
class RuleSet {

    final int mDriveLimit;
    /** Hours after the shift's start within which driving is allowed. */
    final int mWindowLimit;
    /** On-duty time (driving included) allowed per shift. */
    final int mOnDutyLimit;
    /** Consecutive off-duty or sleeper time that starts a new shift. */
    final int mShiftReset;
    /** Driving allowed before a 30-minute break. */
    final int mBreakAfter;
    final int mCycleDays;
    final int mCycleLimit;
    /** Consecutive off-duty or sleeper time that restarts the cycle. */
    final int mCycleReset;
    final boolean mOilField;

    private RuleSet(int driveLimit, int windowLimit, int onDutyLimit, int shiftReset, int breakAfter,
                    int cycleDays, int cycleLimit, int cycleReset, boolean oilField) {
        mDriveLimit = driveLimit;
        mWindowLimit = windowLimit;
        mOnDutyLimit = onDutyLimit;
        mShiftReset = shiftReset;
        mBreakAfter = breakAfter;
        mCycleDays = cycleDays;
        mCycleLimit = cycleLimit;
        mCycleReset = cycleReset;
        mOilField = oilField;
    }

    /**
     * US FMCSA 49 CFR 395 (property carrying, short-haul for local radius), Texas intrastate,
     * Canada SOR/2005-313 south and north of latitude 60, Mexico NOM-087-SCT-2. Adverse driving
     * conditions add 2 hours of driving and window; the oil-field exception restarts the cycle
     * after 24 hours and leaves its waiting time out of the window.
     */
    static RuleSet forCycle(CycleRule rule, EnumSet<ExceptionTypes> exceptions, boolean adverseConditions) {
        int adverse = adverseConditions || exceptions.contains(ExceptionTypes.AdverseConditions) ? 2 * HOUR : 0;
        boolean oilField = exceptions.contains(ExceptionTypes.OilFieldException);
        int restart = oilField ? 24 * HOUR : 34 * HOUR;
        int usBreak = exceptions.contains(ExceptionTypes.Minutes30) ? 0 : 8 * HOUR;
        switch (rule) {
            case USA_70_8:
                return new RuleSet(11 * HOUR + adverse, 14 * HOUR + adverse, 0, 10 * HOUR, usBreak, 8, 70 * HOUR, restart, oilField);
            case TEXAS_70_7:
                return new RuleSet(12 * HOUR + adverse, 15 * HOUR + adverse, 0, 8 * HOUR, 0, 7, 70 * HOUR, restart, oilField);
            case LOCAL_RADIUS:
                return new RuleSet(11 * HOUR + adverse, 14 * HOUR + adverse, 0, 10 * HOUR, 0, 7, 60 * HOUR, restart, oilField);
            case MEXICO:
                return new RuleSet(14 * HOUR, 0, 0, 8 * HOUR, 5 * HOUR, 0, 0, 0, false);
            case CANADA_70_7_SOUTH:
                return new RuleSet(13 * HOUR + adverse, 16 * HOUR, 14 * HOUR + adverse, 8 * HOUR, 0, 7, 70 * HOUR, 36 * HOUR, false);
            case CANADA_120_14_SOUTH:
                return new RuleSet(13 * HOUR + adverse, 16 * HOUR, 14 * HOUR + adverse, 8 * HOUR, 0, 14, 120 * HOUR, 72 * HOUR, false);
            case CANADA_70_7_NORTH:
                return new RuleSet(15 * HOUR + adverse, 20 * HOUR, 18 * HOUR + adverse, 8 * HOUR, 0, 7, 80 * HOUR, 36 * HOUR, false);
            case CANADA_120_14_NORTH:
                return new RuleSet(15 * HOUR + adverse, 20 * HOUR, 18 * HOUR + adverse, 8 * HOUR, 0, 14, 120 * HOUR, 72 * HOUR, false);
            default:
                return new RuleSet(11 * HOUR + adverse, 14 * HOUR + adverse, 0, 10 * HOUR, usBreak, 7, 60 * HOUR, restart, oilField);
        }
    }
}

/*
 * Tracks one malfunction condition over time for a subclass-defined test. check() is called with
 * the current condition map and the analyzer, asks isActive, and reports each transition back
 * through analyzer.report. The optional diagnostic is set on the first active check. The
 * malfunction is set once the condition has held for MALFUNCTION_DELAY, and both are cleared on
 * the first inactive check. All progress lives in mActiveSince and mRaised, so each instance keeps
 * its own timeline.
 */
package com.syrabex.gorillatracks.services.eld.malfunctions;

import android.os.SystemClock;

import com.syrabex.gorillatrack.model.eld.EldMalfunctionCode;
import com.syrabex.gorillatracks.services.BuildConfig;
import com.syrabex.gorillatracks.services.eld.malfunctions.logging.MalfunctionLog;
import com.syrabex.gorillatracks.services.eld.malfunctions.logging.MalfunctionLogType;

import java.util.EnumMap;
import java.util.EnumSet;

/**
 * A malfunction that is raised once its condition has lasted MALFUNCTION_DELAY, and cleared when
 * the condition ends. An optional data diagnostic is raised as soon as the condition starts.
 */
public abstract class MalfunctionCandidate {

    /** In milliseconds. */
    protected long MALFUNCTION_DELAY;

    private final EldMalfunctionCode mDiagnosticCode;
    private final EldMalfunctionCode mCode;
    private final EnumSet<MalfunctionConditionEventType> mListenedConditions;
    /**
     * Elapsed-realtime start of the current active stretch, or -1 while the condition is not
     * active. elapsedRealtime keeps counting through device sleep, so wall-clock changes do not
     * shift it.
     */
    private long mActiveSince = -1;
    private boolean mRaised;

    protected MalfunctionCandidate(EldMalfunctionCode diagnosticCode, EldMalfunctionCode code,
                                   EnumSet<MalfunctionConditionEventType> listenedConditions) {
        mDiagnosticCode = diagnosticCode;
        mCode = code;
        mListenedConditions = listenedConditions;
    }

    protected abstract boolean isActive(EnumMap<MalfunctionConditionEventType, Boolean> malfunctionConditions);

    public EldMalfunctionCode getDefaultCode() {
        return mCode;
    }

    /** Whole minutes since the condition started; 0 while it is not active. */
    protected long getTotalDurationInMints() {
        // Integer division rounds down, so 150000 ms of activity gives 2.
        return mActiveSince < 0 ? 0 : (SystemClock.elapsedRealtime() - mActiveSince) / 60000L;
    }

    protected void logAppVersion(MalfunctionLogType type) {
        MalfunctionLog.d(type, "App Version", BuildConfig.VERSION_NAME);
    }

    boolean isListening(MalfunctionConditionEventType type) {
        return mListenedConditions.contains(type);
    }

    /** Checks the conditions and reports what changed; returns whether the condition holds. */
    boolean check(EnumMap<MalfunctionConditionEventType, Boolean> conditions, MalfunctionsAnalyzer analyzer) {
        boolean active = isActive(conditions);
        long now = SystemClock.elapsedRealtime();
        if (active) {
            // Only the change from inactive to active stamps the start and sets the diagnostic, so
            // repeated active checks report nothing new.
            if (mActiveSince < 0) {
                mActiveSince = now;
                if (mDiagnosticCode != null)
                    analyzer.report(mDiagnosticCode, true, true);
            }
            // The delay is compared only when check runs, so the raise lands on the first check at
            // or after the deadline. With a 30-minute delay and once-a-minute checks, it appears
            // between 30 and 31 minutes after the start.
            if (!mRaised && now - mActiveSince >= MALFUNCTION_DELAY) {
                mRaised = true;
                analyzer.report(getDefaultCode(), false, true);
            }
        } else if (mActiveSince >= 0) {
            mActiveSince = -1;
            if (mDiagnosticCode != null)
                analyzer.report(mDiagnosticCode, true, false);
            if (mRaised) {
                mRaised = false;
                analyzer.report(getDefaultCode(), false, false);
            }
        }
        return active;
    }
}

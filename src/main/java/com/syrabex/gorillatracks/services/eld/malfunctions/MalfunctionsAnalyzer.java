/*
 * Holds the latest value of each malfunction condition and drives the candidates. onConditionEvent
 * stores a value and checks the candidates that listen to that type. While any candidate reports
 * its condition as holding, checkAll reruns on the main looper every minute. Candidates call
 * report when they set or clear a code, which updates the RulesHolder maps and sends a broadcast
 * limited to this package. Both entry points lock on the instance, so candidate state is not
 * touched by two threads at once.
 */
package com.syrabex.gorillatracks.services.eld.malfunctions;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.syrabex.gorillatrack.model.eld.EldMalfunctionCode;
import com.syrabex.gorillatrack.model.network.AlertSeverity;
import com.syrabex.gorillatrack.model.network.ViolationType;
import com.syrabex.gorillatracks.services.eld.malfunctions.candidates.PositioningMalfunction;
import com.syrabex.gorillatracks.services.eld.malfunctions.logging.MalfunctionLog;
import com.syrabex.gorillatracks.services.rules.RulesHolder;

import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps the malfunction conditions, runs the candidates on each condition event and once a minute
 * while a condition holds, and records and broadcasts the malfunctions they raise or clear.
 */
public class MalfunctionsAnalyzer {

    public static final String ACTION_DATA_DIAGNOSTIC_EVENT = "com.app.gorillafleetintelligence.services.eld.malfunctions.ACTION_DATA_DIAGNOSTIC_EVENT";
    /**
     * Broadcast extra that is true when a data diagnostic changed and false for a malfunction.
     */
    public static final String EXTRA_IS_DIAGNOSTIC_EVENT = "com.app.gorillafleetintelligence.services.eld.malfunctions.EXTRA_IS_DIAGNOSTIC_EVENT";

    private static final long CHECK_PERIOD = 60 * 1000L;

    private static MalfunctionsAnalyzer sInstance;

    private final Context mContext;
    /**
     * A type is absent from this map until its first event arrives.
     */
    private final EnumMap<MalfunctionConditionEventType, Boolean> mConditions = new EnumMap<>(MalfunctionConditionEventType.class);
    private final List<MalfunctionCandidate> mCandidates = Collections.singletonList(new PositioningMalfunction());
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Runnable mCheck = this::checkAll;

    private MalfunctionsAnalyzer(Context context) {
        // Keeps only the application context, so the singleton holds no shorter-lived Activity or
        // Service.
        mContext = context.getApplicationContext();
    }

    public static synchronized MalfunctionsAnalyzer getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new MalfunctionsAnalyzer(context);
        }
        return sInstance;
    }

    public synchronized void onConditionEvent(MalfunctionConditionEventType type, boolean value) {
        mConditions.put(type, value);
        boolean active = false;
        for (MalfunctionCandidate candidate : mCandidates) {
            // Only candidates listening to this type are checked here. The others keep their state
            // until the next periodic checkAll.
            if (candidate.isListening(type) && candidate.check(mConditions, this))
                active = true;
        }
        if (active) {
            // Dropping any pending check first keeps a single scheduled run and restarts the
            // one-minute period from this event.
            mHandler.removeCallbacks(mCheck);
            mHandler.postDelayed(mCheck, CHECK_PERIOD);
        }
    }

    private synchronized void checkAll() {
        boolean active = false;
        for (MalfunctionCandidate candidate : mCandidates) {
            // Unlike onConditionEvent, this checks every candidate, so time-based raises advance
            // for all of them. When none is active the loop stops rescheduling itself.
            active |= candidate.check(mConditions, this);
        }
        if (active)
            mHandler.postDelayed(mCheck, CHECK_PERIOD);
    }

    void report(EldMalfunctionCode code, boolean isDiagnostic, boolean isSet) {
        ViolationType type = code.getDataDiagnosticViolationType();
        RulesHolder holder = RulesHolder.getInstance();
        // Diagnostics and malfunctions go to separate maps. Setting puts ORANGE severity under the
        // code's violation type and clearing removes that entry, so a repeated set just overwrites
        // it.
        Map<ViolationType, AlertSeverity> events = isDiagnostic ? holder.getDataDiagnosticEvents() : holder.getAlertsForMalfunctions();
        if (isSet)
            events.put(type, AlertSeverity.ORANGE);
        else
            events.remove(type);
        MalfunctionLog.d(type, isSet ? "Malfunction set" : "Malfunction cleared", code.name());
        // setPackage limits delivery to this app's own receivers.
        mContext.sendBroadcast(new Intent(ACTION_DATA_DIAGNOSTIC_EVENT).setPackage(mContext.getPackageName())
                .putExtra(EXTRA_IS_DIAGNOSTIC_EVENT, isDiagnostic));
    }
}

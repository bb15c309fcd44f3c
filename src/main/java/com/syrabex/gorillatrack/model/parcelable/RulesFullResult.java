/*
 * Carries one full result of the driver rules calculation: drive, on-duty, sleeper and off-duty
 * lengths and the amounts left, cycle totals, shift mileage, timers, and the alert, violation and
 * diagnostic-event collections. It implements Parcelable so the result can travel between Android
 * components. writeToParcel and the Parcel constructor form a matched pair and must write and read
 * every value in the same order. Enums travel as their ordinals, and each collection travels as
 * its size followed by its entries.
 */
package com.syrabex.gorillatrack.model.parcelable;

import android.os.Parcel;
import android.os.Parcelable;

import com.syrabex.gorillatrack.model.database.DriverState;
import com.syrabex.gorillatrack.model.network.AlertSeverity;
import com.syrabex.gorillatrack.model.network.ViolationType;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class RulesFullResult implements Parcelable {

    private final int mDriveLength;
    private final int mDriveLeftMain;
    private final int mOnDutyLength;
    private final int mOnDutyLeftMain;
    private final int mSbToResetLength;
    private final int mSbLeftMain;
    private final int mOffDutyToResetLength;
    private final int mOffDutyLeftmain;
    private final int mUnrestLength;
    private final int mUnrestMainLeft;
    private final int mFullCycleLength;
    private final int mCycleLeftForToday;
    private final int mCycleLeftForTomorrow;

    private final double mMillageOfShift;
    private final int mRestTimerLeft;
    private final int mLastEventDuration;
    private final boolean mPersonalUse;


    /**
     * The writer walks the keys in insertion order and the reader rebuilds a LinkedHashMap, so
     * entry order survives a parcel round trip.
     */
    private final LinkedHashMap<String, Integer> mCycleData;

    /**
     * Each violation type maps to at most one severity; the reader rebuilds this as a HashMap, so
     * iteration order is not kept.
     */
    private final Map<ViolationType, AlertSeverity> mAlerts;
    private final EnumSet<ViolationType> mViolations;
    private final Map<ViolationType, AlertSeverity> mDiagnosticEvents;
    /**
     * This is the only non-final field, though the class has no setter for it.
     */
    private DriverState mCurrentState;

    /**
     * The collections are stored as the passed references, not copied. A null map, set or current
     * state later fails in writeToParcel with a NullPointerException when size() or ordinal() is
     * called.
     */
    public RulesFullResult(DriverState currentState, int driveLength, int driveLeftMain, int onDutyLength,
                           int onDutyLeftMain, int sbToResetLength, int sbLeftMain, int offDutyToResetLength,
                           int offDutyLeftmain, int unrestLength, int unrestMainLeft, LinkedHashMap<String, Integer> cycleData, int fullCycleLength,
                           int cycleLeftForToday, int cycleLeftForTomorrow, Map<ViolationType, AlertSeverity> alerts, EnumSet<ViolationType> violations, double millageOfShift,
                           Map<ViolationType, AlertSeverity> diagnosticEvents, int restTimerLeft, int lastEventDuration, boolean personalUse) {
        mCurrentState = currentState;
        this.mDriveLength = driveLength;
        this.mDriveLeftMain = driveLeftMain;
        this.mOnDutyLength = onDutyLength;
        this.mOnDutyLeftMain = onDutyLeftMain;
        this.mSbToResetLength = sbToResetLength;
        this.mSbLeftMain = sbLeftMain;
        this.mOffDutyToResetLength = offDutyToResetLength;
        this.mOffDutyLeftmain = offDutyLeftmain;
        this.mUnrestLength = unrestLength;
        this.mUnrestMainLeft = unrestMainLeft;
        this.mCycleData = cycleData;
        this.mFullCycleLength = fullCycleLength;
        this.mCycleLeftForToday = cycleLeftForToday;
        this.mCycleLeftForTomorrow = cycleLeftForTomorrow;
        this.mAlerts = alerts;
        this.mViolations = violations;
        this.mMillageOfShift = millageOfShift;
        this.mDiagnosticEvents = diagnosticEvents;
        this.mRestTimerLeft = restTimerLeft;
        this.mLastEventDuration = lastEventDuration;
        this.mPersonalUse = personalUse;
    }

    /**
     * Reads in exactly the order writeToParcel writes; adding, removing or reordering a field on
     * one side without the other shifts every later value.
     */
    protected RulesFullResult(Parcel in) {
        // Decodes an ordinal back into an enum constant, which only works if both sides have the
        // same DriverState constant order; an out-of-range ordinal throws
        // ArrayIndexOutOfBoundsException.
        mCurrentState = DriverState.values()[in.readInt()];
        mDriveLength = in.readInt();
        mDriveLeftMain = in.readInt();
        mOnDutyLength = in.readInt();
        mOnDutyLeftMain = in.readInt();
        mSbToResetLength = in.readInt();
        mSbLeftMain = in.readInt();
        mOffDutyToResetLength = in.readInt();
        mOffDutyLeftmain = in.readInt();
        mUnrestLength = in.readInt();
        mUnrestMainLeft = in.readInt();
        mFullCycleLength = in.readInt();
        mCycleLeftForToday = in.readInt();
        mCycleLeftForTomorrow = in.readInt();
        mMillageOfShift = in.readDouble();
        mRestTimerLeft = in.readInt();
        mLastEventDuration = in.readInt();
        // The flag is written as 1 or 0, and any value other than 1 reads as false.
        mPersonalUse = in.readInt() == 1;

        // Each collection is length-prefixed: for example, a count of 2 is followed by string,
        // int, string, int.
        int cycleSize = in.readInt();
        mCycleData = new LinkedHashMap<>();
        for (int i = 0; i < cycleSize; i++) {
            mCycleData.put(in.readString(), in.readInt());
        }

        int alertsSize = in.readInt();
        mAlerts = new HashMap<>();
        for (int i = 0; i < alertsSize; i++) {
            // Each entry is two ordinals, first the violation type and then the severity, matching
            // the writer's pair order.
            mAlerts.put(ViolationType.values()[in.readInt()], AlertSeverity.values()[in.readInt()]);
        }

        int violationsSize = in.readInt();
        // The set is rebuilt empty and then filled, so a count of 0 gives an empty EnumSet rather
        // than null.
        mViolations = EnumSet.noneOf(ViolationType.class);
        for (int i = 0; i < violationsSize; i++) {
            mViolations.add(ViolationType.values()[in.readInt()]);
        }


        int eventsSize = in.readInt();
        mDiagnosticEvents = new HashMap<>();
        for (int i = 0; i < eventsSize; i++) {
            mDiagnosticEvents.put(ViolationType.values()[in.readInt()], AlertSeverity.values()[in.readInt()]);
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes the same sequence the Parcel constructor reads: the state ordinal, the scalar
        // values, the flag, then the four length-prefixed collections.
        dest.writeInt(mCurrentState.ordinal());
        dest.writeInt(mDriveLength);
        dest.writeInt(mDriveLeftMain);
        dest.writeInt(mOnDutyLength);
        dest.writeInt(mOnDutyLeftMain);
        dest.writeInt(mSbToResetLength);
        dest.writeInt(mSbLeftMain);
        dest.writeInt(mOffDutyToResetLength);
        dest.writeInt(mOffDutyLeftmain);
        dest.writeInt(mUnrestLength);
        dest.writeInt(mUnrestMainLeft);
        dest.writeInt(mFullCycleLength);
        dest.writeInt(mCycleLeftForToday);
        dest.writeInt(mCycleLeftForTomorrow);
        dest.writeDouble(mMillageOfShift);
        dest.writeInt(mRestTimerLeft);
        dest.writeInt(mLastEventDuration);
        dest.writeInt(mPersonalUse ? 1 : 0);

        // Each value is unboxed to an int, so a null Integer value in the map throws a
        // NullPointerException.
        dest.writeInt(mCycleData.size());
        for (String key : mCycleData.keySet()) {
            dest.writeString(key);
            dest.writeInt(mCycleData.get(key));
        }

        dest.writeInt(mAlerts.size());
        for (ViolationType key : mAlerts.keySet()) {
            dest.writeInt(key.ordinal());
            dest.writeInt(mAlerts.get(key).ordinal());
        }

        // EnumSet iterates in ordinal order, so violations are written in ascending ordinal order.
        dest.writeInt(mViolations.size());
        for (ViolationType key : mViolations) {
            dest.writeInt(key.ordinal());
        }

        dest.writeInt(mDiagnosticEvents.size());
        for (ViolationType key : mDiagnosticEvents.keySet()) {
            dest.writeInt(key.ordinal());
            dest.writeInt(mDiagnosticEvents.get(key).ordinal());
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The Android parcel framework uses this static field to rebuild instances through the Parcel
     * constructor.
     */
    public static final Creator<RulesFullResult> CREATOR = new Creator<RulesFullResult>() {
        @Override
        public RulesFullResult createFromParcel(Parcel in) {
            return new RulesFullResult(in);
        }

        @Override
        public RulesFullResult[] newArray(int size) {
            return new RulesFullResult[size];
        }
    };

    public int getDriveLength() {
        return mDriveLength;
    }

    public int getDriveLeftMain() {
        return mDriveLeftMain;
    }

    public int getOnDutyLength() {
        return mOnDutyLength;
    }

    public int getOnDutyLeftMain() {
        return mOnDutyLeftMain;
    }

    public int getSbToResetLength() {
        return mSbToResetLength;
    }

    public int getSbLeftMain() {
        return mSbLeftMain;
    }

    public int getOffDutyToResetLength() {
        return mOffDutyToResetLength;
    }

    public int getOffDutyLeftmain() {
        return mOffDutyLeftmain;
    }

    public int getUnrestLength() {
        return mUnrestLength;
    }

    public int getUnrestMainLeft() {
        return mUnrestMainLeft;
    }

    /**
     * Returns the internal map itself, so changes made by a caller are seen by this object and by
     * any later writeToParcel.
     */
    public LinkedHashMap<String, Integer> getCycleData() {
        return mCycleData;
    }

    public int getFullCycleLength() {
        return mFullCycleLength;
    }

    public int getCycleLeftForToday() {
        return mCycleLeftForToday;
    }

    public int getCycleLeftForTomorrow() {
        return mCycleLeftForTomorrow;
    }

    /**
     * Like the other collection getters, this exposes the stored map directly.
     */
    public Map<ViolationType, AlertSeverity> getAlerts() {
        return mAlerts;
    }

    public EnumSet<ViolationType> getViolations() {
        return mViolations;
    }

    public double getMillageOfShift() {
        return mMillageOfShift;
    }

    public DriverState getCurrentState() {
        return mCurrentState;
    }

    /**
     * Returns the stored diagnostic events map directly, with the same sharing as the other
     * collection getters.
     */
    public Map<ViolationType, AlertSeverity> getmDiagnosticEvents() {
        return mDiagnosticEvents;
    }

    public int getRestTimerLeft() {
        return mRestTimerLeft;
    }

    public int getLastEventDuration() {
        return mLastEventDuration;
    }

    /**
     * Reflects the 1/0 flag decoded in the Parcel constructor, or the value passed to the main
     * constructor.
     */
    public boolean isPersonalUse() {
        return mPersonalUse;
    }
}

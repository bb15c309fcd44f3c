package com.syrabex.gorillatrack.model.parcelable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import com.syrabex.gorillatrack.model.database.DriverState;
import com.syrabex.gorillatrack.model.network.AlertSeverity;
import com.syrabex.gorillatrack.model.network.ViolationType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class RulesFullResultTest {

    @Test
    public void parcelRoundTripKeepsEveryField() {
        LinkedHashMap<String, Integer> cycle = new LinkedHashMap<>();
        cycle.put("day2", 300);
        cycle.put("day1", 480);
        Map<ViolationType, AlertSeverity> alerts = Collections.singletonMap(ViolationType.BREAK_ALARM, AlertSeverity.ORANGE);
        EnumSet<ViolationType> violations = EnumSet.of(ViolationType.DAILY_LOG_NOT_SIGNED, ViolationType.DRIVING_ALARM);
        Map<ViolationType, AlertSeverity> events = Collections.singletonMap(
                ViolationType.MISSING_REQUIRED_DATA_DATA_DIAGNOSTIC, AlertSeverity.ORANGE);
        RulesFullResult sent = new RulesFullResult(DriverState.SleepingBerth, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10,
                cycle, 11, 12, 13, alerts, violations, 14.5, events, 15, 16, true);

        Parcel parcel = Parcel.obtain();
        sent.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        RulesFullResult got = RulesFullResult.CREATOR.createFromParcel(parcel);

        assertEquals(0, parcel.dataAvail());
        assertEquals(DriverState.SleepingBerth, got.getCurrentState());
        assertEquals(Arrays.asList(1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 15, 16), Arrays.asList(
                got.getDriveLength(), got.getDriveLeftMain(), got.getOnDutyLength(), got.getOnDutyLeftMain(),
                got.getSbToResetLength(), got.getSbLeftMain(), got.getOffDutyToResetLength(), got.getOffDutyLeftmain(),
                got.getUnrestLength(), got.getUnrestMainLeft(), got.getFullCycleLength(), got.getCycleLeftForToday(),
                got.getCycleLeftForTomorrow(), got.getRestTimerLeft(), got.getLastEventDuration()));
        assertEquals(14.5, got.getMillageOfShift(), 0);
        assertTrue(got.isPersonalUse());
        assertEquals(new ArrayList<>(cycle.entrySet()), new ArrayList<>(got.getCycleData().entrySet()));
        assertEquals(alerts, got.getAlerts());
        assertEquals(violations, got.getViolations());
        assertEquals(events, got.getmDiagnosticEvents());
        parcel.recycle();
    }
}

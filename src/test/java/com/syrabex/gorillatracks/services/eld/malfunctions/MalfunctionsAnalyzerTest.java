package com.syrabex.gorillatracks.services.eld.malfunctions;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.syrabex.gorillatrack.model.database.DriverState;
import com.syrabex.gorillatrack.model.network.ViolationType;
import com.syrabex.gorillatracks.services.rules.RulesHolder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.List;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MalfunctionsAnalyzerTest {

    @Test
    public void positioningMalfunctionIsRaisedAfterAnHourOfDrivingWithoutLocation() {
        Application application = RuntimeEnvironment.getApplication();
        RulesHolder holder = RulesHolder.getInstance();
        holder.setCurrentUserId(7L);
        holder.setCurrentState(DriverState.Driving);
        MalfunctionsAnalyzer.getInstance(application)
                .onConditionEvent(MalfunctionConditionEventType.ELD_LOCATION, false);

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(30));
        assertFalse(holder.getAlertsForMalfunctions().containsKey(ViolationType.POSITIONING_COMPLIANCE_MALFUNCTION));

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(31));
        assertTrue(holder.getAlertsForMalfunctions().containsKey(ViolationType.POSITIONING_COMPLIANCE_MALFUNCTION));
        List<Intent> broadcasts = shadowOf(application).getBroadcastIntents();
        assertTrue(broadcasts.stream().anyMatch(i -> MalfunctionsAnalyzer.ACTION_DATA_DIAGNOSTIC_EVENT.equals(i.getAction())
                && !i.getBooleanExtra(MalfunctionsAnalyzer.EXTRA_IS_DIAGNOSTIC_EVENT, true)));
    }
}

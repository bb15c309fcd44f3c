package com.syrabex.gorillatracks.services.eld;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Intent;

import com.syrabex.gorillatrack.model.database.DriverState;
import com.syrabex.gorillatrack.model.eld.EldData;
import com.syrabex.gorillatracks.services.rules.RulesHolder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class EldLogicReceiverTest {
    private int mDriving;
    private int mOnDuty;

    private final EldLogicReceiver mReceiver = new EldLogicReceiver() {
        @Override
        protected void goDriving() {
            mDriving++;
            RulesHolder.getInstance().setCurrentState(DriverState.Driving);
        }

        @Override
        protected long goOnDuty() {
            mOnDuty++;
            return Duration.ofMinutes(20).toMillis();
        }
    };

    private void speed(double kmh, Duration later) {
        ShadowSystemClock.advanceBy(later);
        Application app = RuntimeEnvironment.getApplication();
        mReceiver.onReceive(app, new Intent(EldService.ACTION_NEW_DATA).putExtra(EldService.EXTRA_DATA, new EldData(kmh, -1, -1)));
    }

    @Test
    public void movingDrivesAndFiveStoppedMinutesAskForOnDutyOncePerDelay() {
        speed(5, Duration.ZERO);
        assertEquals(0, mDriving);
        speed(60, Duration.ofSeconds(1));
        assertEquals(1, mDriving);

        speed(0, Duration.ofSeconds(1));
        speed(0, Duration.ofMinutes(4));
        assertEquals(0, mOnDuty);
        speed(0, Duration.ofMinutes(1));
        assertEquals(1, mOnDuty);
        speed(0, Duration.ofMinutes(10));
        assertEquals(1, mOnDuty);
        speed(0, Duration.ofMinutes(10));
        assertEquals(2, mOnDuty);
    }
}

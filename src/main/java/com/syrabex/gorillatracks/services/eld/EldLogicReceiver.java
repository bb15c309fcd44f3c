package com.syrabex.gorillatracks.services.eld;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.syrabex.gorillatrack.model.database.DriverState;
import com.syrabex.gorillatrack.model.eld.EldData;
import com.syrabex.gorillatracks.services.rules.RulesHolder;

/**
 * Turns the ELD's speed readings into duty-status moves: a speed of 5 mph or more means driving;
 * once the vehicle has stood still for 5 minutes while driving, the driver is moved on duty, and
 * asked again after the delay goOnDuty returns if still driving.
 */
public abstract class EldLogicReceiver extends BroadcastReceiver {
    private static final double DRIVING_SPEED_KMH = 8.05;
    private static final long STOPPED_TIME = 5 * 60 * 1000;

    private long mStoppedSince = -1;
    private long mNextOnDutyTime;

    @Override
    public void onReceive(Context context, Intent intent) {
        EldData data = EldService.getData(intent);
        if (data == null || data.getSpeed() < 0) {
            return;
        }
        long now = SystemClock.elapsedRealtime();
        if (data.getSpeed() >= DRIVING_SPEED_KMH) {
            mStoppedSince = -1;
            mNextOnDutyTime = 0;
            goDriving();
        } else if (RulesHolder.getInstance().getCurrentState() == DriverState.Driving) {
            if (mStoppedSince < 0) {
                mStoppedSince = now;
            } else if (now - mStoppedSince >= STOPPED_TIME && now >= mNextOnDutyTime) {
                mNextOnDutyTime = now + goOnDuty();
            }
        }
    }

    protected abstract void goDriving();

    /** Returns the time in ms before the driver may be asked again. */
    protected abstract long goOnDuty();
}

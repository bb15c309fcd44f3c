/*
 * Implements the reconnect delay of the BLE channel: it waits one reconnect interval and then
 * moves to the scanning state. start releases the wake lock, posts the waiting status, registers a
 * receiver for a private wake-up action, and schedules a wake-up alarm that broadcasts that
 * action. Either the receiver or close runs first, and mTriggered, guarded by the instance lock,
 * lets only the first one act. Once the alarm fires, the wake lock is taken again and a
 * BleStateScanning state is posted.
 */
package com.syrabex.hodinv.eldlib.channel.ble;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

public class BleStateDelay extends BleChannelState {

    private static final String ACTION_WAKE_UP = "com.app.gorillafleetintelligence.eldlib.channel.ble.ACTION_WAKE_UP";

    /**
     * Becomes true once, either when the alarm fires or when close runs. This stops a scanning
     * transition after close, and stops close from unregistering a receiver that already
     * unregistered itself.
     */
    private boolean mTriggered;
    private PendingIntent mAction;
    private AlarmManager mAlarmManager;
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            context.unregisterReceiver(mReceiver);
            synchronized (BleStateDelay.this) {
                if (!mTriggered) {
                    mTriggered = true;
                    acquireWakeLock();
                    postNewState(new BleStateScanning(mStepsHandler));
                }
            }
        }
    };

    public BleStateDelay(BleStepsHandler h) {
        super(h);
    }

    @Override
    public void start() {
        super.start();
        // The device may sleep during the delay, because RTC_WAKEUP below wakes it again when the
        // alarm is due.
        releaseWakeLock();
        postWaiting();
        mAlarmManager = (AlarmManager) getContext().getSystemService(Context.ALARM_SERVICE);
        // FLAG_CANCEL_CURRENT replaces any pending intent left by an earlier delay for the same
        // action. FLAG_IMMUTABLE is only passed where the platform defines it (API 23 and up).
        mAction = PendingIntent.getBroadcast(getContext(), 0, new Intent(ACTION_WAKE_UP),
                Build.VERSION.SDK_INT >= 23 ? PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE : PendingIntent.FLAG_CANCEL_CURRENT);
        // The receiver is registered before the alarm is set, so a short reconnect rate cannot
        // fire the broadcast before anyone listens.
        getContext().registerReceiver(mReceiver, new IntentFilter(ACTION_WAKE_UP));
        // From API 19 on, set() may be deferred or batched, so setExact keeps the delay close to
        // getReconnectRate() milliseconds.
        if (Build.VERSION.SDK_INT >= 19) {
            mAlarmManager.setExact(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + getReconnectRate(), mAction);
        } else {
            mAlarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + getReconnectRate(), mAction);
        }
    }

    @Override
    public void close() {
        super.close();
        // Both fields are null if close() runs before start(), so only an alarm that was actually
        // scheduled is cancelled. Its receiver goes too, unless the alarm already fired.
        if (mAction != null && mAlarmManager != null) {
            mAlarmManager.cancel(mAction);
            synchronized (this) {
                if (!mTriggered) {
                    mTriggered = true;
                    getContext().unregisterReceiver(mReceiver);
                }
            }
        }
    }

}

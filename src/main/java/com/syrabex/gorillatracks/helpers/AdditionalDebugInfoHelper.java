/*
 * Registers one broadcast receiver for airplane mode, battery low and okay, time set and time zone
 * changes, and writes each action name to ConnectionLog. The static field holds the receiver until
 * unregister is called.
 */
package com.syrabex.gorillatracks.helpers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.core.content.ContextCompat;

import com.syrabex.hodinv.eldlib.channel.ConnectionLog;

/**
 * Writes changes of the phone's state that matter when reading the connection log (airplane mode,
 * low battery, clock and time zone) to that log.
 */
public class AdditionalDebugInfoHelper {

    private static final String TAG = "ADDITIONAL_DEBUG_TAG";

    private static BroadcastReceiver sReceiver;

    public static void registerAdditionalInfoChangeReceiver(Context context) {
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_AIRPLANE_MODE_CHANGED);
        filter.addAction(Intent.ACTION_BATTERY_LOW);
        filter.addAction(Intent.ACTION_BATTERY_OKAY);
        filter.addAction(Intent.ACTION_TIME_CHANGED);
        filter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
        sReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Only airplane mode adds its state extra, read as false when absent, giving for
                // example the action name followed by " state=true".
                String state = Intent.ACTION_AIRPLANE_MODE_CHANGED.equals(intent.getAction())
                        ? " state=" + intent.getBooleanExtra("state", false) : "";
                ConnectionLog.d(TAG, intent.getAction() + state);
            }
        };
        ContextCompat.registerReceiver(context, sReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    /**
     * Must be called with the context used for registering. The field is then cleared, so a second
     * call does nothing.
     */
    public static void unregisterAdditionalInfoChangeReceiver(Context context) {
        if (sReceiver != null) {
            context.unregisterReceiver(sReceiver);
            sReceiver = null;
        }
    }
}

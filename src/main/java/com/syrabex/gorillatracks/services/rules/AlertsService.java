/*
 * Runs the hours-of-service calculation on one static single-thread scheduler, first at once and
 * then every minute, and broadcasts each result inside the app. startAlertTracking and
 * stopAlertTracking create and shut down that scheduler, so no more than one runs at a time.
 * Screens register a receiver and read each result with getResult.
 */
package com.syrabex.gorillatracks.services.rules;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.core.content.ContextCompat;

import com.syrabex.gorillatrack.model.parcelable.RulesFullResult;
import com.syrabex.gorillatracks.services.rules.logic.RulesCalculator;
import com.syrabex.hodinv.eldlib.channel.ConnectionLog;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Recomputes the hours-of-service result once a minute while tracking is on and broadcasts it.
 */
public class AlertsService {

    private static final String ACTION_RESULT = "com.app.gorillafleetintelligence.services.rules.AlertsService.ACTION_RESULT";
    private static final String EXTRA_RESULT = "com.app.gorillafleetintelligence.services.rules.AlertsService.EXTRA_RESULT";

    private static ScheduledExecutorService sExecutor;

    public static synchronized void startAlertTracking(Context context) {
        if (sExecutor != null) {
            return;
        }
        // The application context is kept, so the scheduled task never holds on to a caller such
        // as an activity.
        Context application = context.getApplicationContext();
        sExecutor = Executors.newSingleThreadScheduledExecutor();
        // With an initial delay of 0 the first run happens at start; a run that takes too long
        // delays the next one instead of overlapping it.
        sExecutor.scheduleAtFixedRate(() -> broadcastResult(application), 0, 1, TimeUnit.MINUTES);
    }

    public static synchronized void stopAlertTracking(Context context) {
        if (sExecutor != null) {
            // shutdownNow interrupts a calculation in progress; a later start creates a new
            // scheduler.
            sExecutor.shutdownNow();
            sExecutor = null;
        }
    }

    /** Registers on the given context, which must also unregister the receiver. */
    public static void registerReceiver(Context context, BroadcastReceiver receiver) {
        ContextCompat.registerReceiver(context, receiver, new IntentFilter(ACTION_RESULT), ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    /** The result that the intent carries, or null. */
    public static RulesFullResult getResult(Intent intent) {
        return intent.getParcelableExtra(EXTRA_RESULT);
    }

    private static void broadcastResult(Context context) {
        try {
            RulesFullResult result = RulesCalculator.calculate(RulesHolder.getInstance().getCalendar());
            context.sendBroadcast(new Intent(ACTION_RESULT).setPackage(context.getPackageName()).putExtra(EXTRA_RESULT, result));
        } catch (Exception e) {
            ConnectionLog.e("AlertsService", "Can't compute the result: " + e.getMessage());
        }
    }
}

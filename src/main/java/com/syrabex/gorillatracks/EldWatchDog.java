package com.syrabex.gorillatracks;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;

import com.syrabex.gorillatrack.model.eld.EldStatus;
import com.syrabex.gorillatracks.services.eld.EldService;

/**
 * While started, checks every minute that the ELD link is up when the ELD is enabled, and starts
 * the ELD service again if the link has been stopped (for example the service was killed).
 */
public class EldWatchDog {
    private static final long PERIOD = 60 * 1000;
    private static final Handler sHandler = new Handler(Looper.getMainLooper());
    private static Runnable sCheck;

    public static synchronized void start(final Application application) {
        if (sCheck != null) {
            return;
        }
        sCheck = new Runnable() {
            @Override
            public void run() {
                if (EldService.sIsEldEnabled && EldService.getLastStatus(application) == EldStatus.NOT_STARTED) {
                    EldService.setEldEnabled(application, true);
                }
                sHandler.postDelayed(this, PERIOD);
            }
        };
        sHandler.postDelayed(sCheck, PERIOD);
    }

    public static synchronized void stop(Application application) {
        if (sCheck != null) {
            sHandler.removeCallbacks(sCheck);
            sCheck = null;
        }
    }
}

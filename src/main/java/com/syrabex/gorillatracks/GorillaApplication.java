package com.syrabex.gorillatracks;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.work.Configuration;

import com.syrabex.gorillatracks.services.database.DatabaseProvider;

/**
 * The app. It configures WorkManager itself (Configuration.Provider), so WorkManager starts on
 * first use wherever the app runs. The fleet server's address is NetworkProvider's setting.
 */
public class GorillaApplication extends Application implements Configuration.Provider {

    /** The driver screen is brought to the front at most once in this time. */
    private static final long POPUP_INTERVAL = 60 * 1000;

    private static GorillaApplication mInstance;
    private static long sLastPoppedUpTimestamp;

    public static GorillaApplication getmInstance() {
        return mInstance;
    }

    public static boolean canPopupNow() {
        return System.currentTimeMillis() - sLastPoppedUpTimestamp >= POPUP_INTERVAL;
    }

    /**
     * 0 allows the next popup at once.
     */
    public static void setLastPoppedUpTimestamp(long timestamp) {
        sLastPoppedUpTimestamp = timestamp;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mInstance = this;
        // MalfunctionLog and ConnectionLog build their folders from this property.
        System.setProperty("packagename", getPackageName());
        DatabaseProvider.init(this);
    }

    @NonNull
    @Override
    public Configuration getWorkManagerConfiguration() {
        return new Configuration.Builder().build();
    }
}

package com.syrabex.gorillatracks.services.position;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Stand-in for the activity-recognition results the dashboard reads: each start carries whether
 * the device is in a vehicle (extra EXTRA_IN_VEHICLE). Leaving the vehicle is broadcast as
 * ACTION_VEHICLE_STILL.
 */
public class ActivityRecognizedService extends Service {

    public static final String EXTRA_IN_VEHICLE = "com.syrabex.gorillatracks.services.position.EXTRA_IN_VEHICLE";
    static final String ACTION_VEHICLE_STILL = "com.app.gorillafleetintelligence.ACTION_VEHICLE_STILL";

    private static volatile boolean sInVehicle;

    public static boolean isDeviceInVehicle() {
        return sInVehicle;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && intent.hasExtra(EXTRA_IN_VEHICLE)) {
            boolean inVehicle = intent.getBooleanExtra(EXTRA_IN_VEHICLE, false);
            if (sInVehicle && !inVehicle) {
                sendBroadcast(new Intent(ACTION_VEHICLE_STILL).setPackage(getPackageName()));
            }
            sInVehicle = inVehicle;
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}

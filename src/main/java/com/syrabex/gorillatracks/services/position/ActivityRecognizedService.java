package com.syrabex.gorillatracks.services.position;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;

/**
 * Receives the activity updates DriverActivity requests from Play services and keeps whether the
 * most probable activity is being in a vehicle. Leaving the vehicle is broadcast as
 * ACTION_VEHICLE_STILL.
 */
public class ActivityRecognizedService extends Service {

    static final String ACTION_VEHICLE_STILL = "com.app.gorillafleetintelligence.ACTION_VEHICLE_STILL";

    private static volatile boolean sInVehicle;

    public static boolean isDeviceInVehicle() {
        return sInVehicle;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ActivityRecognitionResult.hasResult(intent)) {
            boolean inVehicle = ActivityRecognitionResult.extractResult(intent).getMostProbableActivity().getType()
                    == DetectedActivity.IN_VEHICLE;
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

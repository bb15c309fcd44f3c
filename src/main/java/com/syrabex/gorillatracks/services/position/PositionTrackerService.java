/*
 * A started service that, on the start command, asks the location manager for GPS updates on the
 * main looper, with a 10-second and 10-meter minimum between updates. CoordinatesHelper queues
 * each valid fix with the ids from the latest start command and the duty state of that moment, and
 * PositionTrackerHelper then broadcasts it. Updates are removed when the service is destroyed.
 */
package com.syrabex.gorillatracks.services.position;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Binder;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import com.syrabex.gorillatracks.services.rules.RulesHolder;

/**
 * Records the device's GPS fixes for the signed-in driver and vehicle and broadcasts each one.
 */
public class PositionTrackerService extends Service {

    private static final String TAG = "PositionTrackerService";
    private static final long MIN_TIME = 10 * 1000;
    private static final float MIN_DISTANCE = 10;

    public class MyBinder extends Binder {
        public PositionTrackerService getService() {
            return PositionTrackerService.this;
        }
    }

    private final IBinder mBinder = new MyBinder();
    private long mUserId;
    private long mVehicleId;
    private boolean mTracking;

    private final LocationListener mListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            // A 0/0 fix or an out-of-range one is neither stored nor broadcast.
            if (!CoordinateValidator.isValid(location.getLatitude(), location.getLongitude())) {
                return;
            }
            CoordinatesHelper.getInstance().addCoordinate(PositionTrackerService.this, location, mUserId, mVehicleId,
                    RulesHolder.getInstance().getCurrentState());
            PositionTrackerHelper.sendPosition(PositionTrackerService.this, location);
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        // Binding with the start intent starts tracking the same way a start command does.
        startTracking(intent);
        return mBinder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startTracking(intent);
        // A system restart under START_STICKY comes with a null intent, which startTracking
        // ignores, so tracking resumes only when a new start command arrives.
        return START_STICKY;
    }

    private void startTracking(Intent intent) {
        if (intent == null || !PositionTrackerHelper.COMMAND_START_TRACKING.equals(intent.getAction())) {
            return;
        }
        mUserId = intent.getLongExtra(PositionTrackerHelper.EXTRA_USER_ID, 0);
        mVehicleId = intent.getLongExtra(PositionTrackerHelper.EXTRA_VEHICLE_ID, 0);
        // A repeated start command refreshes the ids for later fixes, but the listener is
        // registered only once.
        if (mTracking) {
            return;
        }
        try {
            ((LocationManager) getSystemService(Context.LOCATION_SERVICE)).requestLocationUpdates(
                    LocationManager.GPS_PROVIDER, MIN_TIME, MIN_DISTANCE, mListener, Looper.getMainLooper());
            // This is set only after the request succeeds, so a start command sent after
            // permission is granted tries again.
            mTracking = true;
        } catch (SecurityException e) {
            Log.e(TAG, "No location permission: " + e.getMessage());
        }
    }

    @Override
    public void onDestroy() {
        ((LocationManager) getSystemService(Context.LOCATION_SERVICE)).removeUpdates(mListener);
        super.onDestroy();
    }
}

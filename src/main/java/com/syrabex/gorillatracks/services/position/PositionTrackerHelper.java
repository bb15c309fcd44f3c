/*
 * Gives other code access to PositionTrackerService. startTracking sends the service the start
 * command with the driver and vehicle ids, endTracking stops it, and the service calls
 * sendPosition for each fix. Screens register with registerPositionReceiver, which accepts only
 * broadcasts that are not exported, and decode each intent with getPosition. getLastKnownLocation
 * picks the newest stored fix of the GPS and network providers without starting any updates.
 */
package com.syrabex.gorillatracks.services.position;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationManager;

import androidx.core.content.ContextCompat;

import com.syrabex.gorillatrack.model.database.DriverState;

/**
 * Starts and ends PositionTrackerService and reads the positions it broadcasts.
 */
public class PositionTrackerHelper {

    public static final String ACTION_NEW_POSITION = "com.syrabex.gorillatracks.services.position.ACTION_NEW_POSITION";
    static final String COMMAND_START_TRACKING = "com.syrabex.gorillatracks.services.position.COMMAND_START_TRACKING";
    static final String EXTRA_USER_ID = "com.syrabex.gorillatracks.services.position.EXTRA_USER_ID";
    static final String EXTRA_VEHICLE_ID = "com.syrabex.gorillatracks.services.position.EXTRA_VEHICLE_ID";
    private static final String EXTRA_LATITUDE = "com.syrabex.gorillatracks.services.position.EXTRA_LATITUDE";
    private static final String EXTRA_LONGITUDE = "com.syrabex.gorillatracks.services.position.EXTRA_LONGITUDE";

    /**
     * An immutable latitude and longitude pair, as read back from a position broadcast.
     */
    public static class Position {
        private final double mLatitude;
        private final double mLongitude;

        Position(double latitude, double longitude) {
            mLatitude = latitude;
            mLongitude = longitude;
        }

        public double getLatitude() {
            return mLatitude;
        }

        public double getLongitude() {
            return mLongitude;
        }
    }

    /** The service records each fix with the state current at that time. */
    public static void startTracking(Context context, Long userId, Long vehicleId, DriverState state) {
        // The service reads these with getLongExtra, so a missing id comes out as 0.
        context.startService(new Intent(context, PositionTrackerService.class)
                .setAction(COMMAND_START_TRACKING)
                .putExtra(EXTRA_USER_ID, userId)
                .putExtra(EXTRA_VEHICLE_ID, vehicleId));
    }

    public static void endTracking(Context context) {
        context.stopService(new Intent(context, PositionTrackerService.class));
    }

    static void sendPosition(Context context, Location location) {
        // setPackage keeps the broadcast inside this app.
        context.sendBroadcast(new Intent(ACTION_NEW_POSITION)
                .setPackage(context.getPackageName())
                .putExtra(EXTRA_LATITUDE, location.getLatitude())
                .putExtra(EXTRA_LONGITUDE, location.getLongitude()));
    }

    public static Position getPosition(Intent intent) {
        // A missing extra reads as 0, so an intent without coordinates decodes as 0/0, which
        // CoordinateValidator rejects.
        return new Position(intent.getDoubleExtra(EXTRA_LATITUDE, 0), intent.getDoubleExtra(EXTRA_LONGITUDE, 0));
    }

    public static void registerPositionReceiver(Context context, BroadcastReceiver receiver) {
        ContextCompat.registerReceiver(context, receiver, new IntentFilter(ACTION_NEW_POSITION), ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    /** The newer of the GPS and network fixes; null without either or without the permission. */
    public static void getLastKnownLocation(Context context, LocationCallBack callBack) {
        // The callback runs at once on the caller's thread; nothing waits for a fresh fix.
        callBack.onLastLocation(getLastKnownLocation(context));
    }

    static Location getLastKnownLocation(Context context) {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Location best = null;
        try {
            // GPS is asked first, and network replaces it only with a strictly newer time; for
            // example, both at time 1000 keeps the GPS fix.
            for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
                Location location = manager.getLastKnownLocation(provider);
                if (location != null && (best == null || location.getTime() > best.getTime())) {
                    best = location;
                }
            }
        } catch (SecurityException e) {
            // Without location permission the lookup throws SecurityException, and the result is
            // then null even if one provider had already answered.
            return null;
        }
        return best;
    }
}

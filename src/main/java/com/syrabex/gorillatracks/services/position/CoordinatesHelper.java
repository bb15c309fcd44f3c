package com.syrabex.gorillatracks.services.position;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.syrabex.gorillatrack.model.database.DriverState;
import com.syrabex.gorillatracks.GorillaApplication;
import com.syrabex.gorillatracks.services.rules.RulesHolder;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the recorded coordinates until they are sent to the fleet server.
 */
public class CoordinatesHelper {

    private static final String PREFS = "com.syrabex.gorillatracks.services.position.CoordinatesHelper";
    private static final String KEY_COORDINATES = "coordinates";

    private static CoordinatesHelper sInstance;

    static class Coordinate {
        double latitude;
        double longitude;
        long time;
        long userId;
        long vehicleId;
        String state;
    }

    public static synchronized CoordinatesHelper getInstance() {
        if (sInstance == null) {
            sInstance = new CoordinatesHelper();
        }
        return sInstance;
    }

    /** Records the last known position, if any, so the server's track marks the status change. */
    public static void saveDummyLocationOnStateChange(Context context, DriverState state) {
        Location location = PositionTrackerHelper.getLastKnownLocation(context);
        if (location == null || !CoordinateValidator.isValid(location.getLatitude(), location.getLongitude())) {
            return;
        }
        RulesHolder rules = RulesHolder.getInstance();
        Long userId = rules.getCurrentUserId();
        getInstance().addCoordinate(context, location, userId != null ? userId : 0, rules.getCurrentVehicleId(), state);
    }

    synchronized void addCoordinate(Context context, Location location, long userId, long vehicleId, DriverState state) {
        Coordinate coordinate = new Coordinate();
        coordinate.latitude = location.getLatitude();
        coordinate.longitude = location.getLongitude();
        coordinate.time = location.getTime() > 0 ? location.getTime() : System.currentTimeMillis();
        coordinate.userId = userId;
        coordinate.vehicleId = vehicleId;
        coordinate.state = state != null ? state.getNetworkName() : null;
        List<Coordinate> coordinates = getCoordinates();
        coordinates.add(coordinate);
        store(coordinates);
    }

    synchronized List<Coordinate> getCoordinates() {
        List<Coordinate> coordinates = new Gson().fromJson(getPreferences().getString(KEY_COORDINATES, "[]"),
                new TypeToken<List<Coordinate>>() { }.getType());
        return coordinates != null ? coordinates : new ArrayList<>();
    }

    private void store(List<Coordinate> coordinates) {
        getPreferences().edit().putString(KEY_COORDINATES, new Gson().toJson(coordinates)).apply();
    }

    private static SharedPreferences getPreferences() {
        return GorillaApplication.getmInstance().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}

/*
 * Wraps a one-shot reverse geocoding of the last known position in an Observable that emits a
 * single GeoAddress holder and then completes.
 */
package com.syrabex.gorillatracks.driverscreens.driving.tasks;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;

import com.syrabex.gorillatracks.services.position.PositionTrackerHelper;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

import io.reactivex.Observable;

/**
 * The address of the last known position. Without a position, a geocoder or an answer, the
 * address is null and the driver types the location.
 */
public class GetGeoInfoTask {

    /**
     * A holder rather than the Address itself, since RxJava 2 streams cannot carry null and the
     * address may be absent.
     */
    public static class GeoAddress {
        public Address value;
    }

    public static Observable<GeoAddress> createTask(final Context context) {
        return Observable.create(emitter -> {
            final GeoAddress address = new GeoAddress();
            PositionTrackerHelper.getLastKnownLocation(context, (Location location) -> {
                if (location != null && Geocoder.isPresent()) {
                    try {
                        List<Address> found = new Geocoder(context, Locale.getDefault())
                                .getFromLocation(location.getLatitude(), location.getLongitude(), 1);
                        address.value = found == null || found.isEmpty() ? null : found.get(0);
                    } catch (IOException e) {
                        address.value = null;
                    }
                }
            });
            emitter.onNext(address);
            emitter.onComplete();
        });
    }
}

package com.syrabex.gorillatracks.services.position;

import com.google.android.gms.maps.model.LatLng;

public class CoordinateValidator {

    /** The middle of the contiguous United States. */
    public static LatLng getDefaultLatLng() {
        return new LatLng(39.8283, -98.5795);
    }

    /** In range, and not the 0/0 a receiver without a fix reports. */
    public static boolean isValid(double latitude, double longitude) {
        return latitude >= -90 && latitude <= 90 && longitude >= -180 && longitude <= 180
                && !(latitude == 0 && longitude == 0);
    }
}

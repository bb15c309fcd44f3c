package com.syrabex.gorillatracks.services.position;

import android.location.Location;

public interface LocationCallBack {
    /** location is null when none is known. */
    void onLastLocation(Location location);
}

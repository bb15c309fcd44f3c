/* Stand-in for the PacificTrack PT30 SDK (not served): only what EldApplication uses. */
package com.pt.sdk;

import java.util.EnumMap;
import java.util.Map;

/** A request the tracker sends to the app, as key-value text. */
public class BaseRequest {
    public enum Type {
        EVENT
    }

    public enum Key {
        SEQ, DATE, TIME, EVENT, LIVE, OBD2, RPM, SPEED, ODOMETER, ENGINE_HOURS, LAT, LON, SATS, HEADING
    }

    private final Map<Key, String> mValues = new EnumMap<>(Key.class);

    public void setValue(Key key, String value) {
        mValues.put(key, value);
    }

    public String getValue(Key key) {
        return mValues.get(key);
    }
}

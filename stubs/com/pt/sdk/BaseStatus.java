/* Stand-in for the PacificTrack PT30 SDK (not served): only what EldApplication uses. */
package com.pt.sdk;

import java.util.HashMap;
import java.util.Map;

/** The tracker's answer to a request. */
public class BaseStatus {
    public enum Key {
        VIN, FN
    }

    private final Map<String, Object> mKV = new HashMap<>();

    public void put(String key, Object value) {
        mKV.put(key, value);
    }

    public String getValue(Key key) {
        Object v = mKV.get(key.name());
        return v == null ? null : v.toString();
    }

    public Map<String, Object> getKV() {
        return mKV;
    }

    @Override
    public String toString() {
        return "BaseStatus" + mKV;
    }
}

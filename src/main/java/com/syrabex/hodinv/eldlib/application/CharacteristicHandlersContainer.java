/*
 * A synchronized map from a GATT service and characteristic to the Android Handler for its
 * notifications. The key is both UUIDs joined by a slash, so adding again for the same pair
 * replaces its handler, and getHandler returns null for a pair never added or already removed.
 */
package com.syrabex.hodinv.eldlib.application;

import android.os.Handler;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/** The handler that receives the notifications of each (service, characteristic). */
public class CharacteristicHandlersContainer {
    private final Map<String, Handler> mHandlers = new HashMap<>();

    public synchronized Handler getHandler(UUID service, UUID characteristic) {
        return mHandlers.get(service + "/" + characteristic);
    }

    public synchronized void addHandler(UUID service, UUID characteristic, Handler handler) {
        mHandlers.put(service + "/" + characteristic, handler);
    }

    public synchronized void removeHandler(UUID service, UUID characteristic) {
        mHandlers.remove(service + "/" + characteristic);
    }
}

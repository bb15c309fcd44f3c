/*
 * One GATT operation for GeometrisManager's queue: its type, the caller's request id, the target
 * service and characteristic UUIDs, the value bytes, and the Handler told about it. The fields are
 * final, and the constructor can only be called from this package. GeometrisManager creates
 * requests of the WRITE_CHARACTERISTIC and CHARACTERISTIC_NOTIFICATION types.
 */
package com.syrabex.hodinv.eldlib.application;

import android.os.Handler;

import java.util.UUID;

/** One queued GATT operation on the Geometris device. */
public class GeometrisRequest {
    public enum RequestType {
        READ_CHARACTERISTIC,
        WRITE_CHARACTERISTIC,
        CHARACTERISTIC_NOTIFICATION,
        READ_DESCRIPTOR,
        WRITE_DESCRIPTOR
    }

    public final RequestType type;
    public final Handler notifyHandler;
    public final int requestId;
    public final byte[] value;
    final UUID service;
    final UUID characteristic;

    GeometrisRequest(RequestType type, int requestId, UUID service, UUID characteristic, byte[] value, Handler notifyHandler) {
        this.type = type;
        this.requestId = requestId;
        this.service = service;
        this.characteristic = characteristic;
        this.value = value;
        this.notifyHandler = notifyHandler;
    }
}

/*
 * Stand-in for the Geometris BLE ELD (plain stand-in, no firmware): the OBD service whose
 * measurement characteristic notifies live-data packets (type 0x01, little-endian: speed 0.01 km/h,
 * rpm, odometer 0.1 km, engine hours 0.05 h, latitude and longitude 1e-7 degree).
 */
package com.syrabex.standin;

import com.syrabex.hodinv.eldlib.application.GeometrisManager.CharacteristicUuids;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class GeometrisDevice extends BlePeripheral {
    public GeometrisDevice() {
        super(CharacteristicUuids.OBD_SERVICE.getUuid(), CharacteristicUuids.OBD_MEASUREMENT.getUuid());
    }

    @Override
    protected byte[][] packets() {
        return new byte[][]{ByteBuffer.allocate(21).order(ByteOrder.LITTLE_ENDIAN).put((byte) 0x01)
                .putShort((short) Math.round(speedKmh * 100)).putShort((short) rpm)
                .putInt((int) Math.round(odometerKm * 10)).putInt((int) Math.round(engineHours / 0.05))
                .putInt((int) Math.round(latitude * 1e7)).putInt((int) Math.round(longitude * 1e7)).array()};
    }
}

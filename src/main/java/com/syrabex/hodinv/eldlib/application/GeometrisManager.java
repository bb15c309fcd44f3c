/*
 * Drives a Geometris OBD device through the BluetoothGatt given to setGattClient. GATT writes and
 * notification requests share one queue and are started one at a time. Values that reach
 * mGeometrisDataHandler as what 3 messages are decoded into EldData callbacks and unidentified-log
 * observer events. enqueue starts processQueue only when mBusy is false, and a started operation
 * leaves mBusy set, so the queue advances only when processQueue is called again after that
 * operation ends. An operation that cannot start posts what 5 to its handler, and the next one is
 * tried at once.
 */
package com.syrabex.hodinv.eldlib.application;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.syrabex.hodinv.eldlib.channel.ConnectionLog;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

/**
 * Runs the Geometris GATT operations one at a time and decodes its packets, all little-endian.
 * Measurement: 0x01 live data (speed 0.01 km/h u16, rpm u16, odometer 0.1 km u32, engine hours
 * 0.05 h u32, latitude and longitude 1e-7 degree i32) or 0x02 followed by the VIN. Unidentified
 * log (WQ data point): 0x10 record count u16; 0x11 record (event id u16, UTC seconds u32,
 * latitude, longitude, odometer u32, rpm u16, engine hours u32, speed u8); 0x12 end of batch
 * with its size u16.
 */
public class GeometrisManager {
    /**
     * Request ids carried in each message's CLIENTREQUESTID. Only REQUEST_UD_START is checked on
     * receipt; the other two tag the notification requests it triggers.
     */
    private static final int REQUEST_UD_NOTIFICATION = 4;
    private static final int REQUEST_UD_START = 3;
    private static final int REQUEST_MEASUREMENT_NOTIFICATION = 2;

    /**
     * The OBD service, its measurement and WQ data-point characteristics, and the client
     * characteristic configuration descriptor that notification requests read.
     */
    public enum CharacteristicUuids {
        OBD_SERVICE("00001816-0000-1000-8000-00805f9b34fb"),
        OBD_MEASUREMENT("00002a5b-0000-1000-8000-00805f9b34fb"),
        OBD_WQ_DATA_POINT("00002a55-0000-1000-8000-00805f9b34fb"),
        CCC("00002902-0000-1000-8000-00805f9b34fb");

        public final UUID value;

        CharacteristicUuids(String uuid) {
            value = UUID.fromString(uuid);
        }

        public UUID getUuid() {
            return value;
        }
    }

    /**
     * Receives what decode produces for the unidentified log: onReceivedData for every non-empty
     * value, the record count, a sync start only when that count is above zero, each parsed
     * record, and the end of a batch with its size.
     */
    public interface UnIdentifiedDriverLogObserver {
        void onReceivedData();

        void onReceivedUDCount(int udCount);

        void onSyncStarted();

        void onSyncCompleted(int size);

        void onRecordParsed(EldBatchData data);
    }

    /**
     * Becomes true once a 0x10 count packet is decoded; nothing in this class sets it back to
     * false.
     */
    public boolean isUDCountAvailiable;
    /**
     * Runs on the main looper, so decode and every callback it makes happen on the main thread.
     */
    public Handler mGeometrisDataHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            Bundle b = msg.getData();
            // A what 11 message with request id REQUEST_UD_START queues notification requests for
            // the WQ data point and then the measurement characteristic, both reporting back to
            // this handler.
            if (msg.what == 11 && b.getInt("CLIENTREQUESTID") == REQUEST_UD_START) {
                requestCharacteristicNotification(REQUEST_UD_NOTIFICATION, CharacteristicUuids.OBD_SERVICE.value,
                        CharacteristicUuids.OBD_WQ_DATA_POINT.value, this, new byte[]{0x01});
                requestCharacteristicNotification(REQUEST_MEASUREMENT_NOTIFICATION, CharacteristicUuids.OBD_SERVICE.value,
                        CharacteristicUuids.OBD_MEASUREMENT.value, this, new byte[]{0x01});
            } else if (msg.what == 3) {
                // Takes the bytes from CVALUE, or from float_value when that key is absent. A
                // missing or empty array is ignored, so decode always has at least the type byte.
                byte[] value = b.containsKey("CVALUE") ? b.getByteArray("CVALUE") : b.getByteArray("float_value");
                if (value != null && value.length > 0) {
                    mObserver.onReceivedData();
                    decode(ByteBuffer.wrap(value).order(ByteOrder.LITTLE_ENDIAN));
                }
            } else if (msg.what == 5) {
                // what 5 is the code processQueue posts for an operation that could not start;
                // here it is only logged.
                ConnectionLog.d("CONNECTION", "Geometris request failed: " + b.getInt("CLIENTREQUESTID"));
            }
        }
    };

    private final EldData mCallback;
    private final EldApplication mApplication;
    private final UnIdentifiedDriverLogObserver mObserver;
    private final LinkedList<GeometrisRequest> mRequests = new LinkedList<>();
    private GeometrisRequest mCurrentRequest;
    /**
     * True from the moment enqueue hands off to processQueue until processQueue finds the queue
     * empty; while it is true, enqueue only appends.
     */
    private boolean mBusy;
    private BluetoothGatt mGattClient;
    /**
     * The current request's characteristic, or null when the device lacks it.
     */
    private BluetoothGattCharacteristic mPendingCharacteristic;

    public GeometrisManager(EldData callback, EldApplication application, UnIdentifiedDriverLogObserver observer) {
        mCallback = callback;
        mApplication = application;
        mObserver = observer;
    }

    /**
     * Reads the type byte, then checks the remaining length before each layout, so a short packet
     * of a known type is dropped without a callback. 0x02 has no length check and takes all
     * remaining bytes as the VIN.
     */
    private void decode(ByteBuffer b) {
        byte type = b.get();
        long now = System.currentTimeMillis();
        // 20 bytes = speed 2 + rpm 2 + odometer 4 + engine hours 4 + latitude 4 + longitude 4.
        if (type == 0x01 && b.remaining() >= 20) {
            // The mask reads the value unsigned: bytes 0x10 0x27 give 10000, which is 100.00 km/h.
            double speed = (b.getShort() & 0xFFFF) / 100.0;
            int rpm = b.getShort() & 0xFFFF;
            // Masking with 0xFFFFFFFFL keeps values at or above 2^31 positive. Raw 123456 gives
            // 12345.6 km.
            double odometer = (b.getInt() & 0xFFFFFFFFL) / 10.0;
            // Each unit is 0.05 h, so raw 200 is 10 hours.
            double engineHours = (b.getInt() & 0xFFFFFFFFL) * 0.05;
            mCallback.onVelocity(speed);
            mCallback.onEngine(rpm > 0);
            mCallback.onOdometer(odometer);
            mCallback.onEngineHours(engineHours);
            // Java evaluates arguments left to right, so latitude is read before longitude. The
            // values are signed: raw -874000000 gives -87.4 degrees.
            mCallback.onLocation(b.getInt() / 1e7, b.getInt() / 1e7);
            // One packet carries speed, engine state, odometer and engine hours, so all four
            // last-update times get the same arrival time.
            mApplication.setmLastSpeedTime(now);
            mApplication.setmLastEngineTime(now);
            mApplication.setmLastOdometerTime(now);
            mApplication.setmLastEngineHoursTime(now);
        } else if (type == 0x02) {
            byte[] vin = new byte[b.remaining()];
            b.get(vin);
            // The String constructor decodes the bytes with the platform default charset.
            mCallback.onVIN(new String(vin));
        } else if (type == 0x10 && b.remaining() >= 2) {
            int count = b.getShort() & 0xFFFF;
            isUDCountAvailiable = true;
            mObserver.onReceivedUDCount(count);
            // A count of 0 is still reported, but no sync is started.
            if (count > 0) {
                mObserver.onSyncStarted();
            }
        } else if (type == 0x11 && b.remaining() >= 25) {
            int eventId = b.getShort() & 0xFFFF;
            // The seconds are widened to long before the multiplication by 1000, so large
            // timestamps do not overflow int.
            Date time = new Date((b.getInt() & 0xFFFFFFFFL) * 1000);
            // The arguments are read in stream order. Odometer and engine hours pass as raw ints
            // without the scaling the 0x01 packet uses, and speed is one unsigned byte.
            EldBatchData data = new EldBatchData(b.getInt() / 1e7, b.getInt() / 1e7, format("MM-dd-yyyy", time),
                    format("HH:mm:ss", time), b.getInt(), b.getShort() & 0xFFFF, b.getInt(), b.get() & 0xFF);
            data.setEventId(eventId);
            mObserver.onRecordParsed(data);
        } else if (type == 0x12 && b.remaining() >= 2) {
            mObserver.onSyncCompleted(b.getShort() & 0xFFFF);
        }
    }

    /**
     * Locale.US keeps the digits ASCII on any device, and UTC matches the record's UTC seconds.
     */
    private static String format(String pattern, Date date) {
        SimpleDateFormat f = new SimpleDateFormat(pattern, Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(date);
    }

    public synchronized void setGattClient(BluetoothGatt gatt) {
        mGattClient = gatt;
    }

    /** Forgets the operations of an earlier connection. */
    public synchronized void initGeometricsData() {
        mRequests.clear();
        mBusy = false;
    }

    public synchronized boolean isCharacterisiticExists(UUID service, UUID characteristic) {
        return getCharacteristic(service, characteristic) != null;
    }

    /**
     * Returns null when no gatt is set, the service is missing, or the characteristic is missing.
     */
    private BluetoothGattCharacteristic getCharacteristic(UUID service, UUID characteristic) {
        BluetoothGattService s = mGattClient == null ? null : mGattClient.getService(service);
        return s == null ? null : s.getCharacteristic(characteristic);
    }

    public void writeCharacteristicValue(int requestId, UUID service, UUID characteristic, byte[] value, Handler handler) {
        enqueue(new GeometrisRequest(GeometrisRequest.RequestType.WRITE_CHARACTERISTIC, requestId, service, characteristic, value, handler));
    }

    /** value {0x01} enables the notifications, {0x00} disables them. */
    public void requestCharacteristicNotification(int requestId, UUID service, UUID characteristic, Handler handler, byte[] value) {
        enqueue(new GeometrisRequest(GeometrisRequest.RequestType.CHARACTERISTIC_NOTIFICATION, requestId, service, characteristic, value, handler));
    }

    /**
     * mBusy is checked and set under the lock so that only one caller goes on to processQueue,
     * which then runs outside the lock.
     */
    private void enqueue(GeometrisRequest request) {
        synchronized (this) {
            mRequests.add(request);
            if (mBusy) {
                return;
            }
            mBusy = true;
        }
        processQueue();
    }

    public synchronized GeometrisRequest getCurrentRequest() {
        return mCurrentRequest;
    }

    public synchronized BluetoothGattCharacteristic getPendingCharacteristic() {
        return mPendingCharacteristic;
    }

    /**
     * Posts a message whose bundle holds only the request id. With a null handler, nobody is told.
     */
    public void sendMessage(Handler handler, int requestId, int what) {
        if (handler == null) {
            return;
        }
        Message msg = Message.obtain(handler, what);
        Bundle b = new Bundle();
        b.putInt("CLIENTREQUESTID", requestId);
        msg.setData(b);
        msg.sendToTarget();
    }

    /** Starts the next operation; the GATT callback of each one calls this again. */
    public void processQueue() {
        GeometrisRequest request;
        BluetoothGattCharacteristic characteristic;
        synchronized (this) {
            request = mRequests.poll();
            if (request == null) {
                mBusy = false;
                return;
            }
            mCurrentRequest = request;
            characteristic = getCharacteristic(request.service, request.characteristic);
            mPendingCharacteristic = characteristic;
        }
        boolean started = false;
        // Only write and notification requests are started. Any other type, like a missing
        // characteristic, counts as not started.
        if (characteristic != null && request.type == GeometrisRequest.RequestType.WRITE_CHARACTERISTIC) {
            characteristic.setValue(request.value);
            started = mGattClient.writeCharacteristic(characteristic);
        } else if (characteristic != null && request.type == GeometrisRequest.RequestType.CHARACTERISTIC_NOTIFICATION) {
            BluetoothGattDescriptor ccc = characteristic.getDescriptor(CharacteristicUuids.CCC.value);
            // A notification request starts by reading the characteristic's CCC descriptor, and
            // fails if the descriptor is absent or the read is refused.
            started = ccc != null && mGattClient.readDescriptor(ccc);
        }
        // An operation that did not start is reported and the next one is tried through a
        // recursive call, so a run of failures unwinds in one call chain.
        if (!started) {
            sendMessage(request.notifyHandler, request.requestId, 5);
            processQueue();
        }
    }
}

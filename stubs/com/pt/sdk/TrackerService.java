/*
 * Stand-in for the PacificTrack PT30 SDK's TrackerService (not served). It also plays the PT30
 * device: once connected it reports its vehicle state (the public fields) as live telemetry
 * events every EVENT_PERIOD ms while event reporting is on, keeps its system variables, and
 * answers GetDeviceInfo / GetSystemVar / SetSystemVar.
 */
package com.pt.sdk;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.pt.sdk.request.GetDeviceInfo;
import com.pt.sdk.request.GetSystemVar;
import com.pt.sdk.request.SetSystemVar;
import com.pt.sdk.status.AckEvent;
import com.pt.ws.DeviceInfo;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public class TrackerService {
    static final long EVENT_PERIOD = 1000;

    private static final TrackerService sInstance = new TrackerService();

    public volatile int rpm;
    public volatile int speedKmh;
    public volatile double odometerKm;
    public volatile double engineHours;
    public volatile double latitude = 40.9;
    public volatile double longitude = -74.0;
    public volatile String vin = "";
    public volatile String serialNumber = "";
    public volatile String obd2Tag;

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Map<BaseRequest.Type, RequestHandler> mReqHandlers = new EnumMap<>(BaseRequest.Type.class);
    private final Map<String, String> mVars = new HashMap<>();
    private Context mService;
    private BluetoothDevice mDevice;
    private boolean mConnected;
    private int mSeq;
    private int mLastRpm;
    private String mLastAckedSeq;

    /**
     * Telemetry is made up here from the public fields, not read from a tracker: each tick moves
     * the odometer on by speed times period, so 90 km/h over 1000 ms adds 0.025 km, and adds
     * engine hours only while rpm is above zero.
     */
    private final Runnable mEventTick = new Runnable() {
        @Override
        public void run() {
            if (!mConnected) {
                return;
            }
            odometerKm += speedKmh * EVENT_PERIOD / 3600000.0;
            if (rpm > 0) {
                engineHours += EVENT_PERIOD / 3600000.0;
            }
            RequestHandler handler = mReqHandlers.get(BaseRequest.Type.EVENT);
            if ("1".equals(mVars.get(SystemVar.EVENT.name())) && handler != null) {
                TelemetryEvent.Event event = mLastRpm == 0 && rpm > 0 ? TelemetryEvent.Event.EV_ENGINE_ON : TelemetryEvent.Event.EV_PERIODIC;
                mLastRpm = rpm;
                handler.onRecv(mService, event(event));
            }
            mHandler.postDelayed(this, EVENT_PERIOD);
        }
    };

    public static TrackerService getInstance() {
        return sInstance;
    }

    public boolean isInitialized() {
        return mService != null;
    }

    public void initialize(Service service) {
        mService = service;
    }

    public void setReqHandler(BaseRequest.Type type, RequestHandler handler) {
        mReqHandlers.put(type, handler);
    }

    public boolean isConnected() {
        return mConnected;
    }

    /**
     * No Bluetooth link is opened in this stub: an adapter and a well-formed address are enough to
     * count as connected, and connected and synced are broadcast at once, where the SDK first
     * reaches the tracker.
     */
    public void connect(String mac) throws TrackerAlreadyConnectedException, TrackerNotFoundException {
        if (mDevice != null) {
            throw new TrackerAlreadyConnectedException(mDevice);
        }
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null || !BluetoothAdapter.checkBluetoothAddress(mac)) {
            throw new TrackerNotFoundException(mac + " not found");
        }
        mDevice = adapter.getRemoteDevice(mac);
        mConnected = true;
        mLastRpm = 0;
        broadcast(AbstractTrackerStateObserver.STATE_CONNECTED);
        broadcast(AbstractTrackerStateObserver.STATE_SYNCED);
        mHandler.postDelayed(mEventTick, EVENT_PERIOD);
    }

    public void disconnect() {
        if (mConnected) {
            mConnected = false;
            mHandler.removeCallbacks(mEventTick);
            broadcast(AbstractTrackerStateObserver.STATE_DISCONNECTED);
        }
    }

    /** Forgets the device. */
    public void close() {
        disconnect();
        mDevice = null;
    }

    public BluetoothDevice getDevice() {
        return mDevice;
    }

    /**
     * Product and version strings are fixed here, where the SDK reports those of the connected
     * tracker.
     */
    public DeviceInfo getDeviceInfo() {
        if (!mConnected) {
            return null;
        }
        DeviceInfo info = new DeviceInfo();
        info.SN = serialNumber;
        info.product = "PT30";
        info.mvi = "1.0";
        info.bvi = "1.0";
        return info;
    }

    public void sendRequest(final Object request, final StatusHandler handler, int timeoutMs) {
        if (!mConnected) {
            if (handler != null) {
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        handler.onError(mService);
                    }
                }, timeoutMs);
            }
            return;
        }
        final BaseStatus status = new BaseStatus();
        if (request instanceof SetSystemVar) {
            mVars.putAll(((SetSystemVar) request).mVars);
        } else if (request instanceof GetSystemVar) {
            String name = ((GetSystemVar) request).mName;
            if (mVars.containsKey(name)) {
                status.put(name, mVars.get(name));
            }
        } else if (request instanceof GetDeviceInfo) {
            status.put(BaseStatus.Key.VIN.name(), vin);
            status.put(BaseStatus.Key.FN.name(), serialNumber);
        }
        if (handler != null) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    handler.onRecv(mService, status);
                }
            });
        }
    }

    /**
     * Only the acknowledged sequence is kept and nothing goes to a device, unlike the SDK, which
     * sends the acknowledgement to the tracker.
     */
    public void sendStatus(AckEvent ack) {
        mLastAckedSeq = ack.mSeq;
    }

    private BaseRequest event(TelemetryEvent.Event event) {
        Date now = new Date();
        BaseRequest req = new BaseRequest();
        req.setValue(BaseRequest.Key.SEQ, String.valueOf(++mSeq));
        req.setValue(BaseRequest.Key.DATE, format("yyyy-MM-dd", now));
        req.setValue(BaseRequest.Key.TIME, format("HH:mm:ss", now));
        req.setValue(BaseRequest.Key.EVENT, event.name());
        req.setValue(BaseRequest.Key.LIVE, "1");
        req.setValue(BaseRequest.Key.OBD2, obd2Tag);
        req.setValue(BaseRequest.Key.RPM, String.valueOf(rpm));
        req.setValue(BaseRequest.Key.SPEED, String.valueOf(speedKmh));
        req.setValue(BaseRequest.Key.ODOMETER, String.valueOf(odometerKm));
        req.setValue(BaseRequest.Key.ENGINE_HOURS, String.valueOf(engineHours));
        req.setValue(BaseRequest.Key.LAT, String.valueOf(latitude));
        req.setValue(BaseRequest.Key.LON, String.valueOf(longitude));
        req.setValue(BaseRequest.Key.SATS, "8");
        req.setValue(BaseRequest.Key.HEADING, "0");
        return req;
    }

    private static String format(String pattern, Date date) {
        SimpleDateFormat f = new SimpleDateFormat(pattern, Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(date);
    }

    private void broadcast(String state) {
        mService.sendBroadcast(new Intent(AbstractTrackerStateObserver.ACTION_STATE)
                .putExtra(AbstractTrackerStateObserver.EXTRA_STATE, state));
    }
}

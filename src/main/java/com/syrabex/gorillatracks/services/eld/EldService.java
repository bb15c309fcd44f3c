/*
 * Keeps one ELD link per service instance, from start to stop. setEldEnabled starts the service in
 * the foreground; onCreate posts the foreground notification and listens for odometer and
 * reconnect requests, and onStartCommand builds the link once a device address is stored. The link
 * then calls the EldData methods, which keep the latest status and readings in the eld_service
 * preferences and broadcast them to this package only. onDestroy tears the link down and clears
 * mEldApplication, which also silences broadcast for late callbacks. Screens subscribe through the
 * register helpers and unpack intents with getData, getStatus and getEvent.
 */
package com.syrabex.gorillatracks.services.eld;

import android.app.Service;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.IBinder;

import androidx.core.content.ContextCompat;

import com.syrabex.gorillatrack.model.eld.EldData;
import com.syrabex.gorillatrack.model.eld.EldEvent;
import com.syrabex.gorillatrack.model.eld.EldEventType;
import com.syrabex.gorillatrack.model.eld.EldStatus;
import com.syrabex.gorillatracks.services.eld.malfunctions.MalfunctionConditionEventType;
import com.syrabex.gorillatracks.services.eld.malfunctions.MalfunctionsAnalyzer;
import com.syrabex.gorillatracks.services.eld.malfunctions.candidates.PositioningMalfunction;
import com.syrabex.gorillatracks.services.network.NetworkProvider;
import com.syrabex.gorillatracks.services.position.CoordinateValidator;
import com.syrabex.gorillatracks.services.rules.InterfaceProtocol;
import com.syrabex.gorillatracks.services.rules.PreferencesHelper;
import com.syrabex.gorillatracks.DriverActivity;
import com.syrabex.gorillatracks.services.utils.NotificationUtil;
import com.syrabex.hodinv.eldlib.application.ConnectionState;
import com.syrabex.hodinv.eldlib.application.EldApplication;
import com.syrabex.hodinv.eldlib.application.EldBatchData;
import com.syrabex.hodinv.eldlib.application.HMACAuthenticator;
import com.syrabex.hodinv.eldlib.application.ParamType;
import com.syrabex.hodinv.eldlib.application.PT30Hardware.PT30Data;
import com.syrabex.hodinv.eldlib.channel.ConnectionLog;
import com.syrabex.hodinv.eldlib.channel.EldChannelType;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Foreground service that holds the ELD link: it creates EldApplication for the stored device,
 * channel type, AOBRD flag and vehicle, starts the stored protocol, and broadcasts what the link
 * reports. Unidentified-driving records go to the fleet server, and each position tells the
 * malfunction analyzer whether the ELD has a valid location. The static helpers keep the settings
 * and the last reading.
 */
public class EldService extends Service implements com.syrabex.hodinv.eldlib.application.EldData {
    /**
     * Prefix of every action and extra below; receivers must use these constants, since the full
     * strings are built here.
     */
    private static final String NS = "com.app.gorillafleetintelligence.services.eld.";
    public static final String ACTION_NEW_DATA = NS + "ACTION_NEW_DATA";
    public static final String ACTION_NEW_STATUS = NS + "ACTION_NEW_STATUS";
    public static final String ACTION_NEW_EVENT = NS + "ACTION_NEW_EVENT";
    public static final String ACTION_SIMMA_VERSION = NS + "ACTION_SIMMA_VERSION";
    public static final String ACTION_ELD_TAMPERED_DIALOG = NS + "ACTION_ELD_TAMPERED_DIALOG";
    public static final String ACTION_UNIDENTIFIED_SYNC_STARTED = NS + "ACTION_UNIDENTIFIED_SYNC_STARTED";
    public static final String ACTION_UNIDENTIFIED_SYNC_PROGRESS = NS + "ACTION_UNIDENTIFIED_SYNC_PROGRESS";
    /**
     * Not sent by this class: mLinkRequests receives it and answers with a digital odometer
     * request.
     */
    public static final String LAST_ODOMETER_FOUND = NS + "LAST_ODOMETER_FOUND";
    public static final String EXTRA_DATA = NS + "EXTRA_DATA";
    public static final String EXTRA_STATUS = NS + "EXTRA_STATUS";
    public static final String EXTRA_EVENT = NS + "EXTRA_EVENT";
    public static final String EXTRA_HARDWARE_VERSION = NS + "EXTRA_HARDWARE_VERSION";
    public static final String EXTRA_SOFTWARE_VERSION = NS + "EXTRA_SOFTWARE_VERSION";
    public static final String EXTRA_FIRST_RETRY = NS + "EXTRA_FIRST_RETRY";
    public static final String EXTRA_LAST_RETRY = NS + "EXTRA_LAST_RETRY";

    /**
     * A preferences file of its own, separate from PreferencesHelper, holding the device address
     * and the last status and readings.
     */
    private static final String PREFS = "eld_service";
    private static final String KEY_ADDRESS = "device_address";
    private static final String KEY_STATUS = "last_status";
    /**
     * The three readings are stored as floats; getLastData reports -1 for any not yet received.
     */
    private static final String KEY_SPEED = "last_speed";
    private static final String KEY_ODOMETER = "last_odometer";
    private static final String KEY_ENGINE_HOURS = "last_engine_hours";

    /**
     * Written by setEldEnabled before the service is started or stopped; volatile so other threads
     * read the latest value.
     */
    public static volatile boolean sIsEldEnabled;
    private static volatile boolean sSimmaOTAStarted;
    /**
     * Only read in start, to add the device name to the connection log.
     */
    private static volatile BluetoothDevice sBTDevice;

    /**
     * Non-null from start until onDestroy; mLinkRequests and broadcast both check it, so nothing
     * reaches or leaves a link that is gone or was never started.
     */
    private EldApplication mEldApplication;
    /**
     * Null until the first onEngine call, so the first engine report is always broadcast.
     */
    private Boolean mEngineOn;

    private final BroadcastReceiver mLinkRequests = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Requests that arrive before a link is built, or after onDestroy, are dropped.
            if (mEldApplication == null) {
                return;
            }
            if (LAST_ODOMETER_FOUND.equals(intent.getAction())) {
                // The odometer sent here is the one PreferencesHelper last stored, not the float
                // kept in this service's own preferences.
                mEldApplication.sendDigitalOdometerRequest(new PreferencesHelper(context).getLastOdometer());
            } else if (EldApplication.IOSIX_RECONNECT.equals(intent.getAction())) {
                mEldApplication.reConnectIosix(getApplication(), getDeviceAddress(context));
            }
        }
    };

    public static void setEldEnabled(Context context, boolean enabled) {
        sIsEldEnabled = enabled;
        Intent intent = new Intent(context, EldService.class);
        if (enabled) {
            // startForegroundService requires the service to call startForeground soon after;
            // onCreate does so before anything else.
            ContextCompat.startForegroundService(context, intent);
        } else {
            context.stopService(intent);
        }
    }

    public static void restartEld(Context context) {
        // Stopping first runs onDestroy, which drops the old link; the new start then builds one
        // from the settings stored now.
        setEldEnabled(context, false);
        setEldEnabled(context, true);
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static void setDeviceAddress(Context context, String address) {
        prefs(context).edit().putString(KEY_ADDRESS, address).apply();
    }

    public static String getDeviceAddress(Context context) {
        return prefs(context).getString(KEY_ADDRESS, null);
    }

    public static void setBTDevice(BluetoothDevice device) {
        sBTDevice = device;
    }

    public static EldData getLastData(Context context) {
        SharedPreferences p = prefs(context);
        // -1 in any field means that reading was never stored.
        return new EldData(p.getFloat(KEY_SPEED, -1), p.getFloat(KEY_ODOMETER, -1), p.getFloat(KEY_ENGINE_HOURS, -1));
    }

    public static EldStatus getLastStatus(Context context) {
        // Defaults to NOT_STARTED when nothing was stored; an unknown stored name makes valueOf
        // throw.
        return EldStatus.valueOf(prefs(context).getString(KEY_STATUS, EldStatus.NOT_STARTED.name()));
    }

    public static void setLastStatus(Context context, EldStatus status) {
        prefs(context).edit().putString(KEY_STATUS, status.name()).apply();
    }

    public static EldData getData(Intent intent) {
        // Null when the intent carries no EXTRA_DATA, which EldLogicReceiver checks for.
        return (EldData) intent.getSerializableExtra(EXTRA_DATA);
    }

    /** The status of a status broadcast; DriverActivity sends it by name when Bluetooth turns off. */
    public static EldStatus getStatus(Intent intent) {
        Serializable status = intent.getSerializableExtra(EXTRA_STATUS);
        // A String extra is mapped by enum name and anything else is cast, so a missing extra
        // gives null.
        return status instanceof String ? EldStatus.valueOf((String) status) : (EldStatus) status;
    }

    public static EldEvent getEvent(Intent intent) {
        return (EldEvent) intent.getSerializableExtra(EXTRA_EVENT);
    }

    public static int getSimmaSoftwareVersion(Intent intent) {
        // -1 when the intent has no such extra.
        return intent.getIntExtra(EXTRA_SOFTWARE_VERSION, -1);
    }

    public static int getSimmaHardwareVersion(Intent intent) {
        return intent.getIntExtra(EXTRA_HARDWARE_VERSION, -1);
    }

    public static boolean isSimmaOTAStarted() {
        return sSimmaOTAStarted;
    }

    public static void setSimmaOTAStarted(boolean started) {
        sSimmaOTAStarted = started;
    }

    private static void register(Context context, BroadcastReceiver receiver, String... actions) {
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        // Not exported, so other apps cannot send these actions to the receiver; the service's own
        // broadcasts are addressed to this package.
        ContextCompat.registerReceiver(context, receiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    public static void registerReceiverForEldData(Context context, BroadcastReceiver receiver) {
        register(context, receiver, ACTION_NEW_DATA);
    }

    public static void registerReceiverForEldStatus(Context context, BroadcastReceiver receiver) {
        register(context, receiver, ACTION_NEW_STATUS);
    }

    public static void registerReceiverForEldEvent(Context context, BroadcastReceiver receiver) {
        register(context, receiver, ACTION_NEW_EVENT);
    }

    public static void registerReceiverForSimmaVersion(Context context, BroadcastReceiver receiver) {
        register(context, receiver, ACTION_SIMMA_VERSION);
    }

    public static void registerOdometerRequestReceiver(Context context, BroadcastReceiver receiver) {
        register(context, receiver, EldApplication.DIGITAL_ODOMETER_REQUEST);
    }

    public static void registerOdometerOffsetSuggestionReceiver(Context context, BroadcastReceiver receiver) {
        register(context, receiver, EldApplication.ODOMETER_OFFSET_SUGGESTION);
    }

    public static void registerRecieverForUnIdentifiedSyncStart(Context context, BroadcastReceiver receiver) {
        register(context, receiver, ACTION_UNIDENTIFIED_SYNC_STARTED);
    }

    public static void registerProgressReceiver(Context context, BroadcastReceiver receiver) {
        register(context, receiver, ACTION_UNIDENTIFIED_SYNC_PROGRESS);
    }

    public static void unregisterReceiver(Context context, BroadcastReceiver receiver) {
        // Throws IllegalArgumentException if the receiver is not registered with that context.
        context.unregisterReceiver(receiver);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Runs once per service instance, so the foreground notification is up before the first
        // onStartCommand.
        startForeground(NotificationUtil.FOREGROUND_NOTIFICATION_ID,
                NotificationUtil.getNotificationForForegroundService(this, DriverActivity.class));
        register(this, mLinkRequests, LAST_ODOMETER_FOUND, EldApplication.IOSIX_RECONNECT);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String address = getDeviceAddress(this);
        // Builds the link only once per instance, so repeated start commands are ignored; with no
        // stored address nothing is built until a later start command finds one.
        if (mEldApplication == null && address != null) {
            start(address);
        }
        // The system restarts the service after killing it; the intent is not read, so a restart
        // with a null intent takes the same path.
        return START_STICKY;
    }

    private void start(String address) {
        final PreferencesHelper helper = new PreferencesHelper(this);
        // No stored channel type means Bluetooth; a stored name that is no EldChannelType makes
        // valueOf throw.
        EldChannelType type = helper.getBTChanneltype() == null ? EldChannelType.Bluetooth
                : EldChannelType.valueOf(helper.getBTChanneltype());
        ConnectionLog.d("CONNECTION", "Starting ELD " + address + (sBTDevice != null ? " " + sBTDevice.getName() : ""));
        // Once the link is authenticated, the OBD2 protocol starts OBD2 requests and every other
        // protocol starts J1939 requests.
        mEldApplication = new EldApplication(getApplication(), address, this, type, helper.getIsAOBRD(), helper.getVehicleId(),
                new HMACAuthenticator() {
                    @Override
                    public void onAuthenticate() {
                        if (helper.getActiveProtocol() == InterfaceProtocol.OBD2) {
                            mEldApplication.initOBD2Requests();
                        } else {
                            mEldApplication.initJ1939Requests();
                        }
                    }
                });
        // Each protocol enables its own kind of link; for a protocol not listed the link object
        // exists but is never enabled, and only a log line is written.
        switch (helper.getActiveProtocol()) {
            case OBD2:
                // OBD2 is seeded with the odometer and engine hours last kept by
                // PreferencesHelper.
                mEldApplication.enableOBD2(helper.getLastOdometer(), helper.getLastEngineHours());
                break;
            case Geometris:
                mEldApplication.enableGeoMetrics(address);
                break;
            case IOSIX:
                mEldApplication.enableIosix(getApplication(), address);
                break;
            case PT30:
                // For PT30, onDestroy calls unregisterTrackerObserver with this service.
                mEldApplication.enableAtlas(this, this, new PT30Data() {
                    @Override
                    public void onReadOverrideOdo(double odometer, boolean found) {
                        ConnectionLog.d("ATLAS", "Override odometer " + odometer + " found " + found);
                    }
                });
                break;
            case J1939:
            case Simma:
                mEldApplication.enable();
                break;
            default:
                ConnectionLog.d("CONNECTION", "No ELD link for " + helper.getActiveProtocol());
        }
    }

    @Override
    public void onDestroy() {
        // Unregistered first, so no odometer or reconnect request reaches a link that is being
        // torn down.
        unregisterReceiver(mLinkRequests);
        if (mEldApplication != null) {
            // The protocol is read again here, at stop time.
            if (new PreferencesHelper(this).getActiveProtocol() == InterfaceProtocol.PT30) {
                mEldApplication.unregisterTrackerObserver(this);
            }
            mEldApplication.disconnectBluetooth();
            mEldApplication.disable();
            // Clearing it makes broadcast drop any callback the old link still delivers.
            mEldApplication = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Started only, never bound.
        return null;
    }

    private void broadcast(Intent intent) {
        // Late callbacks of a link this service has stopped are not reported.
        if (mEldApplication != null) {
            // setPackage limits delivery to receivers inside this app.
            sendBroadcast(intent.setPackage(getPackageName()));
        }
    }

    private void storeAndBroadcast(String key, double value) {
        // Stored before the broadcast because getLastData reads all three values back; apply
        // updates the in-memory preferences at once. Values lose precision as floats: an odometer
        // of 123456.78 is stored as 123456.78125.
        prefs(this).edit().putFloat(key, (float) value).apply();
        broadcast(new Intent(ACTION_NEW_DATA).putExtra(EXTRA_DATA, getLastData(this)));
    }

    @Override
    public void notifyNewState(ConnectionState state) {
        EldStatus status;
        // Connected, Connecting and Tampered map to their statuses; any other state reports
        // NOT_STARTED.
        switch (state) {
            case Connected:
                status = EldStatus.CONNECTED;
                break;
            case Connecting:
                status = EldStatus.CONNECTING;
                break;
            case Tampered:
                status = EldStatus.TAMPERED;
                break;
            default:
                status = EldStatus.NOT_STARTED;
        }
        // Kept so getLastStatus can answer screens that register after the change.
        setLastStatus(this, status);
        broadcast(new Intent(ACTION_NEW_STATUS).putExtra(EXTRA_STATUS, status));
    }

    @Override
    public void triggerTamperedDialog(int retryCount) {
        // Only the first and tenth retries are flagged: a count of 1 sets first, 10 sets last, and
        // 5 leaves both false.
        broadcast(new Intent(ACTION_ELD_TAMPERED_DIALOG).putExtra(EXTRA_FIRST_RETRY, retryCount == 1)
                .putExtra(EXTRA_LAST_RETRY, retryCount == 10));
    }

    @Override
    public void notifyFoundState(boolean originTamper) {
        ConnectionLog.d("CONNECTION", "ELD found again, after tamper: " + originTamper);
    }

    @Override
    public void onVIN(byte source, byte[] vin) {
        // The source byte is not used; the bytes are decoded with the platform default charset.
        onVIN(new String(vin));
    }

    @Override
    public void onVIN(String vin) {
        ConnectionLog.d("CONNECTION", "VIN " + vin);
    }

    @Override
    public void onEngine(boolean on) {
        // Broadcasts only the first report and later changes of engine state; the event value is
        // the string true or false.
        if (mEngineOn == null || on != mEngineOn) {
            new PreferencesHelper(this).setLastEngineStatus(on);
            broadcast(new Intent(ACTION_NEW_EVENT).putExtra(EXTRA_EVENT, new EldEvent(EldEventType.ENGINE_ON, String.valueOf(on))));
        }
        mEngineOn = on;
    }

    @Override
    public void onEngineHours(double engineHours) {
        storeAndBroadcast(KEY_ENGINE_HOURS, engineHours);
    }

    @Override
    public void onVelocity(double velocity) {
        // EldLogicReceiver takes this speed from EXTRA_DATA and treats 8.05 or more as driving.
        storeAndBroadcast(KEY_SPEED, velocity);
    }

    @Override
    public void onOdometer(double odometer) {
        storeAndBroadcast(KEY_ODOMETER, odometer);
    }

    @Override
    public void onOdometerRaw(double total, double trip, boolean high) {
        ConnectionLog.d("CONNECTION_ODO", "total " + total + " trip " + trip + " high " + high);
    }

    @Override
    public void onLocation(double latitude, double longitude) {
        // Stored even when invalid; the analyzer gets the validity on every fix, true as well as
        // false.
        new PreferencesHelper(this).setEldLatLng(latitude, longitude);
        boolean valid = CoordinateValidator.isValid(latitude, longitude);
        if (!valid) {
            PositioningMalfunction.logInvalidLocation(latitude, longitude);
        }
        MalfunctionsAnalyzer.getInstance(this).onConditionEvent(MalfunctionConditionEventType.ELD_LOCATION, valid);
    }

    @Override
    public void onSimmaVersion(int hardwareVersion, int softwareVersion) {
        broadcast(new Intent(ACTION_SIMMA_VERSION).putExtra(EXTRA_HARDWARE_VERSION, hardwareVersion)
                .putExtra(EXTRA_SOFTWARE_VERSION, softwareVersion));
    }

    @Override
    public void onSerialKey(String serialKey) {
        ConnectionLog.d("CONNECTION", "Serial key " + serialKey);
    }

    @Override
    public void onPacificTrackOBD2Tag(String obd2Tag) {
        ConnectionLog.d("ATLAS", "OBD2 tag " + obd2Tag);
    }

    @Override
    public void onUnIdentifiedSyncStarted() {
        broadcast(new Intent(ACTION_UNIDENTIFIED_SYNC_STARTED));
    }

    @Override
    public void newBatchFound(EldBatchData data) {
        ConnectionLog.d("CONNECTION UD", data.getDate() + " " + data.getTime() + " odometer " + data.getOdometer());
    }

    @Override
    public void onProgress(int progress) {
        // Progress goes out under the plain key progress, not an NS-prefixed extra.
        broadcast(new Intent(ACTION_UNIDENTIFIED_SYNC_PROGRESS).putExtra("progress", progress));
    }

    @Override
    public void onUnIdentifiedLogCompleted(ArrayList<EldBatchData> data, int count, boolean partial) {
        if (data != null && !data.isEmpty()) {
            NetworkProvider.getProvider().sendUnidentifiedLogs(data);
        }
        // 100 is broadcast even with null or empty data, so a progress display always reaches its
        // end.
        broadcast(new Intent(ACTION_UNIDENTIFIED_SYNC_PROGRESS).putExtra("progress", 100));
    }

    @Override
    public void onGood(ParamType type) {
    }

    /**
     * Good reports are ignored; late, missing and failed parameters are only written to the
     * connection log.
     */
    @Override
    public void onWarning(ParamType type) {
        ConnectionLog.d("ALERT", type + " late");
    }

    @Override
    public void onError(ParamType type) {
        ConnectionLog.d("ALERT", type + " missing");
    }

    @Override
    public void onFailure(ParamType type) {
        ConnectionLog.d("ALERT", type + " failed");
    }
}

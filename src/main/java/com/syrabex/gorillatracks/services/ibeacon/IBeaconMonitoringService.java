package com.syrabex.gorillatracks.services.ibeacon;

import android.app.Application;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import com.syrabex.gorillatracks.services.rules.PreferencesHelper;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * A helper class that register to a specific iBeacon only.
 * No pending intents are created in this implementation.
 * Specific Broadcast receivers should listen to our own defined events to react
 * to any iBeacon state.
 * Similar to how BluetoothAdapter works when sending "BluetoothAdapter.ACTION_STATE_CHANGED" event.
 */
public class IBeaconMonitoringService extends Service implements BluetoothAdapter.LeScanCallback {

    private static final String TAG = IBeaconMonitoringService.class.getSimpleName();

    /**
     * The default time period in milliseconds to monitor iBeacon awareness.
     */
    public static final long DEFAULT_MONITORING_PERIOD_MS = 1 * 60 * 1000; // 1 min is the default polling frequency

    /**
     * The parameter of how long we should scan each time. In milliseconds.
     */
    public static final int DEFAULT_SCAN_TIMEOUT_MS = 1000;

    public static final String COMMAND_START_TRACKING = "com.app.gorillafleetintelligence.services.ibeacon.COMMAND_START_TRACKING";
    public static final String COMMAND_STOP_TRACKING = "com.app.gorillafleetintelligence.services.ibeacon.COMMAND_STOP_TRACKING";

    public static final String EXTRA_PERIOD_MS = "com.app.gorillafleetintelligence.services.ibeacon.EXTRA_PERIOD_MS";
    public static final String EXTRA_STRING_UUID_VEHICLE = "com.app.gorillafleetintelligence.services.ibeacon.EXTRA_STRING_UUID_VEHICLE";

    /**
     * The broadcast carries no extras. Receivers read the state through isDriverCabinBeaconOK and
     * isDriverCabinBeaconNotOk.
     */
    private static final String ACTION_BEACON_STATE_UPDATE = "com.app.gorillafleetintelligence.services.ibeacon.ACTION_BEACON_STATE_UPDATE";

    private BluetoothAdapter mBleAdapter;

    private String mMonitoringBeaconUUID;
    private long mMonitoringPeriodMs;

    private ScheduledExecutorService mExecutor;

    /**
     * Starts as null, so the first completed scan always broadcasts.
     */
    private DriverCabinBeaconState mLastIBeaconState;

    /**
     * Static so callers can read it without binding. While it is IN_BLE_SCAN_MODE, both
     * isDriverCabinBeaconOK and isDriverCabinBeaconNotOk return false.
     */
    private static DriverCabinBeaconState sDriverCabinBeaconState = DriverCabinBeaconState.IN_BLE_SCAN_MODE;

    /**
     * Runs on the executor thread. It only starts a scan, and the timeout that ends it runs on
     * mHandler.
     */
    private final Runnable mCheckDriverCabinBeaconRange = new Runnable() {
        @Override
        public synchronized void run() {
            startScan();
        }
    };

    public static boolean isDriverCabinBeaconOK() {
        return sDriverCabinBeaconState == DriverCabinBeaconState.OK;
    }

    public static boolean isDriverCabinBeaconNotOk() {
        return sDriverCabinBeaconState == DriverCabinBeaconState.NOT_FOUND;
    }

    public void setMonitoringPeriodMs(long monitoringPeriodMs) {
        mMonitoringPeriodMs = monitoringPeriodMs;
    }

    public long getMonitoringPeriodMs() {
        return mMonitoringPeriodMs;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * Shuts the executor down without waiting. A stop-scan already posted to mHandler can still
     * run.
     */
    @Override
    public void onDestroy() {
        if (mExecutor != null) {
            mExecutor.shutdown();
            mExecutor = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * START_STICKY lets the system restart the service with a null intent, which is why the intent
     * is checked. In that case tracking is not restarted.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "+onStartCommand : " + intent);
        if (intent != null) {
            if (COMMAND_START_TRACKING.equals(intent.getAction())) {
                Log.d(TAG, "+onStartCommand : COMMAND_START_TRACKING");

                // Falls back to one minute when the extra is absent or null.
                long periodMs = intent.getLongExtra(EXTRA_PERIOD_MS,
                        DEFAULT_MONITORING_PERIOD_MS);
                String beaconUUID = intent.getStringExtra(EXTRA_STRING_UUID_VEHICLE);

                startTracking(periodMs, beaconUUID);

            } else if (COMMAND_STOP_TRACKING.equals(intent.getAction())) {
                Log.d(TAG, "-onStartCommand : COMMAND_STOP_TRACKING");

                stopTracking();
            }
        }
        // this should be OK to run the service forever
        return START_STICKY;
    }

    private void stopTracking() {
        stop();
    }

    /**
     * This is how the client can start tracking a specific iBeacon.
     * All that is necessary to call the client to this service are :
     * 1. The Vehicle update interval (or period)
     * 2. The iBeaconUUID of the driverCabinBeacon
     * @param context A context defined by the app
     * @param periodMs a specific time that this iBeacon is expected to be checked
     */
    public static void startTracking(Context context, Long periodMs) {

        final String uuidFromPreferences = getUUIDFromPreferences(context);

        // Tracking never starts without a saved cabin UUID.
        if (uuidFromPreferences == null) {
            Log.e(TAG, "Cabin UUID is null!");
            return;
        }

        Intent intent = new Intent(COMMAND_START_TRACKING);
        intent.setPackage(context.getPackageName());
        // periodMs is stored as a Long object. A null value leaves the extra null, so the service
        // uses DEFAULT_MONITORING_PERIOD_MS.
        intent.putExtra(EXTRA_PERIOD_MS, periodMs);
        intent.putExtra(EXTRA_STRING_UUID_VEHICLE, uuidFromPreferences);

        Log.d(IBeaconMonitoringService.class.getSimpleName(), "IBEACON TRACKER HAS BEEN STARTED");
        context.startService(intent);
    }

    /**
     * This will be the way to access persisted driverCabinBeaconUUID.
     * Can help checking if driverCabinBeaconUUID is recorded at all.
     * @return the String uuid saved in the preferences
     */
    public static String getUUIDFromPreferences(Context context) {
        PreferencesHelper helper = new PreferencesHelper(context);
        return helper.getDriverCabinUUID();
    }

    /**
     * This is the "public" method to call to
     * save the driverCabinUUID iBeacon into the preferences.
     * This one track if not null EXTERNALLY when using the service.
     * @param uuid you may save null
     */
    public static void saveDriverCabinUUIDToPreferences(Context context, String uuid) {
        PreferencesHelper helper = new PreferencesHelper(context);
        helper.saveDriverCabinUUID(uuid);
    }

    /**
     * If there is any ongoing iBeacon tracking, it will stop right away.
     */
    public static void endTracking(Context context) {
        // Stopping the service runs onDestroy, which shuts down the scan executor.
        Intent intent = new Intent(context, IBeaconMonitoringService.class);
        intent.setPackage(context.getPackageName());

        Log.d(IBeaconMonitoringService.class.getSimpleName(), "IBEACON TRACKER HAS BEEN STOPPED");
        context.stopService(intent);
    }

    private void startTracking(long periodMs, String driverCabinBeaconUUID) {
        Log.d(TAG, "+startTracking : longExtra : "
                + periodMs
                + " beaconUUID : "
                + driverCabinBeaconUUID
        );

        setMonitoringPeriodMs(periodMs);
        setMonitoringBeaconUUID(driverCabinBeaconUUID);

        // init ble adapter
        final BluetoothManager btManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        // The adapter can be null. startScan and stopScan then skip all Bluetooth calls, so the
        // state ends as NOT_FOUND.
        mBleAdapter = btManager.getAdapter();

        // The old schedule must stop before the new one starts, so two scan loops never run at
        // once. After waiting up to 2 seconds, the new executor starts regardless.
        stopPreviousExecutor();

        mExecutor = Executors.newSingleThreadScheduledExecutor();
        // Zero initial delay makes the first scan start at once. Each run only starts a scan, so
        // runs are spaced by roughly the period.
        mExecutor.scheduleWithFixedDelay(
                mCheckDriverCabinBeaconRange, 0, getMonitoringPeriodMs(), TimeUnit.MILLISECONDS);
    }

    private void stopPreviousExecutor() {
        if (mExecutor != null) {
            mExecutor.shutdown();
            try {
                mExecutor.awaitTermination(2, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    public void stop() {
        stopSelf();
    }

    public void setMonitoringBeaconUUID(String monitoringBeaconUUID) {
        mMonitoringBeaconUUID = monitoringBeaconUUID;
    }

    public String getMonitoringBeaconUUID() {
        return mMonitoringBeaconUUID;
    }

    @Override
    public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
        // Only sets OK; NOT_FOUND is set by stopScan. A null monitoring UUID never matches,
        // because equalsIgnoreCase(null) is false.
        IBeacon iBeacon = IBeacon.fromScanData(scanRecord, rssi, device);
        if (iBeacon != null
                && iBeacon.getProximityUuid().equalsIgnoreCase(getMonitoringBeaconUUID())) {
            final double distance = getDistance(rssi, iBeacon.getTxPower());
            Log.d(TAG, "Expected driver cabin ibeacon found : "
                    + iBeacon.getProximityUuid() + " distance to iBeacon: "
                    + distance
                    + " mj: " + iBeacon.getMajor() + " mn: " + iBeacon.getMinor());
            sDriverCabinBeaconState = DriverCabinBeaconState.OK;
        }
    }

    /**
     * This methods is used to approximate how far away from an iBeacon
     * we are. We do so by first looking at our received signal strength
     * and entering it in formula below to identify our distance.
     * @param rssi Received Signal Strength indication.
     * @param txPower a constant property of the iBeacon, set on iBeacon creation.
     * @return the distance to the iBeacon :)
     */
    double getDistance(int rssi, int txPower) {
        /*
         * RSSI = TxPower - 10 * n * lg(d)
         * n = 2 (in free space)
         *
         * d = 10 ^ ((TxPower - RSSI) / (10 * n))
         */

        return Math.pow(10d, ((double) txPower - rssi) / (10 * 2));
    }

    /**
     * This method performs a "blind" scan to see if the vehicle iBeacon is in the
     * area.
     */
    private void startScan() {
        // Posted before anything else, so the state is resolved after one second even when
        // Bluetooth is off and no scan starts. mHandler was created on the service's thread, so
        // stopScan runs there, not on the executor.
        mHandler.postDelayed(mStopScan, DEFAULT_SCAN_TIMEOUT_MS);

        // OK drops back to scanning, so the beacon must be seen again in every cycle.
        // NOT_FOUND is kept until a match, so readers never see it turn into scanning.
        if (sDriverCabinBeaconState != DriverCabinBeaconState.NOT_FOUND) {
            sDriverCabinBeaconState = DriverCabinBeaconState.IN_BLE_SCAN_MODE;
        }
        // Asks the user to enable Bluetooth and starts no scan, so the state becomes NOT_FOUND at
        // the timeout.
        if (mBleAdapter != null && !mBleAdapter.isEnabled()) {
            Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getApplication().startActivity(intent);
        } else {
            if (mBleAdapter != null) {
                mBleAdapter.startLeScan(this);
            }
        }
    }

    private Handler mHandler = new Handler();
    private Runnable mStopScan = new Runnable() {
        @Override
        public void run() {
            stopScan();
        }
    };

    /**
     * Decides the state for this cycle. No match during the scan means NOT_FOUND, and receivers
     * hear only about changes.
     */
    private void stopScan() {
        if (mBleAdapter != null) {
            mBleAdapter.stopLeScan(this);
        } // else mBleAdapter may have been nullified / deallocated

        if (sDriverCabinBeaconState == DriverCabinBeaconState.IN_BLE_SCAN_MODE) {
            sDriverCabinBeaconState = DriverCabinBeaconState.NOT_FOUND;
        }

        if (sDriverCabinBeaconState != mLastIBeaconState) {
            mLastIBeaconState = sDriverCabinBeaconState;
            sendBroadcast(new Intent(ACTION_BEACON_STATE_UPDATE));
        }

        Log.d(TAG, "Expected driver beacon state: " + sDriverCabinBeaconState.name());
    }

    /**
     * Is used to reset the driver cabin beacon UUID.
     */
    public static void resetDriverCabinBeaconUUID(Context context) {
        // With a null UUID, startTracking(Context, Long) refuses to start.
        IBeaconMonitoringService.saveDriverCabinUUIDToPreferences(context, null);
    }

    /**
     * Registered on the Application, so the receiver outlives activities until the caller
     * unregisters it.
     */
    public static void registerReceiverForIBeaconStateUpdate(Application application, BroadcastReceiver receiver) {
        application.registerReceiver(receiver,
                new IntentFilter(ACTION_BEACON_STATE_UPDATE));
    }
}

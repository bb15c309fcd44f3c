/*
 * doWork completes at once with success. The BLE scan callback decodes each advertisement as an
 * iBeacon and ignores any whose proximity UUID differs, ignoring case, from the configured one.
 * For a match it logs the estimated distance and sets the shared RulesHolder cabin-beacon state to
 * OK. stopScan ends the scan when an adapter is set, turns a state still at IN_BLE_SCAN_MODE into
 * NOT_FOUND, and broadcasts an update only when the state differs from the last one it saw.
 */
package com.syrabex.gorillatracks.services.workers;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.syrabex.gorillatracks.services.ibeacon.DriverCabinBeaconState;
import com.syrabex.gorillatracks.services.ibeacon.IBeacon;
import com.syrabex.gorillatracks.services.rules.RulesHolder;

public class IBeaconMonitoringWorker extends Worker implements BluetoothAdapter.LeScanCallback {

    private static final String TAG = IBeaconMonitoringWorker.class.getSimpleName();
    public static final long DEFAULT_MONITORING_PERIOD_MS = 60 * 1000;
    public static final int DEFAULT_SCAN_TIMEOUT_MS = 1000;

    private static final String ACTION_BEACON_STATE_UPDATE =
            "com.app.gorillafleetintelligence.services.ibeacon.ACTION_BEACON_STATE_UPDATE";

    public static final String KEY_MONITORING_BEACON_UUID =
            "com.app.gorillafleetintelligence.services.ibeacon.KEY_MONITORING_BEACON_UUID";

    private String mMonitoringBeaconUUID;
    private BluetoothAdapter mBleAdapter;
    /**
     * Bound to the main thread's looper, so anything posted through it runs on the UI thread.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * The last state stopScan broadcast. It starts null, so the first stopScan that sees a
     * non-null state broadcasts.
     */
    private DriverCabinBeaconState mLastIBeaconState;

    public IBeaconMonitoringWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @NonNull
    @Override
    public Result doWork() {
        return Result.success();
    }

    @Override
    public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
        IBeacon beacon = IBeacon.fromScanData(scanRecord, rssi, device);
        // If no UUID was set, equalsIgnoreCase(null) returns false, so every beacon is ignored.
        if (beacon == null || !beacon.getProximityUuid().equalsIgnoreCase(getMonitoringBeaconUUID())) {
            return;
        }
        // With txPower -59 and rssi -75 this gives 10^((-59 + 75) / 20) = 10^0.8, about 6.3, in
        // units of the reference distance txPower is calibrated at. An rssi stronger than txPower
        // gives less than 1. The value is only logged.
        double distance = getDistance(rssi, beacon.getTxPower());
        Log.d(TAG, "Expected driver cabin ibeacon found : " + beacon.getProximityUuid()
                + " distance to iBeacon: " + distance
                + " mj: " + beacon.getMajor() + " mn: " + beacon.getMinor()
        );
        // This callback only ever sets OK; setting NOT_FOUND is left to stopScan.
        RulesHolder.sDriverCabinBeaconState = DriverCabinBeaconState.OK;
    }

    // compute distance to beacon
    double getDistance(int rssi, int txPower) {
        /*
         * RSSI = TxPower - 10 * n * lg(d)
         * n = 2 (in free space)
         *
         * d = 10 ^ ((TxPower - RSSI) / (10 * n))
         */
        return Math.pow(10d, ((double) txPower - rssi) / (10 * 2));
    }

    public void setMonitoringBeaconUUID(String monitoringBeaconUUID) {
        this.mMonitoringBeaconUUID = monitoringBeaconUUID;
    }

    public String getMonitoringBeaconUUID() {
        return mMonitoringBeaconUUID;
    }


    /**
     * Wraps stopScan so it can be posted to mHandler.
     */
    private Runnable mStopScan = new Runnable() {
        @Override
        public void run() {
            stopScan();
        }
    };

    private void stopScan() {
        if (mBleAdapter != null) {
            mBleAdapter.stopLeScan(this);
        }
        // A state still at IN_BLE_SCAN_MODE means no matching beacon reached onLeScan during the
        // scan, so it becomes NOT_FOUND; an OK state is kept.
        if (RulesHolder.sDriverCabinBeaconState == DriverCabinBeaconState.IN_BLE_SCAN_MODE) {
            RulesHolder.sDriverCabinBeaconState = DriverCabinBeaconState.NOT_FOUND;
        }
        if (RulesHolder.sDriverCabinBeaconState != mLastIBeaconState) {
            mLastIBeaconState = RulesHolder.sDriverCabinBeaconState;
            // The broadcast has no extras; receivers must read RulesHolder.sDriverCabinBeaconState
            // themselves.
            Intent intent = new Intent(ACTION_BEACON_STATE_UPDATE);
            getApplicationContext().sendBroadcast(intent);
        }
        Log.d(TAG, "Expected driver beacon state: " + RulesHolder.sDriverCabinBeaconState.name());
    }
}

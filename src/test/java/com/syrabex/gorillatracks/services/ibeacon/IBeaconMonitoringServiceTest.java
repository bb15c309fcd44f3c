/*
 * Runs the cabin-beacon monitor through four rounds of starting and scanning: the saved cabin UUID
 * seen in a scan makes the beacon OK, a scan that finds nothing makes it not OK, and a scan
 * attempted with Bluetooth off asks the user to enable Bluetooth and again reports not OK. Each
 * round starts the service through startTracking and then delivers the recorded start intent,
 * since Robolectric only records starts. The service registers its scan and the enable request off
 * the test thread, so both are polled for in real time, while verdicts come after one second of
 * main-looper time and are counted by a receiver that sees each state broadcast.
 */
package com.syrabex.gorillatracks.services.ibeacon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowBluetoothAdapter;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class IBeaconMonitoringServiceTest {

    /**
     * The UUID saved as the driver's cabin beacon; the scan record below carries the same value as
     * lowercase hex without dashes.
     */
    private static final String CABIN_UUID = "E2C56DB5-DFFB-48D2-B060-D0F5A71096E0";

    /**
     * Counts state broadcasts; it grows by one per round, reaching 4 only if the Bluetooth-off
     * round also broadcasts.
     */
    private int mUpdates;

    @Test
    public void cabinBeaconInRangeIsOkAndNotFoundOnceItStopsAdvertisingOrBluetoothIsOff() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        BluetoothAdapter adapter = app.getSystemService(BluetoothManager.class).getAdapter();
        ShadowBluetoothAdapter shadowAdapter = shadowOf(adapter);
        shadowAdapter.setEnabled(true);
        IBeaconMonitoringService.registerReceiverForIBeaconStateUpdate(app, new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                mUpdates++;
            }
        });
        IBeaconMonitoringService.saveDriverCabinUUIDToPreferences(app, CABIN_UUID);

        IBeaconMonitoringService.startTracking(app, null);
        Intent start = shadowOf(app).getNextStartedService();
        // Resolves the recorded intent through the package manager, so it must name a service the
        // manifest declares.
        assertEquals(IBeaconMonitoringService.class.getName(),
                app.getPackageManager().resolveService(start, 0).serviceInfo.name);
        ServiceController<IBeaconMonitoringService> service =
                Robolectric.buildService(IBeaconMonitoringService.class, start).create().startCommand(0, 1);

        // A scan result holding the cabin UUID, delivered through the callback the service
        // registered.
        awaitScan(shadowAdapter).onLeScan(adapter.getRemoteDevice("00:11:22:33:44:55"), -59,
                iBeaconRecord("e2c56db5dffb48d2b060d0f5a71096e0"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertTrue(IBeaconMonitoringService.isDriverCabinBeaconOK());
        assertEquals(1, mUpdates);

        IBeaconMonitoringService.startTracking(app, null);
        // The same service object takes each later start, as Android would deliver it to a running
        // service.
        service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
        // A scan is registered but no result is delivered, so after a second the beacon counts as
        // not found.
        awaitScan(shadowAdapter);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertTrue(IBeaconMonitoringService.isDriverCabinBeaconNotOk());
        assertEquals(2, mUpdates);

        // Found again, then Bluetooth goes off: with no scan the beacon is no longer reported.
        IBeaconMonitoringService.startTracking(app, null);
        service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 3);
        awaitScan(shadowAdapter).onLeScan(adapter.getRemoteDevice("00:11:22:33:44:55"), -59,
                iBeaconRecord("e2c56db5dffb48d2b060d0f5a71096e0"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertTrue(IBeaconMonitoringService.isDriverCabinBeaconOK());
        // Bluetooth is switched off before the fourth start, so that round cannot scan.
        shadowAdapter.setEnabled(false);
        IBeaconMonitoringService.startTracking(app, null);
        service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 4);
        Intent enable = null;
        // Polls up to 5 s of real time, 10 ms at a time, since the enable request is started off
        // the test thread.
        for (long deadline = System.currentTimeMillis() + 5000; enable == null && System.currentTimeMillis() < deadline; ) {
            Thread.sleep(10);
            enable = shadowOf(app).getNextStartedActivity();
        }
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, enable.getAction());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertTrue(IBeaconMonitoringService.isDriverCabinBeaconNotOk());
        assertEquals(4, mUpdates);
        service.destroy();
    }

    private static BluetoothAdapter.LeScanCallback awaitScan(ShadowBluetoothAdapter adapter)
            throws InterruptedException {
        // Polls up to 5 s of real time for the service to register its scan; if it never does, the
        // test fails on the returned callback.
        long deadline = System.currentTimeMillis() + 5000;
        while (adapter.getLeScanCallbacks().isEmpty() && System.currentTimeMillis() < deadline) {
            Thread.sleep(10);
        }
        return adapter.getSingleLeScanCallback();
    }

    private static byte[] iBeaconRecord(String uuidHex) {
        // Each pair of hex digits becomes one byte, so the record is half as long as the string.
        String hex = "020106" + "1aff4c000215" + uuidHex + "0001" + "0002" + "c5";
        byte[] record = new byte[hex.length() / 2];
        for (int i = 0; i < record.length; i++) {
            // Parsed as an int in base 16 and then narrowed, so pairs above 7f become negative
            // bytes.
            record[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return record;
    }
}

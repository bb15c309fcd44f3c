package com.syrabex.gorillatracks.services.eld;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.pt.sdk.TrackerService;
import com.syrabex.gorillatrack.model.eld.EldData;
import com.syrabex.gorillatrack.model.eld.EldEventType;
import com.syrabex.gorillatrack.model.eld.EldStatus;
import com.syrabex.gorillatracks.services.rules.InterfaceProtocol;
import com.syrabex.gorillatracks.services.rules.PreferencesHelper;
import com.syrabex.hodinv.eldlib.application.EldApplication;
import com.syrabex.hodinv.eldlib.channel.EldChannelType;
import com.syrabex.standin.BlePeripheral;
import com.syrabex.standin.GeometrisDevice;
import com.syrabex.standin.IosixDevice;
import com.syrabex.standin.SimmaDevice;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;

// Instrumented so that the link's clock is Robolectric's, which the tests move on.
@Config(instrumentedPackages = "com.syrabex.hodinv.eldlib")
@RunWith(RobolectricTestRunner.class)
public class EldServiceTest {
    private static final String MAC = "00:11:22:33:44:55";

    private final List<Intent> mReceived = new ArrayList<>();
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            mReceived.add(intent);
        }
    };
    private Application mApp;
    private SimmaDevice mDevice;
    private ServiceController<EldService> mService;
    private PreferencesHelper mPrefs;
    private BlePeripheral mPeripheral;

    @Before
    public void setUp() throws Exception {
        mApp = RuntimeEnvironment.getApplication();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothSocket socket = adapter.getRemoteDevice(MAC).createRfcommSocketToServiceRecord(UUID.randomUUID());
        ShadowBluetoothSocket shadow = shadowOf(socket);
        mDevice = new SimmaDevice(shadow.getOutputStreamSink(), shadow.getInputStreamFeeder());
        mDevice.speedKmh = 88;
        mDevice.rpm = 1200;
        mDevice.odometerKm = 120000;
        mPrefs = new PreferencesHelper(mApp);
        mPrefs.setBTChannelType(EldChannelType.Bluetooth);
        EldService.setDeviceAddress(mApp, MAC);
        EldService.registerReceiverForEldData(mApp, mReceiver);
        EldService.registerReceiverForEldStatus(mApp, mReceiver);
        EldService.registerReceiverForEldEvent(mApp, mReceiver);
        EldService.registerOdometerRequestReceiver(mApp, mReceiver);
    }

    private void startService(InterfaceProtocol protocol) {
        mPrefs.setActiveProtocol(protocol);
        mService = Robolectric.buildService(EldService.class, new Intent(mApp, EldService.class)).create().startCommand(0, 1);
    }

    private void startLink(InterfaceProtocol protocol) {
        mDevice.start();
        startService(protocol);
    }

    /** Starts the link to a BLE peripheral, which Robolectric's GATT shadows put in the device's place. */
    private void startBleLink(InterfaceProtocol protocol, final BlePeripheral peripheral) {
        mPeripheral = peripheral;
        peripheral.speedKmh = 88;
        peripheral.rpm = 1200;
        peripheral.odometerKm = 120000;
        mPrefs.setBTChannelType(EldChannelType.BLE);
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(MAC);
        shadowOf(device).setGattConnectionInterceptor(gatt -> {
            shadowOf(gatt).addDiscoverableService(peripheral.getService());
            shadowOf(gatt).allowCharacteristicNotification(peripheral.getDataCharacteristic());
        });
        startService(protocol);
        BluetoothGatt gatt = shadowOf(device).getBluetoothGatts().get(0);
        peripheral.start(gatt, shadowOf(gatt).getGattCallback());
        gatt.connect();
    }

    private void assertRunDeliversSpeedEngineAndOdometer() throws InterruptedException {
        await(() -> lastData() != null && lastData().getSpeed() > 0 && lastData().getOdometer() > 0);
        assertEquals(88, lastData().getSpeed(), 0.5);
        assertEquals(120000, lastData().getOdometer(), 1);
        assertTrue(hasStatus(EldStatus.CONNECTED));
        assertTrue(hasEngineOn());
    }

    @After
    public void tearDown() throws InterruptedException {
        mDevice.stop();
        if (mPeripheral != null) {
            mPeripheral.stop();
        }
        if (mService != null) {
            mService.destroy();
        }
    }

    private void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    private EldData lastData() {
        for (int i = mReceived.size() - 1; i >= 0; i--) {
            EldData data = EldService.getData(mReceived.get(i));
            if (data != null) {
                return data;
            }
        }
        return null;
    }

    private boolean hasStatus(EldStatus status) {
        for (Intent intent : mReceived) {
            if (EldService.getStatus(intent) == status) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void j1939LinkDeliversSpeedEngineAndChosenOdometer() throws Exception {
        startLink(InterfaceProtocol.J1939);
        await(() -> lastData() != null && lastData().getSpeed() > 0);
        assertEquals(88, lastData().getSpeed(), 0.5);
        assertTrue(hasStatus(EldStatus.CONNECTED));
        assertTrue(hasEngineOn());

        // The odometer source is chosen once the first 30 s after the connection have passed.
        Thread.sleep(1500);
        ShadowSystemClock.advanceBy(Duration.ofSeconds(31));
        await(() -> lastData().getOdometer() > 0);
        assertEquals(120000, lastData().getOdometer(), 1);
    }

    @Test
    public void silentLinkIsReportedTampered() throws Exception {
        startLink(InterfaceProtocol.J1939);
        await(() -> hasStatus(EldStatus.CONNECTED) && lastData() != null);
        mDevice.silent = true;
        Thread.sleep(1000);
        ShadowSystemClock.advanceBy(Duration.ofSeconds(121));
        await(() -> hasStatus(EldStatus.TAMPERED));
        assertEquals(EldStatus.TAMPERED, EldService.getLastStatus(mApp));
    }

    private boolean hasEngineOn() {
        return mReceived.stream().anyMatch(i -> EldService.getEvent(i) != null
                && EldService.getEvent(i).getType() == EldEventType.ENGINE_ON);
    }

    @Test
    public void obd2LinkDeliversSpeedEngineAndOdometerFromTheDriversValue() throws Exception {
        mPrefs.setLastOdometer(74000);
        startLink(InterfaceProtocol.OBD2);
        await(() -> lastData() != null && lastData().getSpeed() > 0);
        assertEquals(88, lastData().getSpeed(), 0.5);
        assertTrue(hasEngineOn());
        await(() -> lastData().getOdometer() > 0);
        assertEquals(74000, lastData().getOdometer(), 1);
    }

    @Test
    public void busWithoutOdometerAsksTheDriverAndUsesTheAnswer() throws Exception {
        mDevice.busOdometer = false;
        startLink(InterfaceProtocol.J1939);
        await(() -> hasStatus(EldStatus.CONNECTED) && lastData() != null);
        ShadowSystemClock.advanceBy(Duration.ofSeconds(33));
        await(() -> mReceived.stream().anyMatch(i -> EldApplication.DIGITAL_ODOMETER_REQUEST.equals(i.getAction())));

        // As DriverActivity does with the driver's answer to its odometer dialog.
        mPrefs.setLastOdometer(74000);
        mApp.sendBroadcast(new Intent(EldService.LAST_ODOMETER_FOUND));
        await(() -> lastData().getOdometer() > 0);
        assertEquals(74000 * 1.609344, lastData().getOdometer(), 2);
    }

    @Test
    public void geometrisLinkDeliversSpeedEngineAndOdometer() throws Exception {
        startBleLink(InterfaceProtocol.Geometris, new GeometrisDevice());
        assertRunDeliversSpeedEngineAndOdometer();
    }

    @Test
    public void iosixLinkDeliversSpeedEngineAndOdometer() throws Exception {
        startBleLink(InterfaceProtocol.IOSIX, new IosixDevice());
        assertRunDeliversSpeedEngineAndOdometer();
    }

    @Test
    public void pt30LinkDeliversSpeedEngineAndOdometer() throws Exception {
        TrackerService tracker = TrackerService.getInstance();
        tracker.speedKmh = 88;
        tracker.rpm = 1200;
        tracker.odometerKm = 120000;
        startService(InterfaceProtocol.PT30);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertRunDeliversSpeedEngineAndOdometer();
    }
}

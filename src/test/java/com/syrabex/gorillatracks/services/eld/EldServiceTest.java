/*
 * Drives the ELD service end to end under Robolectric: the Bluetooth socket's streams are wired to
 * a simulated Simma device, or Robolectric's GATT shadows to a BLE peripheral, and each reading,
 * status and engine event the service broadcasts is collected in one list. The helpers then poll
 * that list, the database, the preferences and the dashboard's views until a condition holds.
 * Tests that need the screens go through startDashboard, which syncs the sign-in, opens the
 * launcher activity and then starts the ELD service from the intent the dashboard itself fired.
 * Several tests mix real sleeps, which let the link's own threads catch up, with jumps of
 * Robolectric's clock, which drive the service's time-based rules.
 */
package com.syrabex.gorillatracks.services.eld;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.app.gorillasafety.R;
import com.google.android.gms.common.internal.safeparcel.SafeParcelableSerializer;
import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;
import com.pt.sdk.TrackerService;
import com.syrabex.gorillatrack.model.database.DailyLogValue;
import com.syrabex.gorillatrack.model.database.DailyLogValueType;
import com.syrabex.gorillatrack.model.database.DriverState;
import com.syrabex.gorillatrack.model.eld.EldData;
import com.syrabex.gorillatrack.model.eld.EldEventType;
import com.syrabex.gorillatrack.model.eld.EldStatus;
import com.syrabex.gorillatrack.model.network.ViolationType;
import com.syrabex.gorillatracks.DriverActivity;
import com.syrabex.gorillatracks.FleetServerRule;
import com.syrabex.gorillatracks.driverscreens.driving.DrivingFragment;
import com.syrabex.gorillatracks.driverscreens.driving.dilaogs.ConfirmPersonalUseDialog;
import com.syrabex.gorillatracks.services.database.DatabaseProvider;
import com.syrabex.gorillatracks.services.position.ActivityRecognizedService;
import com.syrabex.gorillatracks.services.rules.InterfaceProtocol;
import com.syrabex.gorillatracks.services.rules.PreferencesHelper;
import com.syrabex.gorillatracks.services.rules.RulesHolder;
import com.syrabex.hodinv.eldlib.channel.EldChannelType;
import com.syrabex.hodinv.eldlib.manager.BondStateManager;
import com.syrabex.standin.BlePeripheral;
import com.syrabex.standin.GeometrisDevice;
import com.syrabex.standin.IosixDevice;
import com.syrabex.standin.SimmaDevice;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;

import java.sql.SQLException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

// Instrumented so that the link's clock is Robolectric's, which the tests move on.
@Config(instrumentedPackages = "com.syrabex.hodinv.eldlib")
@RunWith(RobolectricTestRunner.class)
public class EldServiceTest {
    /**
     * One address serves as the socket's remote device, the BLE device and the ELD address the
     * service is told to use, so all three agree.
     */
    private static final String MAC = "00:11:22:33:44:55";

    /**
     * Every data, status and event intent the service broadcasts lands here in arrival order; the
     * lookups below read it from either end.
     */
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
    private ActivityController<DriverActivity> mActivity;

    @Rule
    public final FleetServerRule mFleet = new FleetServerRule();

    @Before
    public void setUp() throws Exception {
        mApp = RuntimeEnvironment.getApplication();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothSocket socket = adapter.getRemoteDevice(MAC).createRfcommSocketToServiceRecord(UUID.randomUUID());
        ShadowBluetoothSocket shadow = shadowOf(socket);
        // The device reads what the service writes through the socket's output sink and answers
        // through its input feeder, so no radio is involved.
        mDevice = new SimmaDevice(shadow.getOutputStreamSink(), shadow.getInputStreamFeeder());
        // Default readings of 88 km/h, 1200 rpm and 120000 km; the assertions expect these values
        // back unless a test changes them before the link starts.
        mDevice.speedKmh = 88;
        mDevice.rpm = 1200;
        mDevice.odometerKm = 120000;
        mPrefs = new PreferencesHelper(mApp);
        // Socket (classic Bluetooth) channel by default; startBleLink switches this to BLE.
        mPrefs.setBTChannelType(EldChannelType.Bluetooth);
        EldService.setDeviceAddress(mApp, MAC);
        // One receiver takes all three broadcast kinds, which is why every lookup below checks the
        // intent's kind before using it.
        EldService.registerReceiverForEldData(mApp, mReceiver);
        EldService.registerReceiverForEldStatus(mApp, mReceiver);
        EldService.registerReceiverForEldEvent(mApp, mReceiver);
    }

    private void startService(InterfaceProtocol protocol) {
        // The protocol is saved before the service is created and started.
        mPrefs.setActiveProtocol(protocol);
        mService = Robolectric.buildService(EldService.class, new Intent(mApp, EldService.class)).create().startCommand(0, 1);
    }

    private void startLink(InterfaceProtocol protocol) {
        // The device is already running when the service starts, so the service finds it
        // answering.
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
        // The same address as in setUp, so this is the device the service opens GATT on.
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(MAC);
        shadowOf(device).setGattConnectionInterceptor(gatt -> {
            // When the service connects GATT, the peripheral's service becomes discoverable and
            // notifications on its data characteristic are allowed, so the service can subscribe
            // to readings.
            shadowOf(gatt).addDiscoverableService(peripheral.getService());
            shadowOf(gatt).allowCharacteristicNotification(peripheral.getDataCharacteristic());
        });
        startService(protocol);
        // The service opens GATT while it starts; get(0) takes the first GATT it opened.
        BluetoothGatt gatt = shadowOf(device).getBluetoothGatts().get(0);
        // The peripheral is given the service's own GATT callback so it can push readings through
        // it; connect() follows so the connection is reported once the peripheral is listening.
        peripheral.start(gatt, shadowOf(gatt).getGattCallback());
        gatt.connect();
    }

    private void assertRunDeliversSpeedEngineAndOdometer() throws InterruptedException {
        // Waits until both speed and odometer are positive, then checks them against the 88 km/h
        // and 120000 km set at start, within 0.5 and 1.
        await(() -> lastData() != null && lastData().getSpeed() > 0 && lastData().getOdometer() > 0);
        assertEquals(88, lastData().getSpeed(), 0.5);
        assertEquals(120000, lastData().getOdometer(), 1);
        assertTrue(hasStatus(EldStatus.CONNECTED));
        assertTrue(hasEngineOn());
    }

    @After
    public void tearDown() throws InterruptedException {
        // Called unconditionally, so stop must cope with a device that a test never started, as in
        // the PT30 and BLE tests.
        mDevice.stop();
        if (mPeripheral != null) {
            mPeripheral.stop();
        }
        if (mService != null) {
            mService.destroy();
        }
        if (mActivity != null) {
            mActivity.pause().stop();
            // Only dashboard tests register the bond-state listener, so only they unregister it.
            BondStateManager.getmInstance().unRegister();
        }
    }

    /**
     * The dashboard of a later start as the launcher opens it, after the sign-in's sync has stored
     * the server's settings (the ELD in use among them), and the ELD service the dashboard starts,
     * linked to the stand-in Simma device.
     */
    private DriverActivity startDashboard() throws InterruptedException {
        // GPS on and exact alarms allowed, so the dashboard does not stop at a location or alarm
        // prompt.
        shadowOf((LocationManager) mApp.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        mPrefs.setActiveProtocol(InterfaceProtocol.J1939);
        // As in a new process: the ELD not enabled yet, no personal use; the driver starts off duty.
        EldService.sIsEldEnabled = false;
        RulesHolder.getInstance().setPC(false);
        // Stores the server's settings before the activity opens, as the Javadoc describes; the
        // device is started next so it answers once the service connects.
        FleetServerRule.syncTheSignIn();
        mDevice.start();
        mActivity = Robolectric.buildActivity(DriverActivity.class,
                mApp.getPackageManager().getLaunchIntentForPackage(mApp.getPackageName())).setup();
        // The driver state is set only once the driving screen shows.
        FleetServerRule.await(() -> mActivity.get().getCurrentFragment() instanceof DrivingFragment);
        RulesHolder.getInstance().setCurrentState(DriverState.OffDuty);
        // The service is built from the intent the dashboard started, not a fresh one, so it runs
        // with whatever extras the app put there.
        mService = Robolectric.buildService(EldService.class, nextStarted(EldService.class)).create().startCommand(0, 1);
        return mActivity.get();
    }

    /**
     * Skips started services of other classes until one for the wanted class is found; if none
     * remains, Robolectric returns null and the loop ends in a NullPointerException.
     */
    private Intent nextStarted(Class<?> service) {
        Intent started;
        do {
            started = shadowOf(mApp).getNextStartedService();
        } while (!started.getComponent().getClassName().equals(service.getName()));
        return started;
    }

    /**
     * Depth-first search of the view tree for a shown TextView whose text equals the given text
     * exactly.
     */
    private static boolean shows(View view, String text) {
        if (view instanceof TextView && view.isShown() && text.equals(((TextView) view).getText().toString())) {
            return true;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (shows(((ViewGroup) view).getChildAt(i), text)) {
                return true;
            }
        }
        return false;
    }

    private static List<String> engineValues() {
        try {
            // Ordered by id ascending, so values come back in the order they were stored; only
            // ENGINE_ON rows are read, and each row's value is a string such as "false".
            return DatabaseProvider.getInstance().getDailyLogValueDao().queryBuilder().orderBy("id", true)
                    .where().eq("type", DailyLogValueType.ENGINE_ON).query().stream().map(DailyLogValue::getValue).collect(Collectors.toList());
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Polls up to 400 times with 100 ms of real sleep each, about 40 s, running the main looper's
     * due tasks every round; the final assert fails the test if the condition still does not hold.
     */
    private void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    private EldData lastData() {
        // Walks from the newest intent back, skipping status and event intents, so it returns the
        // latest reading or null before any has arrived.
        for (int i = mReceived.size() - 1; i >= 0; i--) {
            EldData data = EldService.getData(mReceived.get(i));
            if (data != null) {
                return data;
            }
        }
        return null;
    }

    /**
     * True if the status appeared at any time so far, not only most recently.
     */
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
    public void aHighResolutionOdometerFirstHeardAfterTheFirst30SecondsIsChosen() throws Exception {
        // The device starts with its bus odometer off and only the high-resolution one sent.
        mDevice.busOdometer = false;
        mDevice.onlyHighResolutionOdometer = true;
        startLink(InterfaceProtocol.J1939);
        await(() -> lastData() != null && lastData().getSpeed() > 0);

        // Its first reading chooses no source yet; the next one chooses it.
        Thread.sleep(1500);
        ShadowSystemClock.advanceBy(Duration.ofSeconds(31));
        // The bus odometer is turned back on only after the 31 s jump.
        mDevice.busOdometer = true;
        await(() -> lastData().getOdometer() > 0);
        assertEquals(120000, lastData().getOdometer(), 1);
    }

    @Test
    public void silentLinkIsReportedTampered() throws Exception {
        startLink(InterfaceProtocol.J1939);
        await(() -> hasStatus(EldStatus.CONNECTED) && lastData() != null);
        // The device stops sending; the clock then moves 121 s, one past two minutes of silence,
        // after the in-flight readings have had a second of real time.
        mDevice.silent = true;
        Thread.sleep(1000);
        ShadowSystemClock.advanceBy(Duration.ofSeconds(121));
        await(() -> hasStatus(EldStatus.TAMPERED));
        // The service also keeps TAMPERED as its last status, not only in the broadcast.
        assertEquals(EldStatus.TAMPERED, EldService.getLastStatus(mApp));
    }

    private boolean hasEngineOn() {
        // Checks whether any event broadcast so far was ENGINE_ON; intents without an event are
        // skipped.
        return mReceived.stream().anyMatch(i -> EldService.getEvent(i) != null
                && EldService.getEvent(i).getType() == EldEventType.ENGINE_ON);
    }

    @Test
    public void obd2LinkDeliversSpeedEngineAndOdometerFromTheDriversValue() throws Exception {
        // The odometer the driver entered earlier; the expected 74000 is this stored value, not
        // the device's 120000 km.
        mPrefs.setLastOdometer(74000);
        startLink(InterfaceProtocol.OBD2);
        await(() -> lastData() != null && lastData().getSpeed() > 0);
        assertEquals(88, lastData().getSpeed(), 0.5);
        assertTrue(hasEngineOn());
        await(() -> lastData().getOdometer() > 0);
        assertEquals(74000, lastData().getOdometer(), 1);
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
    public void pt30LinkDeliversSpeedEngineAndOdometerAndItsLiveEventsEndNoUnidentifiedSync() throws Exception {
        // PT30 goes through the TrackerService singleton rather than a socket, so its readings are
        // set there and mDevice is never started.
        TrackerService tracker = TrackerService.getInstance();
        tracker.speedKmh = 88;
        tracker.rpm = 1200;
        tracker.odometerKm = 120000;
        startService(InterfaceProtocol.PT30);
        // Three seconds of main-looper time let the service connect and the first readings come
        // in.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertRunDeliversSpeedEngineAndOdometer();

        // Live events alone start no unidentified-driving sync, so none is reported complete.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7));
        assertTrue(shadowOf(mApp).getBroadcastIntents().stream()
                .noneMatch(i -> EldService.ACTION_UNIDENTIFIED_SYNC_PROGRESS.equals(i.getAction())));
    }

    @Test
    public void engineOnAndOffAreLoggedAndEngineOnInPersonalUseAsksToProlongIt() throws Exception {
        // Engine off at start, so the first logged engine value is "false".
        mDevice.speedKmh = 0;
        mDevice.rpm = 0;
        DriverActivity activity = startDashboard();
        // Personal use is switched on only after the dashboard and service are up, since
        // startDashboard clears it.
        RulesHolder.getInstance().setPC(true);
        await(() -> engineValues().equals(Collections.singletonList("false")));
        // Engine on while in personal use opens the prolong dialog, found by its class name as
        // tag, and records the engine as on.
        mDevice.rpm = 1200;
        await(() -> activity.getSupportFragmentManager().findFragmentByTag(ConfirmPersonalUseDialog.class.getSimpleName()) != null);
        assertTrue(mPrefs.getLastEngineStatus());
        // Off then on again gives four logged values, each change appended in order.
        mDevice.rpm = 0;
        await(() -> engineValues().size() == 3);
        mDevice.rpm = 1200;
        await(() -> engineValues().size() == 4);
        assertEquals(Arrays.asList("false", "true", "false", "true"), engineValues());
    }

    @Test
    public void busWithoutOdometerOpensTheOdometerPromptAndKeepsTheOdometerAndTheObd2Start() throws Exception {
        // An engine-hours value saved earlier; the last assert checks the run leaves it as it was.
        mPrefs.setLastEngineHours(1234567L);
        mDevice.busOdometer = false;
        mDevice.speedKmh = 0;
        // No bus odometer and parked, but engine hours are reported, so the service has data
        // without an odometer.
        mDevice.engineHours = 3.5;
        startDashboard();
        await(() -> hasStatus(EldStatus.CONNECTED) && lastData() != null && lastData().getEngineHours() > 0);
        // 33 s past the connection; the waiting loop then idles the main looper one second per
        // round until a dialog shows.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(33));
        await(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            return ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing();
        });
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) prompt.findViewById(R.id.odometer_prompt_text)).setText("74000");
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await(() -> lastData().getOdometer() > 0);
        assertEquals(74000 * 1.609344, lastData().getOdometer(), 2);
        // The stored odometer ends above the 74000 typed.
        await(() -> mPrefs.getLastOdometer() > 74000);
        assertEquals(1234567L, mPrefs.getLastEngineHours());
    }

    @Test
    public void bluetoothTurningOffShowsTheEldOff() throws Exception {
        DriverActivity activity = startDashboard();
        await(() -> activity.findViewById(R.id.img_eld_connected).isShown());
        mDevice.silent = true;
        // Readings already on their way are handled first.
        Thread.sleep(1000);
        shadowOf(Looper.getMainLooper()).idle();
        // Sends the adapter's own state change as Android would; the dashboard must switch icons
        // on it alone, with the link still open.
        mApp.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_TURNING_OFF));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.findViewById(R.id.img_eld_off).isShown());
        assertFalse(activity.findViewById(R.id.img_eld_connected).isShown());
    }

    @Test
    public void unidentifiedRecordsGoToTheFleetServerWhichReturnsThemToTheDriversScreen() throws Exception {
        // Two records queued on the device before the link starts, so the service finds them on
        // connecting and the server should receive exactly two.
        mDevice.records.add(new int[]{409000000, -740000000, 1767225600, 120000, 800, 1000, 60});
        mDevice.records.add(new int[]{409100000, -740100000, 1767225660, 120001, 800, 1000, 60});
        DriverActivity activity = startDashboard();
        await(() -> mFleet.server.getData().getAsJsonArray("unidentifiedLogs").size() == 2);
        // Parked: while moving the app keeps the dashboard.
        mDevice.speedKmh = 0;
        await(() -> lastData().getSpeed() == 0);
        // The driver opens them from the menu.
        activity.findViewById(R.id.menu_unidentified_logs).performClick();
        // Three lines once loaded; index 1 must match the first record formatted through the app's
        // own string resource.
        await(() -> FleetServerRule.lines(activity).size() == 3);
        assertEquals(activity.getString(R.string.unidentified_record, "01-01-2026", "00:00:00", 120000), FleetServerRule.lines(activity).get(1));
        // The app also records that it has reported the unidentified diagnostics.
        assertTrue(mPrefs.getIsReportedUnIdentifiedDiagnostics());
    }

    @Test
    public void anHourOfDrivingWithoutAValidEldPositionRaisesThePositioningMalfunction() throws Exception {
        // A zero latitude and longitude from the device, held for the whole drive.
        mDevice.latitude = 0;
        mDevice.longitude = 0;
        DriverActivity activity = startDashboard();
        await(() -> RulesHolder.getInstance().getCurrentState() == DriverState.Driving);
        // The banner title is looked up by the violation's ordinal in the titles array, so the
        // array must follow the enum's order.
        String banner = activity.getResources().getStringArray(R.array.violation_type_titles)[ViolationType.POSITIONING_COMPLIANCE_MALFUNCTION.ordinal()];
        // 61 rounds of one minute of looper time, one past an hour, with a short real sleep each
        // so the link keeps up.
        for (int minute = 0; minute < 61; minute++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        }
        assertTrue(shows(activity.getWindow().getDecorView(), banner));
    }

    @Test
    public void activityUpdatesRequestedWhileDrivingTellWhetherTheDriverIsInAVehicle() throws Exception {
        startDashboard();
        await(() -> RulesHolder.getInstance().getCurrentState() == DriverState.Driving);
        // FLAG_NO_CREATE returns only a PendingIntent the app already registered, so a null here
        // means driving never requested activity updates.
        PendingIntent updates = PendingIntent.getService(mApp, 0, new Intent(mApp, ActivityRecognizedService.class),
                PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_MUTABLE);
        recognize(updates, DetectedActivity.IN_VEHICLE);
        assertTrue(ActivityRecognizedService.isDeviceInVehicle());
        recognize(updates, DetectedActivity.STILL);
        assertFalse(ActivityRecognizedService.isDeviceInVehicle());
    }

    /** As Play services reports a detected activity to the PendingIntent the app gave it. */
    private void recognize(PendingIntent updates, int activity) throws PendingIntent.CanceledException {
        Intent result = new Intent();
        // The result is serialized under the extra key Play services uses, so the app's service
        // reads it as a real detection at confidence 90.
        SafeParcelableSerializer.serializeToIntentExtra(new ActivityRecognitionResult(new DetectedActivity(activity, 90),
                System.currentTimeMillis(), SystemClock.elapsedRealtime()), result, "com.google.android.location.internal.EXTRA_ACTIVITY_RESULT");
        updates.send(mApp, 0, result);
        // Sending the PendingIntent only records a start under Robolectric, so the service is then
        // built from that intent and run.
        Robolectric.buildService(ActivityRecognizedService.class, nextStarted(ActivityRecognizedService.class)).create().startCommand(0, 1);
    }
}

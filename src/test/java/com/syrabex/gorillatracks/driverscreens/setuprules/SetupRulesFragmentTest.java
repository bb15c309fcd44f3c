/*
 * Robolectric tests of the setup-rules screen, run against a FleetServerRule fake server whose
 * JSON data each test may edit before the app syncs. setUp adds a Canadian cycle rule and a
 * passenger vehicle type to the first company's rules, then starts DriverActivity and waits until
 * SetupRulesFragment is shown. Helpers click views and choose items from the latest AlertDialog
 * list, by index or by label. For Bluetooth, they broadcast ACTION_FOUND intents and then advance
 * the main looper past the scan window. Each test checks what finishing or scanning leaves in
 * preferences, RulesHolder, CredentialsHelper and EldService, and what Settings shows afterwards.
 */
package com.syrabex.gorillatracks.driverscreens.setuprules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.app.gorillasafety.R;
import com.google.gson.JsonObject;
import com.squareup.picasso.Picasso;
import com.syrabex.gorillatrack.model.database.CycleRule;
import com.syrabex.gorillatrack.model.database.DriverState;
import com.syrabex.gorillatrack.model.database.MapMode;
import com.syrabex.gorillatracks.FleetServerRule;
import com.syrabex.gorillatracks.DriverActivity;
import com.syrabex.gorillatracks.commonscreens.policies.PoliciesFragment;
import com.syrabex.gorillatracks.driverscreens.driving.DrivingFragment;
import com.syrabex.gorillatracks.services.SyncHelper;
import com.syrabex.gorillatracks.services.eld.EldService;
import com.syrabex.gorillatracks.services.rules.DistanceUnit;
import com.syrabex.gorillatracks.services.rules.ExceptionTypes;
import com.syrabex.gorillatracks.services.rules.InterfaceProtocol;
import com.syrabex.gorillatracks.services.rules.PreferencesHelper;
import com.syrabex.gorillatracks.services.rules.RulesHolder;
import com.syrabex.gorillatracks.services.rules.SubscriptionStatus;
import com.syrabex.gorillatracks.services.rules.VehicleType;
import com.syrabex.gorillatracks.utils.CredentialsHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.EnumSet;

/** The setup screen from the app's start: a stored sign-in syncs with the fleet server, then the setup screen opens. */
@RunWith(RobolectricTestRunner.class)
public class SetupRulesFragmentTest {

    private Application mApp;
    private PreferencesHelper mPreferences;
    /**
     * A fresh fake fleet server for each test. Edits to its data count only once a later sync
     * reads them.
     */
    @Rule
    public final FleetServerRule mFleet = new FleetServerRule();
    private ActivityController<DriverActivity> mController;
    private DriverActivity mActivity;

    @Before
    public void setUp() throws Exception {
        mApp = RuntimeEnvironment.getApplication();
        mPreferences = new PreferencesHelper(mApp);
        // Picasso allows its singleton to be set only once per process. The empty catch ignores
        // the IllegalStateException thrown when an earlier test has already set it.
        try {
            Picasso.setSingletonInstance(new Picasso.Builder(mApp).build());
        } catch (IllegalStateException alreadySet) {
        }
        // The server data is edited before start(), so the first sync already offers
        // CANADA_70_7_SOUTH and Passenger, which tests below pick by label.
        JsonObject rules = mFleet.server.getData().getAsJsonArray("companies").get(0).getAsJsonObject().getAsJsonObject("rules");
        rules.getAsJsonArray("cycleRules").add(CycleRule.CANADA_70_7_SOUTH.name());
        rules.getAsJsonArray("vehicleTypes").add(VehicleType.Passenger.name());
        start();
    }

    /** Starts the app, which syncs the fleet server's data and shows the setup screen. */
    private void start() throws Exception {
        mController = Robolectric.buildActivity(DriverActivity.class).setup();
        mActivity = mController.get();
        // The sync runs asynchronously, so await polls until the setup screen has replaced the
        // startup fragment.
        FleetServerRule.await(() -> mActivity.getCurrentFragment() instanceof SetupRulesFragment);
    }

    /**
     * Returns the first row of a table in the server's JSON, live. Changing it alters what the
     * next sync receives.
     */
    private JsonObject stored(String table) {
        return mFleet.server.getData().getAsJsonArray(table).get(0).getAsJsonObject();
    }

    @After
    public void tearDown() {
        // Tests that restart the app destroy the old controller first and reassign mController, so
        // this always destroys the current activity.
        mController.pause().stop().destroy();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Idling after the click runs any work the click posted to the main looper.
     */
    private void click(int id) {
        mActivity.findViewById(id).performClick();
        idle();
    }

    private void openSettings() throws Exception {
        click(R.id.menu_settings);
        FleetServerRule.await(() -> mActivity.getCurrentFragment() instanceof SettingsFragment);
    }

    /**
     * Throws ClassCastException if the latest dialog is not an AlertDialog.
     */
    private static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * Clicks the list row with a null view, using index as both the position and the id.
     */
    private static void pick(int index) {
        dialog().getListView().performItemClick(null, index, index);
        idle();
    }

    /**
     * Matches on each adapter item's toString. An unmatched label fails the test, for example a
     * rule the server did not offer.
     */
    private static void pick(String label) {
        ListAdapter items = dialog().getListView().getAdapter();
        for (int i = 0; i < items.getCount(); i++) {
            if (items.getItem(i).toString().equals(label)) {
                pick(i);
                return;
            }
        }
        fail(label + " not offered");
    }

    /**
     * The state of the start-side drawer: locked closed while setup runs, unlocked once it has
     * finished, as the first test asserts.
     */
    private int drawerLock() {
        return ((DrawerLayout) mActivity.findViewById(R.id.lyt_drawer)).getDrawerLockMode(GravityCompat.START);
    }

    private String text(int id) {
        return ((TextView) mActivity.findViewById(id)).getText().toString();
    }

    /**
     * Storing a signature path first lets a single finish click complete setup. Without it, finish
     * opens the signature dialog, as the first test shows.
     */
    private void signAndFinish() {
        mPreferences.setCurrentSignature("file://" + mApp.getFilesDir() + "/signature.png");
        click(R.id.btn_finish);
    }

    @Test
    public void finishAfterSigningStoresTheChoicesWhichSettingsShowsAgainAndTheDashboardUses() throws Exception {
        assertEquals(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, drawerLock());
        click(R.id.btn_cycle_rule);
        pick(mApp.getString(R.string.cycle_usa_60_7));
        click(R.id.btn_exceptions);
        // Index 1 of the multi-choice exceptions list, which the test later expects as
        // AdverseConditions. The positive button closes the list.
        pick(1);
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        click(R.id.btn_distanceUnit);
        // Index 1 of the distance-unit list, later expected as DistanceUnit.KM.
        pick(1);
        ((RadioButton) mActivity.findViewById(R.id.night_mode_on)).setChecked(true);

        click(R.id.btn_finish);
        AlertDialog signature = dialog();
        // The signature pad is the first child of the AlertDialog's custom frame.
        View pad = ((ViewGroup) signature.findViewById(androidx.appcompat.R.id.custom)).getChildAt(0);
        long now = SystemClock.uptimeMillis();
        // A down at (10,10) followed 50 ms later by a move to (60,40) draws a stroke, so the pad
        // has something to save.
        pad.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE, 60, 40, 0));
        signature.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Saving the signature leaves the setup screen open; the second finish click is what leads
        // on to the driving menu.
        assertTrue(mActivity.getCurrentFragment() instanceof SetupRulesFragment);
        click(R.id.btn_finish);

        assertEquals(R.id.menu_driving, mActivity.getCurrentMenuId());
        assertEquals(CycleRule.USA_60_7, RulesHolder.getInstance().getCycleType());
        assertEquals(EnumSet.of(ExceptionTypes.AdverseConditions), mPreferences.getLastExceptions());
        assertEquals(DistanceUnit.KM, mPreferences.getDistanceUnit());
        assertEquals(MapMode.NIGHT, mPreferences.getMapMode());
        assertTrue(new CredentialsHelper(mApp).isWasLogin());

        openSettings();
        assertEquals(mApp.getString(R.string.cycle_usa_60_7), text(R.id.txt_cycle_rule));
        assertEquals(mApp.getString(R.string.exception_adverse_conditions), text(R.id.txt_exceptions));
        assertEquals("Kilometers", text(R.id.txt_distanceUnit));
        assertTrue(((RadioButton) mActivity.findViewById(R.id.night_mode_on)).isChecked());
        assertEquals(DrawerLayout.LOCK_MODE_UNLOCKED, drawerLock());
        // Back from Settings returns to the dashboard instead of closing the activity.
        mActivity.onBackPressed();
        idle();
        assertTrue(mActivity.getCurrentFragment() instanceof DrivingFragment);
        assertFalse(mActivity.isFinishing());
    }

    @Test
    public void aPassengerVehicleTakesThePassengerCycleRulesAndNoExceptions() throws Exception {
        click(R.id.btn_vehicle_type);
        // Offered only because setUp added Passenger to the server's vehicle types.
        pick("Passenger-carrying");
        assertEquals(View.GONE, mActivity.findViewById(R.id.btn_exceptions).getVisibility());
        click(R.id.btn_cycle_rule);
        pick("USA passenger 70 hours / 8 days");
        signAndFinish();

        assertEquals(VehicleType.Passenger, mPreferences.getLastVehicleType());
        assertEquals(CycleRule.USA_70_8, RulesHolder.getInstance().getCycleType());
        assertTrue(mPreferences.getLastExceptions().isEmpty());

        openSettings();
        assertEquals("Passenger-carrying", text(R.id.txt_vehicle_type));
        assertEquals("USA passenger 70 hours / 8 days", text(R.id.txt_cycle_rule));
    }

    @Test
    public void aCanadianCycleIsNotLeftWithoutItsRest() throws Exception {
        click(R.id.btn_cycle_rule);
        pick(mApp.getString(R.string.cycle_canada_70_7_south));
        signAndFinish();
        assertEquals(CycleRule.CANADA_70_7_SOUTH, RulesHolder.getInstance().getCycleType());
        // With the driver in Driving state, the cycle switch made in Settings is refused with a
        // toast, and the shown cycle rule stays Canadian.
        RulesHolder.getInstance().setCurrentState(DriverState.Driving);

        openSettings();
        click(R.id.btn_cycle_rule);
        pick(mApp.getString(R.string.cycle_usa_70_8));

        assertEquals(mApp.getString(R.string.error_message_cycle_switch), ShadowToast.getTextOfLatestToast());
        assertEquals(mApp.getString(R.string.cycle_canada_70_7_south), text(R.id.txt_cycle_rule));
    }

    @Test
    public void theDriversEldExemptionAndDutyPermissionsShowAsTheFleetServerHasThem() throws Exception {
        // These edits reach the app only through a sync, so the activity is destroyed and started
        // again below.
        JsonObject driver = stored("drivers");
        driver.addProperty("exemptFromEld", true);
        driver.addProperty("eldAnnotation", "Engine built before 2000");
        driver.addProperty("yardMoves", false);
        driver.addProperty("nonDotTrip", true);
        stored("companies").addProperty("nonDotTrip", true);
        mController.pause().stop().destroy();
        start();

        assertEquals(mApp.getString(R.string.settings_not_required_use_eld), text(R.id.tv_eld));
        assertEquals("Engine built before 2000", text(R.id.tv_eld_annotation));
        assertTrue(mActivity.findViewById(R.id.tv_eld_annotation).isShown());
        // getCreatedFromResId shows which drawable each icon was built from: check where the
        // permission is on, unchecked_circle where yardMoves is false.
        assertEquals(R.drawable.check, shadowOf(mActivity.findViewById(R.id.img_pc).getBackground()).getCreatedFromResId());
        assertEquals(R.drawable.unchecked_circle, shadowOf(mActivity.findViewById(R.id.img_ym).getBackground()).getCreatedFromResId());
        assertEquals(R.drawable.check, shadowOf(mActivity.findViewById(R.id.img_dot).getBackground()).getCreatedFromResId());
        assertTrue(mActivity.findViewById(R.id.non_dot_trip_lyt).isShown());
    }

    @Test
    public void finishWithThePoliciesSubscriptionOpensThePoliciesWhichLeadOnToTheDashboard() {
        // Subscriptions are stored as the ordinal of a SubscriptionStatus, written as a string.
        mPreferences.setSubscriptions(String.valueOf(SubscriptionStatus.POLICIES_AND_PROCEDURES.ordinal()));
        signAndFinish();
        assertTrue(mActivity.getCurrentFragment() instanceof PoliciesFragment);
        click(R.id.btn_continue);
        assertTrue(mActivity.getCurrentFragment() instanceof DrivingFragment);

        // A second, fresh activity opening straight to DrivingFragment shows that completing setup
        // was persisted.
        ActivityController<DriverActivity> later = Robolectric.buildActivity(DriverActivity.class).setup();
        assertTrue(later.get().getCurrentFragment() instanceof DrivingFragment);
        later.pause().stop().destroy();
    }

    @Test
    public void theFleetServersAdditionalRulesTurnTheOilFieldExceptionOn() throws Exception {
        assertFalse(mPreferences.isOWEnabled());
        // Set after the app's first sync; opening Settings starts another sync, and await waits
        // for the flag to arrive from it.
        mFleet.server.getData().getAsJsonArray("companies").get(0).getAsJsonObject().addProperty("oilFieldExemption", true);
        openSettings();
        FleetServerRule.await(mPreferences::isOWEnabled);
    }

    @Test
    public void theFleetServerTellsAnOlderSimmaFirmwareToUpgrade() throws Exception {
        // Uploads version 5 and waits until the server has received it. Only the sync started by
        // opening Settings then sets the upgrade flag.
        mPreferences.setSimmaSoftwareVersion(5);
        SyncHelper.uploadSettings(mApp);
        FleetServerRule.await(() -> !mFleet.server.getUploads("settings").isEmpty());
        assertFalse(mPreferences.isSimmaFirmwareUpgradeNeeded());
        openSettings();
        FleetServerRule.await(mPreferences::isSimmaFirmwareUpgradeNeeded);
    }

    /** Starts a scan for the vehicle's Simma device with the protocol at protocolIndex. */
    private BluetoothAdapter startScan(int protocolIndex, boolean bluetoothOn) {
        // Declares the BLE feature and grants the scan and connect permissions. The caller decides
        // whether the adapter reports Bluetooth on.
        shadowOf(mApp.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(mApp).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(bluetoothOn);
        assertTrue(mActivity.findViewById(R.id.scanDevice).isShown());
        click(R.id.scanDevice);
        // The protocol list's index: 0 leads to J1939 and 1 to OBD2, as the tests below assert.
        pick(protocolIndex);
        return adapter;
    }

    /** One device found per rssi, then the scan's 15 s pass. */
    private BluetoothDevice[] find(BluetoothAdapter adapter, int... rssis) {
        BluetoothDevice[] devices = new BluetoothDevice[rssis.length];
        for (int i = 0; i < rssis.length; i++) {
            // Appending the index gives each device its own address, distinct only while fewer
            // than ten rssis are given.
            devices[i] = adapter.getRemoteDevice("00:11:22:33:44:5" + i);
            mApp.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, devices[i])
                    .putExtra(BluetoothDevice.EXTRA_RSSI, (short) rssis[i]));
        }
        // Advancing 16 s passes the 15 s scan window, so the scan ends and its result is shown.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16));
        return devices;
    }

    private BluetoothDevice[] scanSimma(int protocolIndex, int... rssis) {
        return find(startScan(protocolIndex, true), rssis);
    }

    @Test
    public void aScanFindingNothingSaysSo() {
        // No rssis means no broadcasts, so the scan ends empty and no device address is stored.
        scanSimma(0);
        TextView title = dialog().findViewById(androidx.appcompat.R.id.alertTitle);
        assertEquals(mApp.getString(R.string.eld_dialog_no_devices_title), title.getText().toString());
        assertNull(EldService.getDeviceAddress(mApp));
    }

    @Test
    public void withBluetoothOffTheScanWaitsForTheDriversConsent() {
        BluetoothAdapter adapter = startScan(0, false);
        // With Bluetooth off, the scan first starts the system request to enable it and waits.
        // Once the adapter is enabled and RESULT_OK is delivered, the devices found are handled as
        // usual.
        Intent request = shadowOf(mActivity).getNextStartedActivity();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.getAction());

        shadowOf(adapter).setEnabled(true);
        shadowOf(mActivity).receiveResult(request, Activity.RESULT_OK, null);
        BluetoothDevice device = find(adapter, -60)[0];

        assertEquals(device.getAddress(), EldService.getDeviceAddress(mApp));
    }

    @Test
    public void oneFoundJ1939DeviceConnects() {
        BluetoothDevice device = scanSimma(0, -60)[0];

        assertEquals(mApp.getString(R.string.eld_found_message), ShadowToast.getTextOfLatestToast());
        assertEquals(InterfaceProtocol.J1939, mPreferences.getActiveProtocol());
        assertEquals(device.getAddress(), EldService.getDeviceAddress(mApp));
    }

    @Test
    public void severalFoundDevicesArePickedFromAListStrongestFirst() {
        // The second device's -40 is stronger than -80, so it is listed first, and picking index 0
        // selects it.
        BluetoothDevice[] devices = scanSimma(0, -80, -40);

        assertTrue(dialog().getListView().getAdapter().getItem(0).toString().startsWith(devices[1].getAddress()));
        pick(0);

        assertEquals(devices[1].getAddress(), EldService.getDeviceAddress(mApp));
        assertEquals(devices[1].getAddress(), text(R.id.txt_eld));
    }

    @Test
    public void anObd2SimmaDeviceConnectsOnlyWithAValidOdometer() {
        BluetoothDevice device = scanSimma(1, -60)[0];

        AlertDialog odometer = dialog();
        EditText input = odometer.findViewById(R.id.odometer_prompt_text);
        // Empty, non-numeric, zero and too-large values are each rejected, and the dialog stays
        // open; only the valid reading connects the device.
        for (String bad : new String[] {"", "12a", "0", "10000000"}) {
            input.setText(bad);
            odometer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            idle();
            assertTrue(odometer.isShowing());
        }
        assertEquals(mApp.getString(R.string.fragment_inspection_dialog_error_invalid_odometer_message),
                ShadowToast.getTextOfLatestToast());
        assertNull(EldService.getDeviceAddress(mApp));

        input.setText("123456");
        odometer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        assertFalse(odometer.isShowing());
        // The odometer is compared with a zero delta, so it must equal 123456 exactly.
        assertEquals(123456, mPreferences.getLastOdometer(), 0);
        assertEquals(InterfaceProtocol.OBD2, mPreferences.getActiveProtocol());
        assertEquals(device.getAddress(), EldService.getDeviceAddress(mApp));
    }
}

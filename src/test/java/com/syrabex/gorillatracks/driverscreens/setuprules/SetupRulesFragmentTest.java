package com.syrabex.gorillatracks.driverscreens.setuprules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.app.gorillasafety.R;
import com.google.gson.Gson;
import com.squareup.picasso.Picasso;
import com.syrabex.gorillatrack.model.database.CycleRule;
import com.syrabex.gorillatrack.model.database.DriverState;
import com.syrabex.gorillatrack.model.database.MapMode;
import com.syrabex.gorillatrack.model.database.Vehicle;
import com.syrabex.gorillatracks.ContentFragmentHolderTest.HostActivity;
import com.syrabex.gorillatracks.services.database.DatabaseProvider;
import com.syrabex.gorillatracks.services.eld.EldService;
import com.syrabex.gorillatracks.services.rules.DistanceUnit;
import com.syrabex.gorillatracks.services.rules.ExceptionTypes;
import com.syrabex.gorillatracks.services.rules.InterfaceProtocol;
import com.syrabex.gorillatracks.services.rules.PreferencesHelper;
import com.syrabex.gorillatracks.services.rules.RulesHolder;
import com.syrabex.gorillatracks.utils.CredentialsHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.EnumSet;

@RunWith(RobolectricTestRunner.class)
public class SetupRulesFragmentTest {

    private Application mApp;
    private PreferencesHelper mPreferences;
    private HostActivity mActivity;

    @Before
    public void setUp() {
        mApp = RuntimeEnvironment.getApplication();
        mPreferences = new PreferencesHelper(mApp);
        mPreferences.setCurrentSignature("file://" + mApp.getFilesDir() + "/signature.png");
        try {
            Picasso.setSingletonInstance(new Picasso.Builder(mApp).build());
        } catch (IllegalStateException alreadySet) {
        }
        mActivity = Robolectric.buildActivity(HostActivity.class).setup().get();
    }

    private SetupRulesFragment open() {
        SetupRulesFragment fragment = new SetupRulesFragment();
        mActivity.startFragment(fragment);
        idle();
        return fragment;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void click(int id) {
        mActivity.findViewById(id).performClick();
        idle();
    }

    private static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void pick(int index) {
        dialog().getListView().performItemClick(null, index, index);
        idle();
    }

    private String text(int id) {
        return ((TextView) mActivity.findViewById(id)).getText().toString();
    }

    @Test
    public void finishStoresTheChoicesWhichReopeningShows() {
        open();
        click(R.id.btn_cycle_rule);
        pick(CycleRule.USA_70_8.ordinal());
        click(R.id.btn_exceptions);
        pick(1);
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        click(R.id.btn_distanceUnit);
        pick(1);
        ((RadioButton) mActivity.findViewById(R.id.night_mode_on)).setChecked(true);

        click(R.id.btn_finish);

        assertEquals(CycleRule.USA_70_8, RulesHolder.getInstance().getCycleType());
        assertEquals(EnumSet.of(ExceptionTypes.AdverseConditions), mPreferences.getLastExceptions());
        assertEquals(DistanceUnit.KM, mPreferences.getDistanceUnit());
        assertEquals(MapMode.NIGHT, mPreferences.getMapMode());
        assertTrue(new CredentialsHelper(mApp).isWasLogin());

        open();
        assertEquals(mApp.getString(R.string.cycle_usa_70_8), text(R.id.txt_cycle_rule));
        assertEquals(mApp.getString(R.string.exception_adverse_conditions), text(R.id.txt_exceptions));
        assertEquals("Kilometers", text(R.id.txt_distanceUnit));
        assertTrue(((RadioButton) mActivity.findViewById(R.id.night_mode_on)).isChecked());
    }

    @Test
    public void aCanadianCycleIsNotLeftWithoutItsRest() {
        mPreferences.setLastCycleType(CycleRule.CANADA_70_7_SOUTH);
        RulesHolder.getInstance().setCurrentState(DriverState.Driving);
        open();

        click(R.id.btn_cycle_rule);
        pick(CycleRule.USA_70_8.ordinal());

        assertEquals(mApp.getString(R.string.error_message_cycle_switch), ShadowToast.getTextOfLatestToast());
        assertEquals(mApp.getString(R.string.cycle_canada_70_7_south), text(R.id.txt_cycle_rule));
    }

    /** Scans for a Simma device with the protocol at protocolIndex; one device found per rssi. */
    private BluetoothDevice[] scanSimma(int protocolIndex, int... rssis) throws Exception {
        Vehicle vehicle = new Gson().fromJson("{\"mId\":7,\"mHardwareDeviceKey\":" + InterfaceProtocol.Simma.getValue() + "}", Vehicle.class);
        DatabaseProvider.getInstance().getVehicleDao().createOrUpdate(vehicle);
        mPreferences.setVehicleId(7L);
        shadowOf(mApp.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(mApp).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        open();

        click(R.id.scanDevice);
        pick(protocolIndex);
        BluetoothDevice[] devices = new BluetoothDevice[rssis.length];
        for (int i = 0; i < rssis.length; i++) {
            devices[i] = adapter.getRemoteDevice("00:11:22:33:44:5" + i);
            mApp.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, devices[i])
                    .putExtra(BluetoothDevice.EXTRA_RSSI, (short) rssis[i]));
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16));
        return devices;
    }

    @Test
    public void severalFoundDevicesArePickedFromAListStrongestFirst() throws Exception {
        BluetoothDevice[] devices = scanSimma(0, -80, -40);

        assertTrue(dialog().getListView().getAdapter().getItem(0).toString().startsWith(devices[1].getAddress()));
        pick(0);

        assertEquals(InterfaceProtocol.J1939, mPreferences.getActiveProtocol());
        assertEquals(devices[1].getAddress(), EldService.getDeviceAddress(mApp));
        assertEquals(devices[1].getAddress(), text(R.id.txt_eld));
    }

    @Test
    public void anObd2SimmaDeviceConnectsOnlyWithAValidOdometer() throws Exception {
        BluetoothDevice device = scanSimma(1, -60)[0];

        AlertDialog odometer = dialog();
        EditText input = odometer.findViewById(R.id.odometer_prompt_text);
        for (String bad : new String[] {"", "12a", "0", "10000000"}) {
            input.setText(bad);
            odometer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            idle();
            assertTrue(odometer.isShowing());
        }
        assertEquals(mApp.getString(R.string.fragment_inspection_dialog_error_invalid_odometer_message),
                ShadowToast.getTextOfLatestToast());
        assertEquals(null, EldService.getDeviceAddress(mApp));

        input.setText("123456");
        odometer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        assertFalse(odometer.isShowing());
        assertEquals(123456, mPreferences.getLastOdometer(), 0);
        assertEquals(InterfaceProtocol.OBD2, mPreferences.getActiveProtocol());
        assertEquals(device.getAddress(), EldService.getDeviceAddress(mApp));
    }
}

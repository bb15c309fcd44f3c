/*
 * Turns resolved addresses into duty-status changes and manages the ELD Bluetooth device address.
 * The two Consumer factories return callbacks that run once an address is known: one moves the
 * shared RulesHolder state to the given driverState and records a location note whose text depends
 * on AOBRD or ELD mode; the other moves a Driving driver to On Duty, directly in AOBRD mode or
 * through a confirmation dialog otherwise. The remaining methods let the user pick a Bluetooth
 * device, store its address, and copy that address into today's daily log when the log has none.
 */
package com.syrabex.gorillatracks.helpers;

import android.app.Application;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.location.Address;
import android.text.TextUtils;
import android.util.Log;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;

import com.app.gorillasafety.R;
import com.syrabex.gorillatrack.model.database.DailyLog;
import com.syrabex.gorillatrack.model.database.DriverState;
import com.syrabex.gorillatracks.GorillaApplication;
import com.syrabex.gorillatracks.driverscreens.driving.dilaogs.SwitchToOnDutyDialog;
import com.syrabex.gorillatracks.driverscreens.driving.tasks.GetGeoInfoTask;
import com.syrabex.gorillatracks.services.database.DatabaseProvider;
import com.syrabex.gorillatracks.services.eld.EldService;
import com.syrabex.gorillatracks.services.position.CoordinatesHelper;
import com.syrabex.gorillatracks.services.rules.DateFormatter;
import com.syrabex.gorillatracks.services.rules.PreferencesHelper;
import com.syrabex.gorillatracks.services.rules.RulesHolder;
import com.syrabex.gorillatracks.utils.DialogHelper;
import com.syrabex.hodinv.eldlib.channel.ConnectionLog;

import io.reactivex.functions.Consumer;

import java.sql.SQLException;
import java.util.Locale;
import java.util.Map;

public class DriverActivityHelper {

    /**
     * Returns a callback that applies driverState once the geocoded address arrives; the location
     * text is taken from the address before any state changes.
     */
    public static Consumer<GetGeoInfoTask.GeoAddress> getOnGetAddressForMovingAction(final Application application, final DriverState driverState) {
        return new Consumer<GetGeoInfoTask.GeoAddress>() {

            @Override
            public void accept(GetGeoInfoTask.GeoAddress address) throws Exception {

                // With a local-radius cycle, a driver already On Duty who is asked to go On Duty
                // again is left alone, so no second identical entry is written.
                if (RulesHolder.getInstance().getCycleType().isLocalRadius() &&
                        RulesHolder.getInstance().getCurrentState() == DriverState.OnDuty && driverState == DriverState.OnDuty) {
                    return;
                }

                // The whole change is skipped when RulesHolder reports the last entry as ELD and
                // driving, so a repeated automatic trigger does not stack another entry.
                if (!RulesHolder.getInstance().isLastEntryEldAndDriving(application)) {
                    String location = RulesHolder.getLocationFromAddress(address.value);
                    RulesHolder.clearIndicationIfYM(application);
                    RulesHolder.getInstance().setYM(false);
                    RulesHolder.getInstance().setCurrentState(driverState);
                    // Only non-driving states get a saved placeholder location at the moment of
                    // change; Driving keeps relying on live coordinates.
                    if (driverState != DriverState.Driving) {
                        CoordinatesHelper.saveDummyLocationOnStateChange(application.getApplicationContext(), driverState);
                    }

                    PreferencesHelper helper = new PreferencesHelper(GorillaApplication.getmInstance());
                    if(helper.getIsAOBRD()) {
                        // The configured switch speed is cast to int before formatting, so 10.7
                        // becomes "AOBRD: speed > 10 MPH".
                        RulesHolder.setLocation(location, String.format(Locale.getDefault(), "AOBRD: speed > %d MPH", (int)helper.getDriveSwitchSpeed()));
                        ConnectionLog.d("CONNECTION", "Automatic status change to DRIVING - AOBRD");
                    } else {
                        RulesHolder.setLocation(location, "ELD: speed > 5 MPH");
                        ConnectionLog.d("CONNECTION", "Automatic status change to DRIVING - ELD");
                    }

                    // Runs after setLocation so the entry just described is the one flagged as
                    // ELD-originated.
                    RulesHolder.markAsELD(application);
                }
            }
        };
    }

    /**
     * Returns a callback that ends a driving segment once the address is resolved, as long as the
     * driver is still Driving when it arrives.
     */
    public static Consumer<Address> getOnGetAddressForOnDutyAction(final AppCompatActivity activity) {
        return new Consumer<Address>() {

            @Override
            public void accept(Address address) throws Exception {
                // A late address after the state has already changed does nothing.
                if (RulesHolder.getInstance().getCurrentState() == DriverState.Driving) {
                    String location = RulesHolder.getLocationFromAddress(address);
                    try {
                        Log.d("ONDUTY", "above to show");
                        if (new PreferencesHelper(activity).getIsAOBRD()) {
                            ConnectionLog.d("MNS", "Date : "+ DateFormatter.getCurrentDateTimeString()+ ", method name: getOnGetAddressForOnDutyAction Driver state : onduty, Note : AOBRD");
                            DriverActivityHelper.goOnDuty(location, activity);

                        } else {
                            ConnectionLog.d("MNS", "Date : "+ DateFormatter.getCurrentDateTimeString()+ ", method name: getOnGetAddressForOnDutyAction Driver state : onduty, ");

                            SwitchToOnDutyDialog
                                    .create(location)
                                    .show(activity.getSupportFragmentManager(), SwitchToOnDutyDialog.class.getName());
                        }

                        Log.d("ONDUTY", "shown");
                    } catch (IllegalStateException exc) {
                        exc.printStackTrace();
                        Log.d("ONDUTY", "force go onduty");

                        // The dialog could not be shown, so the driver is switched to On Duty directly
                        ConnectionLog.d("MNS", "Date : "+ DateFormatter.getCurrentDateTimeString()+ ", method name: getOnGetAddressForOnDutyAction Driver state : onduty, Note : forced to go onduty");
                        DriverActivityHelper.goOnDuty(location, activity);
                    }
                }
            }
        };
    }

    /**
     * Lets the screen turn off again once driving ends, then applies the shared On Duty
     * transition.
     */
    private static void goOnDuty(String location, AppCompatActivity activity) {
        activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        DrivingDialogHelper.goOnDuty(activity, location);
    }

    public static void setDevice(BluetoothDevice device, Context context){
        EldService.setDeviceAddress(context, device.getAddress());
    }

    /**
     * Lists the given devices with their labels; choosing one stores its address through
     * setDevice, and dismissing without a choice stores nothing.
     */
    public static void showSelectBleItem(Map<BluetoothDevice, String> deviceList, Context context){
        //Need to show the select ble item dialog then save the device address
        DialogHelper.showSelect(
                context,
                context.getString(R.string.eld_dailog_select_device_title),
                deviceList,
                null,
                new DialogHelper.OnSelect<BluetoothDevice>() {
                    @Override
                    public void onSelect(BluetoothDevice item) {
                        DriverActivityHelper.setDevice(item, context);
                    }
                });
    }

    /**
     * Fills the ELD authentication value of today's log only when it is null or empty, so an
     * existing value is never overwritten.
     */
    public static void checkEldAuthValueInCurrentDailyLog(Context context) {
        DailyLog dailyLog= null;
        try {
            // A database error is only printed and leaves dailyLog null, which makes the method do
            // nothing.
            dailyLog = RulesHolder.getInstance().getDailyLogForToday();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        if (dailyLog != null && TextUtils.isEmpty(dailyLog.getEldAuthValue()))
        {
            dailyLog.setEldAuthValue(EldService.getDeviceAddress(context));
            try {
                DatabaseProvider.getInstance().getDailyLogDao().update(dailyLog);
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
    }
}

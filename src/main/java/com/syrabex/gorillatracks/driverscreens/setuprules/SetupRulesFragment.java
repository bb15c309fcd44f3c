/*
 * Builds the driver setup screen, where the driver picks vehicle type, cycle rule, exceptions,
 * distance unit and map mode, signs, and pairs ELD hardware over Bluetooth. onCreateView loads the
 * last saved choices from PreferencesHelper, checks them against the lists of allowed options, and
 * fills the labels from parallel label/value string arrays. The click listeners open selection
 * dialogs that change the shared fields mVehicleType, mCycleType, mExceptionTypes and
 * mDistanceUnit; nothing is stored until mOnSave calls saveSettings. The scan button runs
 * connectToHardwareWithType, then enableBluetoothService, scanEldDevices and
 * postProcessingScannedItem, and ends in connectToNewDevice, with an odometer prompt first for
 * OBD2. Two AsyncTasks send network calls for extra settings and a firmware check, and their
 * callbacks write back into preferences and the exception set.
 */
package com.syrabex.gorillatracks.driverscreens.setuprules;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.app.gorillasafety.R;
import com.syrabex.gorillatrack.model.database.CycleRule;
import com.syrabex.gorillatrack.model.database.MapMode;
import com.syrabex.gorillatrack.model.database.Vehicle;
import com.syrabex.gorillatrack.model.network.AdditionalSettings;
import com.syrabex.gorillatrack.model.network.SimmaFirmwareUpdateDetails;
import com.syrabex.gorillatracks.BaseAuthContentFragment;
import com.syrabex.gorillatracks.BaseLeftMenuActivity;
import com.syrabex.gorillatracks.DriverActivity;
import com.syrabex.gorillatracks.commonscreens.policies.PoliciesFragment;
import com.syrabex.gorillatracks.driverscreens.setuprules.dialogs.DialogSignature;
import com.syrabex.gorillatracks.eventbus.MessageEvent;
import com.syrabex.gorillatracks.helpers.SetupRulesHelper;
import com.syrabex.gorillatracks.services.eld.EldService;
import com.syrabex.gorillatracks.services.enums.VehicleState;
import com.syrabex.gorillatracks.services.network.ApiCallback;
import com.syrabex.gorillatracks.services.network.ApiError;
import com.syrabex.gorillatracks.services.network.NetworkProvider;
import com.syrabex.gorillatracks.services.rules.DistanceUnit;
import com.syrabex.gorillatracks.services.rules.ExceptionTypes;
import com.syrabex.gorillatracks.services.rules.InterfaceProtocol;
import com.syrabex.gorillatracks.services.rules.PreferencesHelper;
import com.syrabex.gorillatracks.services.rules.RulesHolder;
import com.syrabex.gorillatracks.services.rules.SubscriptionStatus;
import com.syrabex.gorillatracks.services.rules.VehicleType;
import com.syrabex.gorillatracks.utils.BluetoothHelper;
import com.syrabex.gorillatracks.utils.CredentialsHelper;
import com.syrabex.gorillatracks.utils.DialogHelper;
import com.syrabex.gorillatracks.utils.GorillaUtil;
import com.syrabex.gorillatracks.utils.RoleActivityHelper;
import com.syrabex.gorillatracks.utils.SyncDataUtils;
import com.syrabex.hodinv.eldlib.application.EldApplication;
import com.syrabex.hodinv.eldlib.channel.ConnectionLog;
import com.syrabex.hodinv.eldlib.channel.EldChannelType;
import com.syrabex.hodinv.eldlib.channel.bluetooth.BHelper;
import com.syrabex.hodinv.eldlib.channel.bluetooth.BHelper.BTDevice;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.apache.commons.lang3.ArrayUtils;
import org.greenrobot.eventbus.EventBus;

/**
 * Subclasses can supply another layout through getView. Because of that, several views are
 * null-checked before use.
 */
public class SetupRulesFragment extends BaseAuthContentFragment {

    final String GENERAL_CHANNEL_ID = "GorillaFleetIntelligence.General";

    /**
     * Request code that requestBluetooth passes to startActivityForResult. onActivityResult
     * matches it and resumes scanning only when it returns RESULT_OK.
     */
    public static final int REQUEST_ENABLE_BT = 12;

    /**
     * Inclusive upper bound used by isValidOdometerValue: 9999999 is accepted and 10000000 is
     * rejected.
     */
    private static final int ODOMETER_MAX = 9999999;

    private TextView mVehicleTypeText;
    private TextView mProtocolTypeText;
    private TextView mDeviceTypeText;
    private TextView mCycleTypeText;
    private TextView mExceptionText;
    private TextView mDistanceUnitText;
    private String mSignature;
    private ImageView mSignatureImg;
    /**
     * mExceptionsValues and mExceptionsLabels are parallel arrays: entry i of one matches entry i
     * of the other. mOnChoiceException reads mExceptionsValues by the dialog's item index, so
     * mOnExceptions rebuilds both arrays together before each dialog.
     */
    private String[] mExceptionsValues;
    private String[] mVehicleTypeLabels;
    private String[] mVehicleTypeValues;
    private String[] mExceptionsLabels;
    protected boolean mOnWait = false;
    /**
     * These hold resource ids of string arrays, not the strings. They are chosen by vehicle type
     * in onCreateView and mOnNewVehicleRule, and read by mOnCycleRule and mOnNewCycleRule.
     */
    private int mCycleRulesLabel;
    private int mCycleRulesValues;
    private DistanceUnit mDistanceUnit;
    /**
     * String.matches must match the whole text, so only unsigned runs of digits pass. For example
     * "12.5", "-3" and "1 000" are all rejected.
     */
    private static final String mRegexNumbersOnly = "\\d+";

    private LinearLayout mExceptionsLayout;
    private LinearLayout mDistanceUnitLayout;
    private RadioButton mDarkMapOff;
    private RadioButton mDarkMapOn;
    private RadioButton mDarkMapAuto;
    private LinearLayout mVehicleTypeLayout;

    /**
     * The current selections shown on screen. They are persisted only through saveSettings. Both
     * must be set before setAllInfosAgainstRuleset runs, because it dereferences them.
     */
    private CycleRule mCycleType;
    private VehicleType mVehicleType;
    private TextView mEldText;

    /**
     * BLE service UUIDs. connectToHardwareWithType copies the one for the stored protocol into
     * mSelectedUUID, which scanEldDevices passes to BHelper.scanLeDevice.
     */
    private static final UUID SIMMA_SERVICE_UUID = UUID.fromString("4439C0C0-BD26-11E4-AAA3-0002A5D5C51B");
    private static final UUID GEOMETRIS_UUID = UUID.fromString("00001816-0000-1000-8000-00805f9b34fb");
    private static final UUID LMU_SERVICE_UUID = UUID.fromString("f3b3dc00-0451-1126-4029-bab249ea4311");

    public static final UUID ATLAS_SERVICE_UUID = UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e");

    private static final int WAIT_TIME = 7000;
    /**
     * Set by connectToHardwareWithType before each scan. It stays null for IOSIX, and that null is
     * passed on to the LE scan as it is.
     */
    private UUID mSelectedUUID = null;

    private Handler mHandler = null;

    /**
     * A second PreferencesHelper alongside mPreferencesHelper. It is assigned partway through
     * onCreateView, so the Bluetooth paths create it themselves when it is still null.
     */
    PreferencesHelper helper;

    /**
     * The working exception selection. Dialogs, cycle rule changes and the additional-settings
     * network callback all modify it in place, and saveSettings writes it out.
     */
    private EnumSet<ExceptionTypes> mExceptionTypes;
    private PreferencesHelper mPreferencesHelper;
    @Override
    public boolean canExitImmediate() {
        return true;
    }

    @Override
    public int getTitle() {
        return R.string.fragment_setup_rules_title;
    }

    // Estimates the distance from the received signal strength and the reference power
    static double getDistance(int rssi, int txPower) {
        // The exponent is the dB gap divided by 20. For example, txPower -59 and rssi -79 give
        // (-59 - -79) / 20 = 1, so the result is 10^1 = 10. Equal values give 10^0 = 1.
        return Math.pow(10.0, ((double) txPower - rssi) / 20.0);
    }

    private TextView mEldTextView;
    @Override
    public void onStart() {
        // While this screen is visible the side menu is disabled. The signature receiver
        // registered here is unregistered in onStop, so registration and removal stay paired
        // across start/stop cycles.
        super.onStart();
        setMenuEnabled(false);
        if (getActivity() != null) {
            DialogSignature.registerLIstener(getActivity(), mOnSignature);
            // For PT30 hardware this branch only makes sure mPreferencesHelper exists and logs
            // when no current vehicle id is set.
            if(InterfaceProtocol.fromId(Vehicle.getHardwareDeviceKey(getActivity())) == InterfaceProtocol.PT30) {
                if(mPreferencesHelper == null) {
                    mPreferencesHelper = new PreferencesHelper(getActivity());
                }
                if(RulesHolder.getInstance().getCurrentVehicleId() <= 0) {
                    Log.d("ATLAS","getCurrentVehicleId() <= 0L");
                }
            }
        }

    }

    @Override
    public void onStop() {
        super.onStop();
        // Re-enables the menu that onStart and onAttach disabled. It also removes the receiver
        // registered in onStart, under the same getActivity() guard.
        setMenuEnabled(true);
        if (getActivity() != null) {
            getActivity().unregisterReceiver(mOnSignature);
        }
    }



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Created first because the distance unit, the available-option lists and the label code
        // below all read from it.
        mPreferencesHelper =  new PreferencesHelper(getActivity());
        View view = getView(inflater, container);
        mVehicleTypeText = (TextView) view.findViewById(R.id.txt_vehicle_type);
        mProtocolTypeText = (TextView) view.findViewById(R.id.txt_interface_type);
        mDeviceTypeText = (TextView) view.findViewById(R.id.device_type);
        mCycleTypeText = (TextView) view.findViewById(R.id.txt_cycle_rule);
        mExceptionText = (TextView) view.findViewById(R.id.txt_exceptions);
        mSignatureImg = (ImageView) view.findViewById(R.id.img_signature);

        mDistanceUnitText = (TextView) view.findViewById(R.id.txt_distanceUnit);
        mDarkMapOff = (RadioButton) view.findViewById(R.id.night_mode_off);
        mDarkMapOn = (RadioButton) view.findViewById(R.id.night_mode_on);
        mDarkMapAuto = (RadioButton) view.findViewById(R.id.night_mode_auto);
        ImageView eldCheckImg = (ImageView) view.findViewById(R.id.iv_eld);

        mEldTextView = (TextView) view.findViewById(R.id.tv_eld);
        TextView eldAnnotationTV = (TextView) view.findViewById(R.id.tv_eld_annotation);
        LinearLayout eldInformationLayout = (LinearLayout) view.findViewById(R.id.layout_eld_info);

        LinearLayout driverStateConfLayout = (LinearLayout) view.findViewById(R.id.layout_driver_state_configuration);

        mDistanceUnitLayout = (LinearLayout) view.findViewById(R.id.btn_distanceUnit);
        mExceptionsLayout = (LinearLayout) view.findViewById(R.id.btn_exceptions);
        mVehicleTypeLayout = (LinearLayout) view.findViewById(R.id.btn_vehicle_type);

        // Only mOnDistanceUnitClick changes this afterwards, and it is persisted on save.
        mDistanceUnit = mPreferencesHelper.getDistanceUnit();

        if (mSignatureImg != null) {
            mSignature = new PreferencesHelper(getActivity()).getCurrentSignature();
            if (mSignature != null) {
                // For local files, invalidating the Picasso cache entry first means a new
                // signature saved to the same path is shown instead of the cached image.
                if(mSignature.startsWith("file://")){
                    Picasso.get().invalidate(mSignature);
                    Picasso.get().load(mSignature).into(mSignatureImg);
                }else{
                    Log.d("SIGN", "https://client.fleetlog.example" + mSignature);
                    SyncDataUtils.loadWithPicasso(getActivity(), mSignatureImg, "https://client.fleetlog.example" + mSignature);
                }

            }
            view.findViewById(R.id.img_signature).setOnClickListener(onStartDraw);
        }

        // Starts the additional-settings request. Its callback can later rewrite mExceptionTypes
        // and the exception label after this method has returned.
        new CheckAdditionalSettings().execute(getActivity());

        // helper must be assigned before the three setLast…ForUser calls, because each of them
        // reads from helper.
        helper = new PreferencesHelper(getActivity());
        setLastCycleRuleForUser();

        setLastVehicleTypeForUser();
        // With exactly one allowed vehicle type, the label shows that entry of the allowed list as
        // it is.
        if(isSingleVehicleTypeAvailable()) {
            mVehicleTypeText.setText(mPreferencesHelper.getAvailableVehicleTypes().get(0));
        }

        setLastExceptionsForUser();
        // When the oilfield waiver is off, the oilfield exception is removed from the loaded set
        // even if it was saved earlier.
        if (!helper.isOWEnabled())
            mExceptionTypes.remove(ExceptionTypes.OilFieldException);

        // isEldRequired is true when the vehicle is not exempt from ELD. It drives the connected
        // icon and hides the annotation in that case.
        boolean isEldRequired = !helper.isExemptFromEld();
        setEldText(isEldRequired, helper.getIsAOBRD(), helper.getUseEld());

        // The ELD icon and annotation appear only when ELD or AOBRD is in use. The annotation is
        // shown only when the vehicle is exempt.
        if (helper.getUseEld() || helper.getIsAOBRD()) {
            eldCheckImg.setImageDrawable(ContextCompat.getDrawable(getContext(),
                isEldRequired ? R.drawable.eld_connected : R.drawable.eld_disconnected));
            eldAnnotationTV.setVisibility(isEldRequired ? View.GONE : View.VISIBLE);
            eldAnnotationTV.setText(mPreferencesHelper.getEldAnnotation());
            eldCheckImg.setVisibility(View.VISIBLE);
        } else {
            eldCheckImg.setVisibility(View.GONE);
            eldAnnotationTV.setVisibility(View.GONE);
        }

        setupDriverStateConfLayout(view, driverStateConfLayout);

        // Passing true keeps the loaded exceptions and displays them. A later cycle change passes
        // false, which clears them.
        setAllInfosAgainstRuleset(mCycleType,true);

        // A key of zero or below, or one that maps to NONE, leaves the protocol label untouched.
        int deviceType = Vehicle.getHardwareDeviceKey(getActivity());
        if (deviceType > 0) {
            InterfaceProtocol protocol = InterfaceProtocol.fromId(deviceType);
            if (protocol != InterfaceProtocol.NONE) {
                mProtocolTypeText.setText(protocol.name());
                ConnectionLog.i("CONNECTION",protocol.name());
            }
        }

        view.findViewById(R.id.scanDevice).setVisibility(helper.getUseEld() ||
            helper.getIsAOBRD() ? View.VISIBLE : View.GONE);

            // Passenger vehicles use their own cycle label/value arrays. The same choice is
            // repeated in mOnNewVehicleRule whenever the vehicle type changes.
            mCycleRulesLabel = mVehicleType == VehicleType.Passenger ? R.array.cycle_rules_passenger_label :
            R.array.cycle_rules_label;
        mCycleRulesValues = mVehicleType == VehicleType.Passenger ? R.array.cycle_rules_passenger_values :
            R.array.cycle_rules_values;
        String[] cycleTypeLabels = getResources().getStringArray(mCycleRulesLabel);
        String[] cycleRulesValues = getResources().getStringArray(mCycleRulesValues);
        // searchIn finds the rule's name in the values array, and the label at the same index is
        // shown. This relies on the label and value arrays having the same order.
        int index = SetupRulesHelper.searchIn(mCycleType.name(), cycleRulesValues);
        mCycleTypeText.setText(cycleTypeLabels[index]);

        mExceptionText.setText(SetupRulesHelper.setExceptionText(mExceptionTypes, getActivity()));
        mDistanceUnitText.setText(getDistanceUnitLabel());

        mEldText = (TextView) view.findViewById(R.id.txt_eld);

        if (mEldText != null){
            final PreferencesHelper preferencesHelper = new PreferencesHelper(getActivity());
            if (preferencesHelper.getUseEld() || preferencesHelper.getIsAOBRD()) {
                String deviceName = EldService.getDeviceAddress(getActivity());
                // The stored address is turned into a device. Its name is used when it is
                // non-empty, otherwise the raw address is shown. The permission check comes first
                // because reading a device name needs Bluetooth connect permission on newer
                // Android versions.
                if (deviceName != null && BluetoothHelper.isBluetoothPermissionGranted(requireContext())) {
                    BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                    BluetoothDevice device = bluetoothAdapter.getRemoteDevice(deviceName);
                        String name = (device != null ? device.getName() : null);
                        if (name != null && !(name).equals("")) {
                            mEldText.setText(name);

                        } else {
                            mEldText.setText(deviceName);
                        }
                }
            } else {
                // When neither ELD nor AOBRD is used, the ELD device row is hidden completely.
                view.findViewById(R.id.btn_eld).setVisibility(View.GONE);
            }
        }

        view.findViewById(R.id.btn_vehicle_type).setOnClickListener(mOnVehicleRule);

        view.findViewById(R.id.btn_cycle_rule).setOnClickListener(mOnCycleRule);
        view.findViewById(R.id.btn_finish).setOnClickListener(mOnSave);

        view.findViewById(R.id.scanDevice).setOnClickListener(onScanStart);
        mDistanceUnitLayout.setOnClickListener(mOnDistanceUnitClick);
        mExceptionsLayout.setOnClickListener(mOnExceptions);

        // Run after all state is loaded, so visibility reflects the final vehicle type and cycle
        // rule.
        setExceptionsVisibility(mCycleType);
        updateUnidentifiedLogView();

        setDeviceTypeText();

        // Runs last among the visibility changes, so in non-vehicle state it hides the scan and
        // ELD views even if the ELD checks above showed them.
        setNonVehicleMode(view);

        new SimmaFirwareUpdgradeCheck().execute();

        setMapMode();

        return view;
    }

    /**
     * Falls back to the configured default when the saved type is no longer allowed. For example,
     * a saved Passenger with allowed list ["Property"] becomes the default type. valueOf throws if
     * the default name matches no enum constant.
     */
    private void setLastVehicleTypeForUser() {
        mVehicleType = helper.getLastVehicleType();
        if (!mPreferencesHelper.getAvailableVehicleTypes().contains(mVehicleType.name())) {
            mVehicleType = VehicleType.valueOf(mPreferencesHelper.getDefaultVehicleType());
        }
    }

    /**
     * Keeps only the saved exceptions that are still in the allowed list. EnumSet keeps enum
     * declaration order. A null or empty saved set is left as it is.
     */
    private void setLastExceptionsForUser() {
        mExceptionTypes = helper.getLastExceptions();

        if(mExceptionTypes != null && !mExceptionTypes.isEmpty()) {
            List<String> availableExceptions = mPreferencesHelper.getAvailableExceptions();
            EnumSet<ExceptionTypes> exceptionTypeEnumSet = EnumSet.noneOf(ExceptionTypes.class);
            for (ExceptionTypes exceptionType : mExceptionTypes) {
                if (availableExceptions.contains(exceptionType.name())) {
                    exceptionTypeEnumSet.add(exceptionType);
                }
            }
            mExceptionTypes = exceptionTypeEnumSet;
        }
    }

    /**
     * A null list counts as "not single", so the vehicle type dialog still opens.
     */
    private boolean isSingleVehicleTypeAvailable() {
        List<String> vehicleTypes = mPreferencesHelper.getAvailableVehicleTypes();
        return vehicleTypes != null && vehicleTypes.size() == 1;
    }

    private boolean isSingleCycleRuleAvailable() {
        List<String> cycleRules = mPreferencesHelper.getAvailableCycleRules();
        return cycleRules != null && cycleRules.size() == 1;
    }

    private boolean isExceptionsAvailable() {
        List<String> exceptions = mPreferencesHelper.getAvailableExceptions();
        return exceptions != null && !exceptions.isEmpty();
    }

    /**
     * The checks run in a fixed order of precedence. If no exceptions are allowed, or the vehicle
     * is Passenger, the row is hidden. A null rule shows the row. Mexican and Canadian rules hide
     * it, and every other rule shows it.
     */
    private void setExceptionsVisibility(CycleRule selectedCycleRule) {
        List<String> exceptions = mPreferencesHelper.getAvailableExceptions();
        if (exceptions == null || exceptions.isEmpty()) {
            mExceptionsLayout.setVisibility(View.GONE);
            return;
        }
        if(mVehicleType == VehicleType.Passenger) {
            mExceptionsLayout.setVisibility(View.GONE);
            return;
        }
        if (selectedCycleRule == null) {
            mExceptionsLayout.setVisibility(View.VISIBLE);
            return;
        }
        switch (selectedCycleRule) {
            case MEXICO:
            case CANADA_70_7_SOUTH:
            case CANADA_70_7_NORTH:
            case CANADA_120_14_SOUTH:
            case CANADA_120_14_NORTH:
                mExceptionsLayout.setVisibility(View.GONE);
                break;
            default:
                mExceptionsLayout.setVisibility(View.VISIBLE);
                break;
        }
    }

    /**
     * Replaces the saved rule with the default when it is no longer allowed. valueOf throws
     * IllegalArgumentException if the default name is not a CycleRule constant.
     */
    private void setLastCycleRuleForUser() {
        mCycleType = helper.getLastCycleType();
        if (!isLastSetCycleRuleStillAvailable(mCycleType)) {
            mCycleType = CycleRule.valueOf(mPreferencesHelper.getDefaultCycleRule());
        }
    }

    /**
     * A null or empty allowed list returns false, so in that case the default rule is always used.
     */
    private boolean isLastSetCycleRuleStillAvailable(CycleRule cycleRule) {
        List<String> availableCycleRules = new PreferencesHelper(getContext()).getAvailableCycleRules();
        return (availableCycleRules != null && !availableCycleRules.isEmpty()) ?
                availableCycleRules.contains(cycleRule.name()) :
                false;

    }

    /**
     * Any mode other than the three listed falls back to the "off" radio button, which is the same
     * as NORMAL.
     */
    private void setMapMode() {
        switch (helper.getMapMode()) {
            case AUTO:
                mDarkMapAuto.setChecked(true);
                break;
            case NORMAL:
                mDarkMapOff.setChecked(true);
                break;
            case NIGHT:
                mDarkMapOn.setChecked(true);
                break;
            default:
                mDarkMapOff.setChecked(true);
        }
    }

    /**
     * Protocols not listed here leave the text the layout already shows.
     */
    private void setDeviceTypeText() {
        InterfaceProtocol protocol = InterfaceProtocol.fromId(Vehicle.getHardwareDeviceKey(getActivity()));
        switch (protocol) {
            case Simma:
                mDeviceTypeText.setText(getString(R.string.hardware_type_prime8));
                break;
            case Geometris:
                mDeviceTypeText.setText(getString(R.string.hardware_type_prime8_connect));
                break;
            case IOSIX:
                mDeviceTypeText.setText(getString(R.string.hardware_type_prime8_compact));
                break;
            case PT30:
                mDeviceTypeText.setText(getString(R.string.hardware_type_pt_30));
                break;
        }
    }

    /**
     * Precedence is: exempt first, then AOBRD, then ELD, and otherwise empty text. For example, a
     * non-exempt vehicle with both AOBRD and ELD enabled shows the AOBRD text.
     */
    private void setEldText (final boolean isEldRequired, final boolean isAOBRDEnable, final boolean isEldEnable) {
        if (!isEldRequired) {
            mEldTextView.setText(R.string.settings_not_required_use_eld);
        } else if (isAOBRDEnable){
            mEldTextView.setText(R.string.setting_required_aobrd);
        } else if (isEldEnable)
            mEldTextView.setText(R.string.settings_required_use_eld);
          else
            mEldTextView.setText("");
    }

    /**
     * Only activities derived from BaseLeftMenuActivity have the unidentified-log menu to refresh.
     * Other hosts are skipped.
     */
    private void updateUnidentifiedLogView() {
        if (getActivity() instanceof BaseLeftMenuActivity) {
            ((BaseLeftMenuActivity) getActivity()).setupUnidentifiedLogMenu();
        }
    }

    /**
     * Each of the three flags picks a checked or unchecked icon. The non-DOT row is hidden when
     * the admin flag is off. The whole block is skipped when the inflated layout has no
     * configuration section.
     */
    private void setupDriverStateConfLayout(View view, LinearLayout driverStateConfLayout) {
        if (driverStateConfLayout != null) {

            if(helper.isPersonalConveyenceEnabled())
                view.findViewById(R.id.img_pc).setBackground(getResources().getDrawable(R.drawable.check));
            else
                view.findViewById(R.id.img_pc).setBackground(getResources().getDrawable(R.drawable.unchecked_circle));

            if(helper.isYardMovesEnabled())
                view.findViewById(R.id.img_ym).setBackground(getResources().getDrawable(R.drawable.check));
            else
                view.findViewById(R.id.img_ym).setBackground(getResources().getDrawable(R.drawable.unchecked_circle));

            if(helper.isNonDotTripEnabled())
                view.findViewById(R.id.img_dot).setBackground(getResources().getDrawable(R.drawable.check));
            else
                view.findViewById(R.id.img_dot).setBackground(getResources().getDrawable(R.drawable.unchecked_circle));

            if(!helper.isNonDotTripAdminEnabled())
                view.findViewById(R.id.non_dot_trip_lyt).setVisibility(View.GONE);
        }
    }

    /**
     * The container is only used for layout parameters; the view is not attached here. Subclasses
     * override this to inflate a different layout.
     */
    protected View getView(LayoutInflater inflater, ViewGroup container) {
        return LayoutInflater.from(getActivity()).inflate(R.layout.fragment_setup_rules, container, false);
    }

    protected void saveSettings(){
        // Passenger vehicles always save an empty exception set. The field is replaced too, so the
        // on-screen selection matches what was saved.
        mExceptionTypes = mVehicleType == VehicleType.Passenger ? EnumSet.noneOf(ExceptionTypes.class) :
            mExceptionTypes;
        SetupRulesHelper.saveSettings(mExceptionTypes, mCycleType, mVehicleType, mDistanceUnit,
            getCurrentMapMode(), getActivity());
    }

    /**
     * "On" takes priority over "off". If neither radio is checked, AUTO is returned.
     */
    private MapMode getCurrentMapMode(){
        if(mDarkMapOn.isChecked())
            return MapMode.NIGHT;
        if(mDarkMapOff.isChecked())
            return MapMode.NORMAL;
        return MapMode.AUTO;
    }

    /**
     * Posts two sticky events and saves every time. A present signature then leads to policies or
     * the dashboard; a missing one opens the signature dialog, and the settings are already saved
     * by then.
     */
    protected View.OnClickListener mOnSave = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (getActivity() == null) {
                return;
            }
            EventBus.getDefault().postSticky(new MessageEvent(5));
            EventBus.getDefault().postSticky(new MessageEvent(9));

            saveSettings();

            PreferencesHelper preferencesHelper = new PreferencesHelper(getActivity());
            if(preferencesHelper.getCurrentSignature()!=null){

                    // Subscriptions are stored as integers, so membership is tested against the
                    // enum's ordinal and not the enum value itself.
                    if(RulesHolder.getInstance().getSubscriptions().contains(SubscriptionStatus.POLICIES_AND_PROCEDURES.ordinal()))
                        startFragment(new PoliciesFragment());
                    else
                        openDashBoardScreen();


            } else {
                DialogSignature signatureFragment = new DialogSignature();
                signatureFragment.show(getFragmentManager(), DialogSignature.class.getName());
            }
        }
    };


    private void scanEldDevices() {
        // The saved address is cleared before scanning, so an empty or failed scan leaves no
        // previous device selected.
        EldService.setDeviceAddress(getActivity(), null);
        ConnectionLog.d("CONNECTION","Scanning ELD Devices started");
        if(helper == null) {
            helper = new PreferencesHelper(getActivity());
        }
        BluetoothAdapter adapter = BluetoothHelper.getBluetoothAdapter(getActivity());
        if (adapter != null) {
            // When the adapter exists but is turned off, nothing happens here.
            // enableBluetoothService and onActivityResult switch it on before calling this method.
            if (adapter.isEnabled()) {
                ConnectionLog.d("CONNECTION","Manual BT scan initiated");
                showProgress(R.string.eld_progress_scanning);
                if(helper.getBTChanneltype().equals(EldChannelType.BLE.name())) {

                    // An open GATT link is disconnected and closed, and the ELD service stopped,
                    // before the LE scan. This way the previous connection does not keep holding
                    // the device.
                    if(EldApplication.getBluetoothGatt()!= null) {

                        EldApplication.getBluetoothGatt().disconnect();
                        EldApplication.getBluetoothGatt().close();
                        EldService.setEldEnabled(getActivity(), false);
                        EldApplication.closeBluetoothGatt();
                    }

                    // Both scan types deliver their results to postProcessingScannedItem, so
                    // device selection behaves the same for BLE and classic Bluetooth.
                    BHelper.scanLeDevice(mSelectedUUID, new BHelper.LeScanResult() {
                        @Override
                        public void onFoundLeDevice(Map<String, BTDevice> foundDevices, Set<BluetoothDevice> pairedDevices) {
                            postProcessingScannedItem( foundDevices, pairedDevices);
                        }
                    });

                } else if(helper.getBTChanneltype().equals(EldChannelType.Bluetooth.name())) {
                    // Search for devices
                    BHelper.scanForEldDevices(getActivity(), new BHelper.ScanResult() {
                        @Override
                        public void onScanned(Map<String, BTDevice> foundDevices, Set<BluetoothDevice> pairedDevices) {
                            postProcessingScannedItem( foundDevices, pairedDevices);
                        }
                    });
                }
            }
        } else {
            DialogHelper.showAlert(getActivity(),
                    getString(R.string.eld_error), getString(R.string.eld_no_adapter));
        }
    }

    private void postProcessingScannedItem(Map<String, BTDevice> foundDevices, Set<BluetoothDevice> pairedDevices) {
        final FragmentActivity activity = getActivity();
        if (activity != null) {
            hideProgress();
            // show all devices in the dialog
            if (foundDevices != null && foundDevices.size() > 0) {
                // After sorting, the first entry is the lowest BTDevice by its natural order. With
                // one result, that entry is used without asking the user.
                LinkedHashMap<String, BTDevice> ldMap = sortHashMapByValues(foundDevices);
                // if only one device connect directly
                if (ldMap.size() == 1) {
                    // OBD2 needs a manual odometer reading before connecting. For that protocol,
                    // connection waits for showOdometerInputDialog.
                    if(mPreferencesHelper.getActiveProtocol().equals(InterfaceProtocol.OBD2)) {
                        showOdometerInputDialog(ldMap.get(ldMap.keySet().iterator().next()).getDevice());
                    } else {
                        setDevice(ldMap.get(ldMap.keySet().iterator().next()).getDevice());
                        Toast.makeText(getActivity(), R.string.eld_found_message, Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Map<BluetoothDevice, String> deviceHashMap =  new LinkedHashMap<>();
                    for (Map.Entry<String, BTDevice> entry : ldMap.entrySet()) {
                        BluetoothDevice device = entry.getValue().getDevice();
                        // Each label has the form "name-address Range: Xm", or just "address
                        // Range: Xm" when the device has no name. For example, name "ELD" and
                        // address 00:11 give "ELD-00:11 Range: 5m". LinkedHashMap keeps the sorted
                        // order in the dialog.
                        deviceHashMap.put(device,
                                (device.getName() == null ? "" : device.getName() + "-")
                                        + device.getAddress() + " Range: "
                                        + GorillaUtil.getRange(entry.getValue().getRssi()) + "m");
                    }
                    // show dialog for device selection
                    DialogHelper.showSelect(activity,
                            activity.getString(R.string.eld_dailog_select_device_title),
                            deviceHashMap, null, new DialogHelper.OnSelect<BluetoothDevice>() {

                                @Override
                                public void onSelect(final BluetoothDevice value) {
                                    if(mPreferencesHelper.getActiveProtocol().equals(InterfaceProtocol.OBD2)) {
                                        showOdometerInputDialog(value);
                                    } else {
                                        setDevice(value);
                                    }
                                }
                            });
                }
            } else {
                // show error if there no devices
                ConnectionLog.d("CONNECTION","No eld devices found");
                DialogHelper.showAlert(activity,
                        activity.getString(R.string.eld_dialog_no_devices_title),
                        activity.getString(R.string.eld_dialog_no_devices_message));
            }
        }
    }

    /**
     * Sorts the values by BTDevice's own ordering. For each value it takes the first remaining key
     * whose value equals it, then removes that key so equal values still map to different keys.
     * For example, {A:d2, B:d1} with d1 before d2 becomes {B:d1, A:d2}. The nested loop costs
     * O(n²).
     */
    private LinkedHashMap<String, BTDevice> sortHashMapByValues(Map<String, BTDevice> passedMap) {
        List<String> mapKeys = new ArrayList(passedMap.keySet());
        List<BTDevice> mapValues = new ArrayList(passedMap.values());
        Collections.sort(mapValues);
        Collections.sort(mapKeys);

        LinkedHashMap<String, BTDevice> sortedMap =
                new LinkedHashMap<String, BTDevice>();

        Iterator<BTDevice> valueIt = mapValues.iterator();
        while (valueIt.hasNext()) {
            BTDevice val = valueIt.next();
            Iterator<String> keyIt = mapKeys.iterator();

            while (keyIt.hasNext()) {
                String key = keyIt.next();

                if (passedMap.get(key).equals(val)) {
                    keyIt.remove();
                    sortedMap.put(key, val);
                    break;
                }
            }
        }
        return sortedMap;
    }

    private void requestBluetooth() {
        // Without any adapter the user gets an alert. Otherwise the system enable dialog opens,
        // and its result returns through onActivityResult under REQUEST_ENABLE_BT.
        if (BluetoothAdapter.getDefaultAdapter() == null) {
            DialogHelper.showAlert(getActivity(), getString(R.string.eld_error), getString(R.string.eld_no_adapter));
        } else {
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableBtIntent,REQUEST_ENABLE_BT);
        }
    }

    /**
     * Connecting is skipped when the fragment is detached, because connectToNewDevice needs an
     * activity for preferences and the service.
     */
    private void setDevice(BluetoothDevice device) {
        Activity activity = getActivity();
        if (activity != null) {
            connectToNewDevice(device);
        }
    }

    private void connectToNewDevice(BluetoothDevice device) {
        ConnectionLog.d("CONNECTION","Device found :" + device.getName() +" "+device.getAddress());
        // save device address
        EldService.setDeviceAddress(getActivity(), device.getAddress());
        EldService.setBTDevice(device);
        // show device name
        String name = device.getName();
        if (name != null && !name.equals("")) {
            // Only Geometris devices show their name here; other protocols show the address even
            // when a name exists.
            if(InterfaceProtocol.fromId(Vehicle.getHardwareDeviceKey(getActivity())) == InterfaceProtocol.Geometris) {
                mEldText.setText(device.getName());
            } else {
                mEldText.setText(device.getAddress());
            }
        } else {
            mEldText.setText(device.getAddress());
        }
        if(helper == null) {
            helper = new PreferencesHelper(getActivity());
        }
        // Classic Bluetooth requests bonding when the device is unbonded, and starts the service
        // only if it is not already running. BLE always stops and restarts the service so it
        // connects using the newly saved address.
        if(helper.getBTChanneltype().equals(EldChannelType.Bluetooth.name())) {
            if((Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) && (device.getBondState() == BluetoothDevice.BOND_NONE)) {
                ConnectionLog.d("CONNECTION","Device is in Bond None state");
                device.createBond();
            }
            if (!EldService.sIsEldEnabled) {
                EldService.setEldEnabled(getActivity(), true);
            }
        } else {
            EldService.setEldEnabled(getActivity(), false);
            EldService.setEldEnabled(getActivity(), true);
        }
    }

    View.OnClickListener onScanStart = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Older Android versions get a toast instead of any scan flow.
            if(RulesHolder.isBluetoothCompatibleAndroidDevice()){
                connectToHardwareWithType();
            } else {
                showDeviceNotCompatibleAlert();
            }
        }
    };

    private void showDeviceNotCompatibleAlert() {
        if(getContext() != null){
            Toast.makeText(getContext(), R.string.alert_unsupported_android_os_version,
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The signed image does not come back through this dialog. It arrives through the mOnSignature
     * broadcast registered in onStart.
     */
    private View.OnClickListener onStartDraw = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            DialogSignature signatureFragment = new DialogSignature();
                signatureFragment.show(getFragmentManager(), SetupRulesFragment.class.getName());
        }
    };

    /**
     * Maps the stored hardware key to a scan UUID, an active protocol and a channel type. Simma
     * waits for the protocol dialog. CalAmpVanguard only sets the UUID and does not scan.
     * Protocols not listed do nothing.
     */
    protected void connectToHardwareWithType() {
        InterfaceProtocol protocol = InterfaceProtocol.fromId(Vehicle.getHardwareDeviceKey(getActivity()));
        if(helper == null) {
            helper = new PreferencesHelper(getActivity());
        }
        switch (protocol) {
            case Simma:
                mSelectedUUID = SIMMA_SERVICE_UUID;
                selectSimmaProtocol();
                break;
            case Geometris:
                mSelectedUUID = GEOMETRIS_UUID;
                helper.setActiveProtocol(InterfaceProtocol.Geometris);
                helper.setBTChannelType(EldChannelType.BLE);
                enableBluetoothService();
                break;

            case IOSIX:
                mSelectedUUID = null;
                helper.setActiveProtocol(InterfaceProtocol.IOSIX);
                helper.setBTChannelType(EldChannelType.BLE);
                enableBluetoothService();
                break;
            case CalAmpVanguard:
                mSelectedUUID = LMU_SERVICE_UUID;
                break;
            case PT30:
                // PT30 resets both odometer flags in RulesHolder before a new pairing begins.
                RulesHolder.getInstance().setOBD2OdometerSuggestionShown(false);
            RulesHolder.getInstance().setOBD2OffsetUpdated(false);

                mSelectedUUID = ATLAS_SERVICE_UUID;
                helper.setActiveProtocol(InterfaceProtocol.PT30);
                helper.setBTChannelType(EldChannelType.BLE);
                enableBluetoothService();
                break;
        }
    }

    /**
     * Maps protocol ids to the first two entries of interface_protocols_values, with J1939
     * preselected. The selection is handled by mOnProtocolSelect.
     */
    private void selectSimmaProtocol() {
        HashMap<Object, String> protocolsMap = new HashMap<>();
        String[] appProtocols = getResources().getStringArray(R.array.interface_protocols_values);
        protocolsMap.put(InterfaceProtocol.J1939.getValue(), appProtocols[0]);
        protocolsMap.put(InterfaceProtocol.OBD2.getValue(), appProtocols[1]);
        DialogHelper.showSelect(getActivity(), getString(R.string.protocol_title), protocolsMap,
            InterfaceProtocol.J1939.getValue(), mOnProtocolSelect);
    }

    /**
     * helper is non-null here because connectToHardwareWithType creates it before showing this
     * dialog. Both choices use classic Bluetooth. Any other value leaves the stored protocol
     * unchanged but still goes on to scan.
     */
    private DialogHelper.OnSelect<Integer> mOnProtocolSelect  = new DialogHelper.OnSelect<Integer>() {
        @Override
        public void onSelect(Integer value) {
            int j1939ProtocolValue = InterfaceProtocol.J1939.getValue();
            int obd2ProtocolValue = InterfaceProtocol.OBD2.getValue();
            if (value.equals(j1939ProtocolValue)) {
                    helper.setActiveProtocol(InterfaceProtocol.J1939);
                    helper.setBTChannelType(EldChannelType.Bluetooth);
            } else if (value.equals(obd2ProtocolValue)) {
                    helper.setActiveProtocol(InterfaceProtocol.OBD2);
                    helper.setBTChannelType(EldChannelType.Bluetooth);
            }
            if(mPreferencesHelper == null) {
                mPreferencesHelper =  new PreferencesHelper(getContext());
            }
            // Requests a Simma version check and clears the OTA-started flag, so the newly
            // selected device starts from a fresh firmware state.
            mPreferencesHelper.setSimmaVersionCheckNeeded(true);
            EldService.setSimmaOTAStarted(false);
            enableBluetoothService();
        }
    };


    /**
     * Stops any running ELD service and clears the stored address first. On Android 12 and newer,
     * missing scan/connect permission either sends the user to app settings (when a rationale is
     * due) or triggers the permission request; in both cases it returns without scanning. A
     * turned-off adapter triggers the enable request instead of a scan.
     */
    private void enableBluetoothService() {
        if (EldService.sIsEldEnabled) {
            EldService.setEldEnabled(getActivity(), false);
        }
        EldService.setDeviceAddress(getActivity(), null);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (!BluetoothHelper.isBluetoothPermissionGranted(requireActivity())) {
                if ((shouldShowRequestPermissionRationale(Manifest.permission.BLUETOOTH_SCAN)) ||
                    (shouldShowRequestPermissionRationale(Manifest.permission.BLUETOOTH_CONNECT))) {
                    openApplicationInfoScreen(getString(R.string.please_enable_bt_permission_title),
                        getString(R.string.please_enable_bt_permission_app_info));

                } else showBluetoothPermissionEnableDialog();
                return;
            }
        }
        if (!BluetoothHelper.isBluetoothEnabled(getActivity())) {
            requestBluetooth();
        } else {
            scanEldDevices();
        }
    }

    /**
     * Disables the menu as early as attachment, before onStart runs.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        setMenuEnabled(false);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case REQUEST_ENABLE_BT:
                // A cancelled or denied enable request leaves the scan not started. The user has
                // to tap scan again.
                if (resultCode == Activity.RESULT_OK) {
                    scanEldDevices();
                }
                break;
        }
    }

    private BroadcastReceiver mOnSignature = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (getActivity() == null) {
                return;
            }

            String currentSignature = new PreferencesHelper(getActivity()).getCurrentSignature();

            if (currentSignature != null) {

                Log.d("SIGN", "https://client.fleetlog.example" + currentSignature);

                if(currentSignature.startsWith("file://")){
                    Picasso.get().invalidate(currentSignature);
                    Picasso.get().load(currentSignature).into(mSignatureImg);
                }else{
                    SyncDataUtils.loadWithPicasso(getActivity(), mSignatureImg,
                            "https://client.fleetlog.example" + currentSignature);
                }
            }
        }
    };

    /**
     * Marks the login as passed before navigating, so the role's first screen treats the setup as
     * finished.
     */
    private void openDashBoardScreen(){
        CredentialsHelper helper = new CredentialsHelper(getActivity());
        helper.markLoginPass();
        RoleActivityHelper.goToFirstFragment(getActivity());
    }

    /**
     * Exceptions are cleared before the switch check, so a refused switch also leaves the
     * selection empty. Leaving a Canadian rule requires RulesHolder to confirm enough rest between
     * the saved rule and the new one. All other saved rules allow the switch immediately.
     */
    private DialogHelper.OnSelect<String> mOnNewCycleRule = new DialogHelper.OnSelect<String>() {
        @Override
        public void onSelect(String value) {
            boolean isCycleSwithPossible = true;
            mExceptionText.setText("");
            mExceptionTypes = EnumSet.noneOf(ExceptionTypes.class);
            switch (mPreferencesHelper.getLastCycleType()) {
                case CANADA_70_7_SOUTH:
                case CANADA_70_7_NORTH:
                case CANADA_120_14_SOUTH:
                case CANADA_120_14_NORTH:
                    isCycleSwithPossible = RulesHolder.getInstance().isRestSufficentToSwitchCycle(mPreferencesHelper.getLastCycleType(), CycleRule.valueOf(value));
                    break;
                default:
                    break;
            }
            if(isCycleSwithPossible) {
                mCycleType = CycleRule.valueOf(value);
                // Passing false makes the USA, Texas and default branches clear the exception set
                // for the new rule.
                setAllInfosAgainstRuleset(mCycleType, false);

                String[] cycleTypeLabels = getResources().getStringArray(mCycleRulesLabel);
                String[] cycleRulesValues = getResources().getStringArray(mCycleRulesValues);

                int index = SetupRulesHelper.searchIn(mCycleType.name(), cycleRulesValues);
                mCycleTypeText.setText(cycleTypeLabels[index]);
            } else {
                Toast.makeText(getActivity(), R.string.error_message_cycle_switch, Toast.LENGTH_SHORT).show();
            }

        }
    };

    /**
     * Updates the vehicle label and the exception row, and switches the cycle arrays used by the
     * next cycle dialog. mCycleType and its label stay as they are.
     */
    private DialogHelper.OnSelect<String> mOnNewVehicleRule = new DialogHelper.OnSelect<String>() {
        @Override
        public void onSelect(String value) {
            mVehicleType = VehicleType.valueOf(value);

            int index = SetupRulesHelper.searchIn(mVehicleType.name(), mVehicleTypeValues);
            mVehicleTypeText.setText(mVehicleTypeLabels[index]);
            setExceptionsVisibility(mCycleType);

            mCycleRulesLabel = mVehicleType == VehicleType.Passenger ? R.array.cycle_rules_passenger_label : R.array.cycle_rules_label;
            mCycleRulesValues = mVehicleType == VehicleType.Passenger ? R.array.cycle_rules_passenger_values : R.array.cycle_rules_values;
        }
    };

    private View.OnClickListener mOnVehicleRule = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // With only one allowed type the row stays unresponsive. The dialog lists every entry
            // of vehicle_types_values, and HashMap gives no fixed order.
            if (isSingleVehicleTypeAvailable()){
                return;
            }
            Map<String, String> vehicleTypes = new HashMap<>();
            String[] vehicleTypeValues = getResources().getStringArray(R.array.vehicle_types_values);
            for(String value : vehicleTypeValues){
                int index = SetupRulesHelper.searchIn(value, mVehicleTypeValues);
                vehicleTypes.put(value,mVehicleTypeLabels[index]);
            }

            DialogHelper.showSelect(getActivity(), getString(R.string.fragment_setup_rules_txt_vehicle_type),
                    vehicleTypes, mVehicleType.name(), mOnNewVehicleRule);
        }
    };

    /**
     * LinkedHashMap keeps the order of the allowed list. Allowed rules that are missing from the
     * current (passenger or standard) value array are skipped. For example, a rule absent from the
     * passenger array never appears for Passenger vehicles.
     */
    private View.OnClickListener mOnCycleRule = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (isSingleCycleRuleAvailable()){
                return;
            }
            Map<String, String> cycleTypes = new LinkedHashMap<>();
            String[] cycleTypeLabels = getResources().getStringArray(mCycleRulesLabel);
            String[] cycleRulesValues = getResources().getStringArray(mCycleRulesValues);
            List<String> availableCycleRules = new PreferencesHelper(getContext()).getAvailableCycleRules();
            for(String value : availableCycleRules) {
                if (!SetupRulesHelper.contains(value, cycleRulesValues))
                    continue;

                int index = SetupRulesHelper.searchIn(value, cycleRulesValues);
                cycleTypes.put(value,cycleTypeLabels[index]);
            }
            DialogHelper.showSelect(getActivity(), getString(R.string.fragment_setup_rules_txt_cycle_rule),
                    cycleTypes, mCycleType.name(), mOnNewCycleRule);
        }
    };

    /**
     * The index refers to the filtered mExceptionsValues built in mOnExceptions. The set and the
     * label change immediately, and closing the dialog does not undo them.
     */
    private DialogInterface.OnMultiChoiceClickListener mOnChoiceException = new DialogInterface.OnMultiChoiceClickListener() {
        @Override
        public void onClick(DialogInterface dialogInterface, int index, boolean isChecked) {
            ExceptionTypes selectedException = ExceptionTypes.valueOf(mExceptionsValues[index]);
            if (isChecked) {
                mExceptionTypes.add(selectedException);
            } else {
                mExceptionTypes.remove(selectedException);
            }
            CharSequence exceptionText = SetupRulesHelper.setExceptionText(mExceptionTypes, getActivity());
            mExceptionText.setText(exceptionText);
        }
    };

    /**
     * Refreshes the vehicle label, then sets the vehicle-type row and exception row for the rule.
     * When shouldShowExceptionText is true, the loaded exceptions are kept and shown; when false
     * (a rule change), they are cleared.
     */
    private void setAllInfosAgainstRuleset(CycleRule cycleRule, boolean shouldShowExceptionText) {
        mVehicleTypeLabels = getResources().getStringArray(R.array.vehicle_types_labels);
        mVehicleTypeValues = getResources().getStringArray(R.array.vehicle_types_values);

        int vehicleIndex = SetupRulesHelper.searchIn(mVehicleType.name(), mVehicleTypeValues);
        mVehicleTypeText.setText(mVehicleTypeLabels[vehicleIndex]);

        switch (cycleRule) {
            case USA_60_7:
            case USA_70_8:
                mVehicleTypeLayout.setVisibility(View.VISIBLE);
                setExceptionsVisibility(cycleRule);
                if (shouldShowExceptionText)
                    mExceptionText.setText(SetupRulesHelper.setExceptionText(mExceptionTypes, getActivity()));
                else
                    mExceptionTypes.clear();
                boolean[] exceptionUsaSelections = new boolean[getResources().getStringArray(R.array.exceptions_labels).length];
                int i = 0;
                for (String value : getResources().getStringArray(R.array.exceptions_values)) {
                    if (mExceptionTypes.contains(ExceptionTypes.valueOf(value))) {
                        exceptionUsaSelections[i] = true;
                    } else {
                        exceptionUsaSelections[i] = false;
                    }
                    i++;
                }
                break;
            // Texas clears the text as well as the set, and hides the vehicle-type row.
            case TEXAS_70_7:
                if (shouldShowExceptionText)
                    mExceptionText.setText(SetupRulesHelper.setExceptionText(mExceptionTypes, getActivity()));
                else {
                    mExceptionTypes.clear();
                    mExceptionText.setText("");
                }
                mVehicleTypeLayout.setVisibility(View.GONE);
                setExceptionsVisibility(cycleRule);
                boolean[] exceptionTexasSelections = new boolean[getResources().getStringArray(R.array.exceptions_intrastate_texas_labels).length];
                int j = 0;
                for (String value : getResources().getStringArray(R.array.exceptions_intrastate_texas_values)) {
                    if (mExceptionTypes.contains(ExceptionTypes.valueOf(value))) {
                        exceptionTexasSelections[j] = true;
                    } else {
                        exceptionTexasSelections[j] = false;
                    }
                    j++;
                }
                break;
            // Mexican and Canadian rules hide the vehicle-type row and leave mExceptionTypes
            // untouched.
            case MEXICO:
                mVehicleTypeLayout.setVisibility(View.GONE);
                setExceptionsVisibility(cycleRule);
                break;
            case CANADA_70_7_SOUTH:
            case CANADA_70_7_NORTH:
            case CANADA_120_14_SOUTH:
            case CANADA_120_14_NORTH:
                mVehicleTypeLayout.setVisibility(View.GONE);
                setExceptionsVisibility(cycleRule);
                break;
            default:
                mVehicleTypeLabels = getResources().getStringArray(R.array.vehicle_types_labels);
                mVehicleTypeValues = getResources().getStringArray(R.array.vehicle_types_values);
                // In the default branch, only LOCAL_RADIUS hides the vehicle-type row.
                if(cycleRule == CycleRule.LOCAL_RADIUS) {
                    mVehicleTypeLayout.setVisibility(View.GONE);
                } else {
                    mVehicleTypeLayout.setVisibility(View.VISIBLE);
                }
                setExceptionsVisibility(cycleRule);
                if (shouldShowExceptionText) {
                    mExceptionText.setText(SetupRulesHelper.setExceptionText(mExceptionTypes, getActivity()));
                } else {
                    mExceptionTypes.clear();
                }
                boolean[] exceptioninitialSelections = new boolean[getResources().getStringArray(R.array.exceptions_labels).length];
                int k = 0;
                String[] exceptionValues = getResources().getStringArray(R.array.exceptions_values);
                if (helper != null) {
                    if(!helper.isOWEnabled()) {
                        // ArrayUtils.remove returns a new, shorter array without the element at
                        // index 2. Every later position moves down by one.
                        exceptionValues = ArrayUtils.remove(exceptionValues, 2);
                    }
                }

                for (String value : exceptionValues) {
                    if (mExceptionTypes.contains(ExceptionTypes.valueOf(value))) {
                        exceptioninitialSelections[k] = true;
                    } else {
                        exceptioninitialSelections[k] = false;
                    }
                    k++;
                }
                break;
        }
    }

    private View.OnClickListener mOnDistanceUnitClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            // Index 0 is miles and 1 is km, matching getDistanceUnitLabel. A choice changes the
            // field and label right away, but it is persisted only on save.
            int selected = mDistanceUnit == DistanceUnit.KM ? 1 : 0;
            final String[] labels = getResources().getStringArray(R.array.distance_units);

            DialogHelper.showSelect(getContext(),
                    getString(R.string.fragment_setup_rules_txt_distanceUnit),
                    labels, selected, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    mDistanceUnit = (which == 0) ? DistanceUnit.MILES : DistanceUnit.KM;
                    mDistanceUnitText.setText(labels[which]);
                    dialog.dismiss();
                }
            });

        }
    };

    /**
     * Builds the exception lists for the current rule. Outside Canadian rules, the entry at index
     * 2 is dropped from both arrays when the oilfield waiver is off, keeping them aligned. The
     * lists are then reduced to the allowed exceptions before the multi-choice dialog opens.
     */
    private View.OnClickListener mOnExceptions = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (getActivity() == null) {
                return;
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

            int exceptionsCount = 0;

            mExceptionsValues = getResources().getStringArray(R.array.exceptions_values);
            mExceptionsLabels = getResources().getStringArray(R.array.exceptions_labels);
            switch (mCycleType) {
                case USA_60_7:
                case USA_70_8:
                    exceptionsCount = getResources().getStringArray(R.array.exceptions_labels).length;
                    mExceptionsValues = getResources().getStringArray(R.array.exceptions_values);
                    mExceptionsLabels = getResources().getStringArray(R.array.exceptions_labels);

                    if (helper!= null) {
                        if(!helper.isOWEnabled()) {
                            mExceptionsValues = ArrayUtils.remove(mExceptionsValues, 2);
                            mExceptionsLabels = ArrayUtils.remove(mExceptionsLabels, 2);
                        }
                    }

                    break;
                case TEXAS_70_7:
                    exceptionsCount = getResources().getStringArray(R.array.exceptions_intrastate_texas_labels).length;;
                    mExceptionsValues = getResources().getStringArray(R.array.exceptions_intrastate_texas_values);
                    mExceptionsLabels = getResources().getStringArray(R.array.exceptions_intrastate_texas_labels);

                    if (helper!= null) {
                        if(!helper.isOWEnabled()) {
                            mExceptionsValues = ArrayUtils.remove(mExceptionsValues, 2);
                            mExceptionsLabels = ArrayUtils.remove(mExceptionsLabels, 2);
                        }
                    }

                    break;
                case CANADA_70_7_SOUTH:
                case CANADA_70_7_NORTH:
                case CANADA_120_14_SOUTH:
                case CANADA_120_14_NORTH:
                    exceptionsCount = getResources().getStringArray(R.array.exceptions_canada_labels).length;;
                    mExceptionsValues = getResources().getStringArray(R.array.exceptions_canada_values);
                    mExceptionsLabels = getResources().getStringArray(R.array.exceptions_canada_labels);
                    break;
                default:
                    exceptionsCount = getResources().getStringArray(R.array.exceptions_labels).length;
                    mExceptionsValues = getResources().getStringArray(R.array.exceptions_values);
                    mExceptionsLabels = getResources().getStringArray(R.array.exceptions_labels);

                    if (helper != null) {
                        if(!helper.isOWEnabled()) {
                            mExceptionsValues = ArrayUtils.remove(mExceptionsValues, 2);
                            mExceptionsLabels = ArrayUtils.remove(mExceptionsLabels, 2);
                        }
                    }
                    break;
            }

            // The filtered lists follow the order of the allowed list, and allowed names missing
            // from this rule's values are skipped. For example, allowed [A, C] with rule values
            // [A, B, C] shows A then C.
            if(isExceptionsAvailable()) {
                List<String> availableExceptions = mPreferencesHelper.getAvailableExceptions();
                List<String> availableExceptionsLabels = new ArrayList<>();
                List<String> availableExceptionValues = new ArrayList<>();
                for (String exception : availableExceptions) {
                    if (!SetupRulesHelper.contains(exception, mExceptionsValues))
                        continue;
                    int index = SetupRulesHelper.searchIn(exception, mExceptionsValues);
                    availableExceptionsLabels.add(mExceptionsLabels[index]);
                    availableExceptionValues.add(exception);
                }
                mExceptionsLabels = availableExceptionsLabels.toArray(new String[0]);
                mExceptionsValues = availableExceptionValues.toArray(new String[0]);
            }

            boolean[] selectedStates = new boolean[exceptionsCount];
            int i = 0;
            // Each item shown starts checked exactly when it is already in mExceptionTypes.
            for (String value : mExceptionsValues) {
                ExceptionTypes exceptionType = ExceptionTypes.valueOf(value);
                selectedStates[i] = mExceptionTypes.contains(exceptionType);
                i++;
            }
            // Toggles go straight to mOnChoiceException. OK only closes the dialog, and since it
            // is not cancelable, back cannot dismiss it.
            builder.setMultiChoiceItems(mExceptionsLabels, selectedStates, mOnChoiceException);
            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                }
            });
            builder.setCancelable(false);
            builder.show();
        }
    };

    protected void showOdometerInputDialog(BluetoothDevice value) {
        LayoutInflater li = LayoutInflater.from(getActivity());
        View promptView = li.inflate(R.layout.dialog_odometer, null);

        // The positive button gets a null listener here and its real handler in onShow. This keeps
        // the dialog open after invalid input instead of closing on every click.
        AlertDialog alertD = new AlertDialog.Builder(getActivity())
                .setView(promptView)
                .setPositiveButton(R.string.save_button_title, null)
                .setCancelable(false)
                .create();

        alertD.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(final DialogInterface dialog) {
                Button buttonSave = ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE);
                final EditText etOdometer = (EditText) promptView.findViewById(R.id.odometer_prompt_text);
                buttonSave.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Blank or whitespace-only input shows the "no odometer" message and keeps
                        // the dialog open.
                        if (etOdometer.getText() == null ||
                                "".equals(etOdometer.getText().toString()) ||
                                etOdometer.getText().toString().trim().length() == 0) {
                            Toast.makeText(getActivity(),
                                    getString(R.string.fragment_inspection_dialog_error_no_odometer_message),
                                    Toast.LENGTH_SHORT).show();
                            return;
                        }
                        String odometerText = etOdometer.getText().toString().trim();

                        if (!odometerText.matches(mRegexNumbersOnly)) { // not a valid number?
                            Toast.makeText(getActivity(),
                                    getString(R.string.fragment_inspection_dialog_error_no_odometer_message),
                                    Toast.LENGTH_SHORT).show();
                            return;
                        }

                        // Digits-only input that is outside 1 to ODOMETER_MAX shows the "invalid"
                        // message instead.
                        if (!isValidOdometerValue(odometerText)) {
                            Toast.makeText(getActivity(),
                                    getString(R.string.fragment_inspection_dialog_error_invalid_odometer_message),
                                    Toast.LENGTH_SHORT).show();
                            return;
                        }

                        // odometer is ok, save it
                        helper.setLastOdometer(Double.valueOf(etOdometer.getText().toString()));

                        // set engine hours for manual odometer
                        helper.setLastEngineHours(System.currentTimeMillis());

                        setDevice(value);

                        dialog.dismiss();
                    }
                });
            }
        });
        alertD.show();
    }

    /**
     * Runs after the digits-only check, so parsing cannot fail on non-numeric text. For example,
     * "0" gives false, "9999999" gives true and "10000000" gives false.
     */
    private boolean isValidOdometerValue(String odometerText) {
        long convertedValue = (long) Float.parseFloat(odometerText);
        return convertedValue > 0 && convertedValue <= ODOMETER_MAX;
    }

    private String getDistanceUnitLabel() {
        String[] labels = getResources().getStringArray(R.array.distance_units);
        // Any unit other than MILES uses the second label.
        return mDistanceUnit == DistanceUnit.MILES ? labels[0] : labels[1];
    }

    /**
     * doInBackground only enqueues the call and returns right away. The activity passed to execute
     * is captured for the callback.
     */
    private class CheckAdditionalSettings  extends AsyncTask<Activity, Void, Void>{

        @Override
        protected Void doInBackground(Activity... params) {
            NetworkProvider.getProvider().enqueueCall(NetworkProvider.getProvider().getSettingsSyncService().getAdditionalRules(),
                    new ApiCallback<AdditionalSettings>() {
                @Override
                public void onSuccess(AdditionalSettings additionalSettings) {
                    final Activity activity = params[0];
                    if (additionalSettings != null) {

                        Log.d("SIMMA_OTA", "getAdditionalRules getShowOW : " + additionalSettings.getShowOW());

                        // A true ShowOW enables the waiver. False or null disables it, removes the
                        // oilfield exception from RulesHolder and from the set, and refreshes the
                        // label on the UI thread.
                        if(additionalSettings.getShowOW()!=null && additionalSettings.getShowOW())
                           new PreferencesHelper(activity).setIsOWEnabled(true);
                        else {
                            new PreferencesHelper(activity).setIsOWEnabled(false);
                            RulesHolder.getInstance().removeException(ExceptionTypes.OilFieldException);
                            mExceptionTypes.remove(ExceptionTypes.OilFieldException);
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    mExceptionText.setText(SetupRulesHelper.setExceptionText(mExceptionTypes,
                                            activity));
                                }
                            });
                        }
                        // Reloads the saved exceptions, filtered to the allowed list, so choices
                        // made on screen before the response are replaced. It then drops oilfield
                        // again if the waiver is off.
                        setLastExceptionsForUser();
                        if (!helper.isOWEnabled())
                            mExceptionTypes.remove(ExceptionTypes.OilFieldException);
                        mExceptionText.setText(SetupRulesHelper.setExceptionText(mExceptionTypes,
                                activity));
                    } else {
                        Log.d("SIMMA_OTA", "getAdditionalRules getShowOW : null");
                    }
                }

                @Override
                public void onFailure(ApiError error) {
                    Log.d("SIMMA_OTA", "getAdditionalRules API failed");
                }
            });
            return null;
        }
    }

    private class SimmaFirwareUpdgradeCheck extends AsyncTask<Void , Void, Void >{

        @Override
        protected Void doInBackground(Void... params) {
            NetworkProvider.getProvider().enqueueCall(
                    NetworkProvider.getProvider().getSimmaFirmwareVersionCheckServiceWithToken().isfirmwareUpdateNeeded(),
                    new ApiCallback<SimmaFirmwareUpdateDetails>() {
                @Override
                public void onSuccess(SimmaFirmwareUpdateDetails simmaFirmwareUpdateDetails) {
                    // Only the firmware-upgrade flag is stored. A failure just logs and leaves the
                    // previous flag in place.
                    mPreferencesHelper.setSimmaFirmwareUpgradeNeeded(simmaFirmwareUpdateDetails.ismIsFirmwareUpdateNeeded());
                }

                @Override
                public void onFailure(ApiError error) {
                    Log.d("SIMMA_OTA", "isfirmwareUpdateNeeded API failed");
                }
            });

            return null;
        }
    }

    private void setNonVehicleMode(View view) {
        // In non-vehicle state, all three ELD views are hidden whatever the ELD settings are.
        if (RulesHolder.getInstance().getVehicleState() == VehicleState.NON_VEHICLE) {
            view.findViewById(R.id.scanDevice).setVisibility(View.GONE);
            view.findViewById(R.id.btn_eld).setVisibility(View.GONE);
            view.findViewById(R.id.layout_eld_info).setVisibility(View.GONE);
        }
    }

    public Notification getBlutoothBackgroundNotification() {
        Intent main = new Intent(getActivity(), DriverActivity.class);

        // Opens DriverActivity with request code 2. FLAG_CANCEL_CURRENT replaces an earlier intent
        // with the same code, and FLAG_IMMUTABLE is added on API 23 and later.
        PendingIntent contentIntent = PendingIntent.getActivity(getActivity(), 2, main,
                (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ? PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE
                : PendingIntent.FLAG_CANCEL_CURRENT);

        // From API 26 a notification needs a channel, so channel "1" is created before the builder
        // uses that id.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel chan = new NotificationChannel("1", "1",
                    NotificationManager.IMPORTANCE_DEFAULT);
            chan.setDescription("Roadlog");
            NotificationManager manager = (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
            manager.createNotificationChannel(chan);
        }
        return new NotificationCompat.Builder(getActivity(), "1")
                        .setOngoing(false)
                        .setContentTitle("Roadlog Fleet")
                        .setContentText("This app is using Bluetooth in background.")
                        .setSmallIcon(R.mipmap.ic_launcher)
                        .setContentIntent(contentIntent)
                        .build();
    }

    private void showBluetoothPermissionEnableDialog() {
        // Delegates the runtime permission request to BluetoothHelper. No result is handled here,
        // so scanning starts only on a later tap.
        BluetoothHelper.askBluetoothPermission(requireActivity());
    }

    private void openApplicationInfoScreen(String title,  String message) {
        // The alert action opens this package's app details screen, where the user can grant the
        // denied Bluetooth permissions by hand.
        DialogHelper.showAlert(requireContext(), title, message, () -> {
            Intent appDetailsIntent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            appDetailsIntent.setData(Uri.parse("package:" + requireContext().getPackageName())) ;
            startActivity(appDetailsIntent, null);
        });
    }

}

/*
 * Drives DriverActivity under Robolectric through its launcher intent, against the data held by
 * the fleet server rule. Tests change that data, or local preferences and the database, before
 * launching. build records each controller so tearDown can stop it, launch runs the full
 * lifecycle, and onDashboard waits for the driving screen. tap clicks a menu view and drains the
 * main looper, so assertions see what the click posted. Because some singletons outlive each
 * activity, tearDown also unregisters the bond-state manager.
 */
package com.syrabex.gorillatracks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.app.gorillasafety.R;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.gorillasafety.chat.Utilities.ChatManager;
import com.syrabex.gorillatrack.model.database.DailyLog;
import com.syrabex.gorillatrack.model.database.DriverState;
import com.syrabex.gorillatrack.model.eld.EldStatus;
import com.syrabex.gorillatracks.commonscreens.UpgradeRequiredDialog;
import com.syrabex.gorillatracks.commonscreens.companyinfo.CompanyInfoFragment;
import com.syrabex.gorillatracks.commonscreens.signature.SignatureFragment;
import com.syrabex.gorillatracks.driverscreens.confirmcar.ChangeVehicleFragment;
import com.syrabex.gorillatracks.driverscreens.dailylogs.DailyLogsFragment;
import com.syrabex.gorillatracks.driverscreens.driving.DrivingFragment;
import com.syrabex.gorillatracks.driverscreens.driving.dilaogs.TamperedDialog;
import com.syrabex.gorillatracks.driverscreens.eld.EldInfoFragment;
import com.syrabex.gorillatracks.driverscreens.setuprules.SettingsFragment;
import com.syrabex.gorillatracks.driverscreens.setuprules.SetupRulesFragment;
import com.syrabex.gorillatracks.driverscreens.syncprogress.SyncDriverProgressFragment;
import com.syrabex.gorillatracks.driverscreens.vehicleinfo.VehicleInfoFragment;
import com.syrabex.gorillatracks.services.database.DatabaseProvider;
import com.syrabex.gorillatracks.services.eld.EldService;
import com.syrabex.gorillatracks.services.rules.PreferencesHelper;
import com.syrabex.gorillatracks.services.enums.VehicleState;
import com.syrabex.gorillatracks.services.rules.RulesHolder;
import com.syrabex.gorillatracks.unidentifieddriver.UnIdentifiedLogsFragment;
import com.syrabex.gorillatracks.utils.CredentialsHelper;
import com.syrabex.hodinv.eldlib.manager.BondStateManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** DriverActivity as the launcher starts it, with the stand-in fleet server's driver signed in. */
@RunWith(RobolectricTestRunner.class)
public class DriverActivityTest {

    /**
     * Provides the server whose getData object the tests change. Its await helper waits for
     * conditions that are reached asynchronously.
     */
    @Rule
    public final FleetServerRule mFleet = new FleetServerRule();
    /**
     * Every controller built in a test, so tearDown can pause and stop each one.
     */
    private final List<ActivityController<DriverActivity>> mLaunched = new ArrayList<>();
    private Context mApp;

    @Before
    public void setUp() throws Exception {
        mApp = RuntimeEnvironment.getApplication();
        // GPS is enabled and exact alarms are allowed, so the activity starts as on a device where
        // both are available.
        shadowOf((LocationManager) mApp.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
    }

    @After
    public void tearDown() {
        // Leaves no activity resumed going into the next test.
        for (ActivityController<DriverActivity> controller : mLaunched) {
            controller.pause().stop();
        }
        // The manager is a process-wide singleton, so a host an activity registered would
        // otherwise outlive the test.
        BondStateManager.getmInstance().unRegister();
    }

    private ActivityController<DriverActivity> build() {
        // Uses the launcher intent and checks that it targets DriverActivity, so the tests start
        // the screen a user would start.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        assertEquals(DriverActivity.class.getName(), launch.getComponent().getClassName());
        ActivityController<DriverActivity> controller = Robolectric.buildActivity(DriverActivity.class, launch);
        mLaunched.add(controller);
        return controller;
    }

    private ActivityController<DriverActivity> launch() {
        // setup runs create, start, resume and the rest of the visible lifecycle.
        return build().setup();
    }

    /** A later start: the setup screen was finished on an earlier one. */
    private DriverActivity onDashboard() throws Exception {
        new CredentialsHelper(mApp).markLoginPass();
        DriverActivity activity = launch().get();
        // The driving screen may be shown only after background work, so the helper waits for it.
        FleetServerRule.await(() -> activity.getCurrentFragment() instanceof DrivingFragment);
        return activity;
    }

    private JsonObject stored(String table) {
        // Returns the first row of the table itself, not a copy, so added properties change what
        // the server holds.
        return mFleet.server.getData().getAsJsonArray(table).get(0).getAsJsonObject();
    }

    private static void tap(DriverActivity activity, int menuId) {
        activity.findViewById(menuId).performClick();
        // Idling runs the fragment transactions and dialogs the click posted before the caller
        // asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void firstStartSyncsTheDriverThenOpensTheSetupScreen() throws Exception {
        ActivityController<DriverActivity> controller = build();
        List<Class<?>> shown = new ArrayList<>();
        // Registered before setup so the first resumed fragments are caught. It is non-recursive,
        // so only the activity's own fragments count, and only ContentFragment screens are kept.
        controller.get().getSupportFragmentManager().registerFragmentLifecycleCallbacks(new FragmentManager.FragmentLifecycleCallbacks() {
            @Override
            public void onFragmentResumed(FragmentManager fm, Fragment fragment) {
                if (fragment instanceof ContentFragment) shown.add(fragment.getClass());
            }
        }, false);
        controller.setup();
        FleetServerRule.await(() -> controller.get().getCurrentFragment() instanceof SetupRulesFragment);
        // The list must match exactly, so any other screen shown in between fails the test.
        assertEquals(Arrays.asList(SyncDriverProgressFragment.class, SetupRulesFragment.class), shown);
    }

    @Test
    public void laterStartOpensTheDashboardWhichFetchesTheCompanysOtherDriversAsChatUsers() throws Exception {
        // Adds a second driver of company 1 to the server's data before the first start.
        mFleet.server.getData().getAsJsonArray("drivers").add(JsonParser.parseString(
                "{\"id\": 2, \"companyId\": 1, \"firstName\": \"Sam\", \"lastName\": \"Second\"}"));
        onDashboard();
        // A further launch after the dashboard was reached must show the driving screen at once,
        // without waiting.
        ActivityController<DriverActivity> later = launch();
        assertTrue(later.get().getCurrentFragment() instanceof DrivingFragment);
        // Chat users load asynchronously. After one extra driver was added, the test waits for the
        // list to hold exactly one user.
        FleetServerRule.await(() -> ChatManager.getInstance().getUserList().size() == 1);
    }

    /** The first colour found behind the toolbar's title, from the toolbar outwards. */
    private static int toolbarColour(DriverActivity activity) {
        // Only a ColorDrawable with alpha above zero counts, so transparent layers are looked
        // through. If none is found, the result is transparent.
        for (View view = activity.findViewById(R.id.toolbar); view != null; view = (View) view.getParent()) {
            if (view.getBackground() instanceof ColorDrawable && ((ColorDrawable) view.getBackground()).getAlpha() > 0) {
                return ((ColorDrawable) view.getBackground()).getColor();
            }
        }
        return Color.TRANSPARENT;
    }

    @Test
    public void menuItemsOpenTheirScreensUnderAReadableToolbar() throws Exception {
        DriverActivity activity = onDashboard();
        // The two arrays pair by index: each id must open the screen at the same position, and the
        // last item returns to the driving screen.
        int[] ids = {R.id.menu_company_info, R.id.menu_vehicle_info, R.id.menu_signature, R.id.menu_settings,
                R.id.menu_eld_info, R.id.menu_unidentified_logs, R.id.menu_change_vehicle, R.id.menu_daily_logs, R.id.menu_driving};
        Class<?>[] screens = {CompanyInfoFragment.class, VehicleInfoFragment.class, SignatureFragment.class, SettingsFragment.class,
                EldInfoFragment.class, UnIdentifiedLogsFragment.class, ChangeVehicleFragment.class, DailyLogsFragment.class, DrivingFragment.class};
        for (int i = 0; i < ids.length; i++) {
            tap(activity, ids[i]);
            assertEquals(screens[i], activity.getCurrentFragment().getClass());
            // After every switch the visible toolbar colour must still be the configured toolbar
            // background.
            assertEquals(activity.getColor(R.color.toolbar_background), toolbarColour(activity));
        }
    }

    @Test
    public void gatedItemsShowTheUpgradeDialogWithoutASubscription() throws Exception {
        DriverActivity activity = onDashboard();
        // Fleet ops is hidden, yet performClick still runs its listener, so its gate is tested as
        // well.
        assertEquals(View.GONE, activity.findViewById(R.id.menu_fleet_ops).getVisibility());
        for (int id : new int[] {R.id.menu_accident, R.id.menu_fuel, R.id.menu_documents, R.id.menu_policy,
                R.id.menu_inspections_dot, R.id.menu_inspections_dvir, R.id.menu_fleet_ops}) {
            tap(activity, id);
            // The dialog is found by the tag the activity uses, DriverActivity's simple class
            // name.
            UpgradeRequiredDialog dialog = (UpgradeRequiredDialog) activity.getSupportFragmentManager()
                    .findFragmentByTag(DriverActivity.class.getSimpleName());
            assertTrue(dialog.getDialog().isShowing());
            dialog.dismiss();
            shadowOf(Looper.getMainLooper()).idle();
            // After each dismissal the dashboard must still be in place.
            assertTrue(activity.getCurrentFragment() instanceof DrivingFragment);
        }
    }

    @Test
    public void feedbackRateAndShareStartTheirIntents() throws Exception {
        DriverActivity activity = onDashboard();
        tap(activity, R.id.menu_feedback);
        // getNextStartedActivity removes the intent it returns, so each check reads the one
        // started by the tap just before it.
        Intent feedback = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, feedback.getAction());
        assertEquals(activity.getString(R.string.feedback_email), feedback.getDataString());
        tap(activity, R.id.menu_rate);
        assertEquals(Intent.ACTION_VIEW, shadowOf(activity).getNextStartedActivity().getAction());
        tap(activity, R.id.menu_share);
        assertEquals(activity.getString(R.string.share_text),
                shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void theCompanysFleetOpsOpensTheBrowserWithTheTokenAndAFlexDriverHasNoDvir() throws Exception {
        // Both flags go into the server's rows before the dashboard loads them.
        stored("drivers").addProperty("isFlexUser", true);
        stored("companies").addProperty("fleetOps", true);
        DriverActivity activity = onDashboard();
        assertEquals(View.GONE, activity.findViewById(R.id.menu_inspections_dvir).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.menu_fleet_ops).getVisibility());
        tap(activity, R.id.menu_fleet_ops);
        Uri page = shadowOf(activity).getNextStartedActivity().getData();
        // The opened page must carry the driver's token as its token query parameter.
        assertEquals("stand-in-driver-token", page.getQueryParameter("token"));
    }

    @Test
    public void aDriverWithoutAVehicleIsToldWhatNeedsOne() throws Exception {
        // Marks the driver as having no vehicle. The test expects this to hide the change-trailer
        // item and to turn vehicle features into warnings.
        stored("drivers").addProperty("vehicleState", VehicleState.NON_VEHICLE.name());
        DriverActivity activity = onDashboard();
        assertEquals(View.GONE, activity.findViewById(R.id.menu_change_trailer).getVisibility());
        int[] ids = {R.id.menu_accident, R.id.menu_fuel, R.id.menu_inspections_dot, R.id.menu_inspections_dvir};
        // Paired by index with ids: each tap must show its own warning text.
        int[] alerts = {R.string.non_vehicle_accident_selection_warning, R.string.non_vehicle_fuel_selection_warning,
                R.string.non_vehicle_dot_selection_warning, R.string.non_vehicle_dvir_selection_warning};
        for (int i = 0; i < ids.length; i++) {
            tap(activity, ids[i]);
            Dialog alert = ShadowDialog.getLatestDialog();
            assertEquals(activity.getString(alerts[i]), ((TextView) alert.findViewById(android.R.id.message)).getText().toString());
            alert.dismiss();
        }
        assertTrue(activity.getCurrentFragment() instanceof DrivingFragment);
    }

    @Test
    public void aLinkTamperedTenTimesOverShowsTheDialogAndIgnoreForgetsTheDevice() throws Exception {
        // Gives the ELD service a stored device address, so the test can check that Ignore clears
        // it.
        EldService.setDeviceAddress(mApp, "00:11:22:33:44:55");
        DriverActivity activity = onDashboard();
        // Sends eleven broadcasts, i from 0 to 10. Each is limited to this package and drained
        // before the next.
        for (int i = 0; i <= 10; i++) {
            mApp.sendBroadcast(new Intent(EldService.ACTION_NEW_STATUS).setPackage(mApp.getPackageName())
                    .putExtra(EldService.EXTRA_STATUS, EldStatus.TAMPERED));
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The dialog is looked up by its class-name tag.
        TamperedDialog dialog = (TamperedDialog) activity.getSupportFragmentManager().findFragmentByTag(TamperedDialog.class.getName());
        dialog.getDialog().findViewById(R.id.btn_ignore).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Ignore must both close the dialog and remove the stored device address.
        assertFalse(dialog.isAdded());
        assertNull(EldService.getDeviceAddress(mApp));
    }

    @Test
    public void anOldSimmaFirmwareOpensTheUpdateScreenWithTheDevicesVersions() throws Exception {
        // Marks a firmware upgrade as needed and no over-the-air update as started, so the version
        // broadcast is expected to open the forced update screen.
        new PreferencesHelper(mApp).setSimmaFirmwareUpgradeNeeded(true);
        EldService.setSimmaOTAStarted(false);
        DriverActivity activity = onDashboard();
        mApp.sendBroadcast(new Intent(EldService.ACTION_SIMMA_VERSION).setPackage(mApp.getPackageName())
                .putExtra(EldService.EXTRA_HARDWARE_VERSION, 60).putExtra(EldService.EXTRA_SOFTWARE_VERSION, 59));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.getCurrentFragment() instanceof SimmaFirmwareForceUpdateFragment);
        // The screen lists its title, then the hardware and software versions as received, 60 and
        // 59.
        assertEquals(Arrays.asList(mApp.getString(R.string.title_simma_firmware_update), "Hardware version: 60", "Software version: 59"),
                FleetServerRule.lines(activity));
    }

    @Test
    public void anEarlierDaysUnsentUnsignedLogKeepsItsBannerAndLogoutOffersToLogOutAnyway() throws Exception {
        // Tests that reach logout grant the phone-state permission first.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        // A daily log for an earlier day is stored locally, and the state is set to off duty,
        // before launch.
        DatabaseProvider.getInstance().getDailyLogDao().create(new DailyLog(1L, "2026-01-05"));
        RulesHolder.getInstance().setCurrentState(DriverState.OffDuty);
        DriverActivity activity = onDashboard();
        // Waits until the off-duty button reflects the state set above, then reads each banner in
        // the alerts container as text.
        FleetServerRule.await(() -> activity.findViewById(R.id.btn_state_off_duty).isSelected());
        ViewGroup alerts = activity.findViewById(R.id.lyt_alerts);
        List<String> banners = new ArrayList<>();
        for (int i = 0; i < alerts.getChildCount(); i++) banners.add(((TextView) alerts.getChildAt(i)).getText().toString());
        assertTrue(banners.contains(activity.getString(R.string.pending_logs_warning)));

        // The unsigned log's warning, left with Cancel.
        FleetServerRule.await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        tap(activity, R.id.menu_log_out);
        // Waits for a showing dialog with a negative button, since the logout dialog may only
        // follow the earlier one.
        FleetServerRule.await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing()
                && ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE) != null);
        Button logOut = ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE);
        // In this dialog the negative button logs out anyway, and clicking it must finish the
        // activity.
        assertEquals("Log out", logOut.getText().toString());
        logOut.performClick();
        FleetServerRule.await(activity::isFinishing);
    }

    @Test
    public void logoutWhileDrivingOnlyTellsTheDriver() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        DriverActivity activity = onDashboard();
        // Set after the dashboard loads and before the tap, so logout sees the driver as driving.
        RulesHolder.getInstance().setCurrentState(DriverState.Driving);
        tap(activity, R.id.menu_log_out);
        // Passes if any dialog shown so far is still showing with the logout-while-driving
        // message.
        assertTrue(ShadowDialog.getShownDialogs().stream().anyMatch(dialog -> dialog.isShowing() && activity.getString(
                R.string.info_msg_on_logout_while_driving).equals(((TextView) dialog.findViewById(android.R.id.message)).getText().toString())));
        // The stored user id stays 1, so the driver remains signed in.
        assertEquals(Long.valueOf(1), new CredentialsHelper(mApp).getUserId());
    }

    @Test
    public void logoutUploadsThenWipesTheSignIn() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        DriverActivity activity = onDashboard();
        RulesHolder.getInstance().setCurrentState(DriverState.OffDuty);
        tap(activity, R.id.menu_log_out);
        FleetServerRule.await(activity::isFinishing);
        // Once the activity finishes, no user id remains stored.
        assertNull(new CredentialsHelper(mApp).getUserId());
    }
}

/*
 * Drives DriverActivity's dashboard against the fleet test server after a sign-in sync. It covers
 * state buttons with their location and note dialog, panels and tabs, ELD status and reconnect,
 * stand-still and AOBRD speed switches, refusals, the missing-data diagnostic, co-driver requests,
 * the HOS and daily log screens and the 30-minute break. Tests needing other server data edit
 * driver() or company() before start(), because the sync reads them then. Helpers read the
 * selected state from the buttons, wait for dialogs through the main looper, and query the current
 * day's log entries in the database.
 */
package com.syrabex.gorillatracks.driverscreens.driving;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import com.google.gson.JsonObject;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.syrabex.gorillatrack.model.eld.EldData;
import com.syrabex.gorillatrack.model.eld.EldMalfunctionCode;
import com.syrabex.gorillatrack.model.eld.EldStatus;
import com.syrabex.gorillatrack.model.network.AlertSeverity;
import com.syrabex.gorillatrack.model.network.ViolationType;
import com.syrabex.gorillatracks.FleetServerRule;
import com.syrabex.gorillatracks.driverscreens.codriver.ManageCoDriver;
import com.syrabex.gorillatracks.driverscreens.driving.dilaogs.BreakStateSelectionDialog;
import com.syrabex.gorillatracks.driverscreens.driving.dilaogs.SwitchToOnDutyDialog;
import com.syrabex.gorillatracks.eventbus.MessageEvent;
import com.syrabex.gorillatracks.services.eld.EldService;
import com.syrabex.gorillatracks.services.enums.VehicleState;
import org.greenrobot.eventbus.EventBus;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;
import java.sql.SQLException;
import java.time.Duration;
import java.util.concurrent.TimeUnit;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.app.gorillasafety.R;
import com.syrabex.gorillatrack.model.database.DailyLogEntry;
import com.syrabex.gorillatrack.model.database.DriverState;
import com.syrabex.gorillatracks.DriverActivity;
import com.syrabex.gorillatracks.helpers.DrivingFragmentHelper;
import com.syrabex.gorillatracks.services.database.DatabaseProvider;
import com.syrabex.gorillatracks.services.rules.DateFormatter;
import com.syrabex.gorillatracks.services.rules.PreferencesHelper;
import com.syrabex.gorillatracks.services.rules.RulesHolder;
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

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DrivingFragmentTest {
    /**
     * This order matches the DriverState array in selectedState, so index i names the same state
     * in both.
     */
    private static final int[] STATE_IDS = {R.id.btn_state_driving, R.id.btn_state_on_duty, R.id.btn_state_off_duty, R.id.btn_state_sleepting};
    @Rule
    public final FleetServerRule mFleet = new FleetServerRule();
    private ActivityController<DriverActivity> mController;
    private DriverActivity mActivity;

    @Before
    public void setUp() throws Exception {
        new CredentialsHelper(RuntimeEnvironment.getApplication()).markLoginPass();
        // No state is kept from an earlier test: the driver's is read from the log once the sync sets the user.
        RulesHolder.getInstance().setCurrentUserId(null);
    }

    /** Starts the app on the dashboard after syncing the fleet server's data: by default an ELD driver whose company allows Driving by hand. */
    private void start() throws Exception {
        // setup() creates, starts and resumes the activity; the wait then polls until the
        // dashboard shows and a state button is selected, which needs the sync's data.
        mController = Robolectric.buildActivity(DriverActivity.class).setup();
        mActivity = mController.get();
        FleetServerRule.await(() -> mActivity.getCurrentFragment() instanceof DrivingFragment && selectedState() != null);
    }

    /**
     * Returns the live JSON the server serves, so edits made before start() change what the sync
     * receives.
     */
    private JsonObject driver() {
        return mFleet.server.getData().getAsJsonArray("drivers").get(0).getAsJsonObject();
    }

    private JsonObject company() {
        return mFleet.server.getData().getAsJsonArray("companies").get(0).getAsJsonObject();
    }

    @After
    public void tearDown() {
        mController.pause().stop().destroy();
    }

    /**
     * Returns the state of the first selected button in STATE_IDS order, or null while none is
     * selected, as before the sync ends.
     */
    private DriverState selectedState() {
        for (int i = 0; i < STATE_IDS.length; i++) {
            if (mActivity.findViewById(STATE_IDS[i]).isSelected()) {
                return new DriverState[]{DriverState.Driving, DriverState.OnDuty, DriverState.OffDuty, DriverState.SleepingBerth}[i];
            }
        }
        return null;
    }

    private String text(int id) {
        return ((TextView) mActivity.findViewById(id)).getText().toString();
    }

    /**
     * Polls until a showing dialog holds the view and returns it; await fails the test after its
     * five-second limit.
     */
    private Dialog awaitDialog(int viewId) throws InterruptedException {
        FleetServerRule.await(() -> shownDialog(viewId) != null);
        return shownDialog(viewId);
    }

    /** The newest showing dialog holding the view: the no-GPS error of a state change may come on top of it. */
    private Dialog shownDialog(int viewId) {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        // Searching from the end finds the newest dialog first, and closed dialogs are skipped.
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (shown.get(i).isShowing() && shown.get(i).findViewById(viewId) != null) return shown.get(i);
        }
        return null;
    }

    /**
     * Finds the location and note dialog by its note field, fills both fields and confirms; the
     * idle lets the confirmation's work run before the caller checks.
     */
    private void answer(String location, String note) throws InterruptedException {
        Dialog dialog = awaitDialog(R.id.edt_note);
        ((EditText) dialog.findViewById(R.id.edt_location)).setText(location);
        ((EditText) dialog.findViewById(R.id.edt_note)).setText(note);
        ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void switchTo(int stateId, String location, String note) throws InterruptedException {
        mActivity.findViewById(stateId).performClick();
        // Off Duty first asks for a plain confirmation, which is accepted before the location and
        // note dialog appears.
        if (stateId == R.id.btn_state_off_duty) {
            ((AlertDialog) awaitDialog(android.R.id.message)).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        }
        answer(location, note);
    }

    private DailyLogEntry lastEntry() {
        try {
            // Takes the newest entry of the current day's log by descending id; SQLException is
            // wrapped because this runs inside await's BooleanSupplier lambdas, which cannot throw
            // checked exceptions.
            return DatabaseProvider.getInstance().getDao(DailyLogEntry.class).queryBuilder().orderBy("id", false)
                    .where().eq("idDailyLog", DrivingFragmentHelper.getCurrentDailyLog().getId()).queryForFirst();
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Finds the current day's entry with this exact location; each switching step uses its own
     * location, so this returns that step's entry.
     */
    private DailyLogEntry entryAt(String location) throws Exception {
        return DatabaseProvider.getInstance().getDao(DailyLogEntry.class).queryBuilder()
                .where().eq("idDailyLog", DrivingFragmentHelper.getCurrentDailyLog().getId()).and().eq("location", location).queryForFirst();
    }

    private long entryCount() throws Exception {
        return DatabaseProvider.getInstance().getDao(DailyLogEntry.class).queryBuilder()
                .where().eq("idDailyLog", DrivingFragmentHelper.getCurrentDailyLog().getId()).countOf();
    }

    @Test
    public void dashboardShowsTheDriversStateAndTheHoursLeftToday() throws Exception {
        start();
        // A freshly synced driver starts Off Duty, and both countdowns read hours and minutes,
        // such as 11:00 or 8:05.
        assertEquals(DriverState.OffDuty, selectedState());
        assertEquals(mActivity.getString(R.string.left_off_duty), text(R.id.txt_left));
        assertTrue(text(R.id.txt_left_main).matches("\\d+:\\d\\d"));
        assertTrue(text(R.id.txt_tab_left).matches("\\d+:\\d\\d"));
    }

    @Test
    public void switchingEachStateRecordsTheDialogsLocationAndNoteAndRedrawsThePanels() throws Exception {
        start();
        // Each row holds the button, the state it must record and the label the left panel then
        // shows; ending on Off Duty also runs its extra confirmation in switchTo.
        Object[][] steps = {
                {R.id.btn_state_sleepting, DriverState.SleepingBerth, R.string.left_sleeper},
                {R.id.btn_state_on_duty, DriverState.OnDuty, R.string.left_shift},
                {R.id.btn_state_driving, DriverState.Driving, R.string.left_drive},
                {R.id.btn_state_off_duty, DriverState.OffDuty, R.string.left_off_duty}};
        for (Object[] step : steps) {
            switchTo((Integer) step[0], "At " + step[1], "note " + step[1]);
            // The label can redraw after the click, so it is awaited before the entry, the rules
            // state and the selected button are checked.
            FleetServerRule.await(() -> mActivity.getString((Integer) step[2]).equals(text(R.id.txt_left)));
            assertEquals(step[1], lastEntry().getState());
            DailyLogEntry entry = entryAt("At " + step[1]);
            assertEquals(step[1], entry.getState());
            assertEquals("note " + step[1], entry.getNote());
            assertEquals(step[1], RulesHolder.getInstance().getCurrentState());
            assertEquals(step[1], selectedState());
        }
    }

    @Test
    public void tappingTheCurrentStateAddsANoteWithoutANewEntry() throws Exception {
        start();
        // Tapping the state already selected, Off Duty here, opens the same dialog but only adds
        // the note to the last entry, so the entry count is unchanged.
        long entries = entryCount();
        mActivity.findViewById(R.id.btn_state_off_duty).performClick();
        answer("Springfield, IL", "fuel stop");
        assertEquals(entries, entryCount());
        assertTrue(lastEntry().getNote().contains("fuel stop"));
        assertEquals(DriverState.OffDuty, RulesHolder.getInstance().getCurrentState());
    }

    /**
     * Waits until the newest dialog is a showing alert with this message, then returns it.
     */
    private AlertDialog awaitAlert(int messageId) throws InterruptedException {
        String message = mActivity.getString(messageId);
        FleetServerRule.await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing()
                && message.equals(((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString()));
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void fiveMinutesStandingStillWhileDrivingOffersOnDutyAndItsCountdownSwitches() throws Exception {
        start();
        switchTo(R.id.btn_state_driving, "Springfield, IL", "");
        // Two readings with speed 0, five minutes apart on the shadow clock, make the stand-still
        // that leads to the On Duty offer.
        for (int minutes : new int[]{0, 5}) {
            ShadowSystemClock.advanceBy(Duration.ofMinutes(minutes));
            mActivity.sendBroadcast(new Intent(EldService.ACTION_NEW_DATA).setPackage(mActivity.getPackageName())
                    .putExtra(EldService.EXTRA_DATA, new EldData(0, -1, -1)));
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Each poll also advances the looper two seconds so delayed work can show the dialog.
        FleetServerRule.await(() -> { ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS); return SwitchToOnDutyDialog.getInstance() != null; });
        // Two minutes without an answer lets the dialog's countdown run out; the driver is then
        // switched to On Duty with a note naming the stand-still.
        ShadowLooper.idleMainLooper(2, TimeUnit.MINUTES);
        FleetServerRule.await(() -> RulesHolder.getInstance().getCurrentState() == DriverState.OnDuty && selectedState() == DriverState.OnDuty);
        assertEquals("ELD: speed = 0 MPH in 5 mins", lastEntry().getNote());
    }

    @Test
    public void eldBlockShowsTheStatusAndATapReconnects() throws Exception {
        start();
        Application app = RuntimeEnvironment.getApplication();
        // For each status, storing it and broadcasting it must leave exactly the matching icon
        // visible.
        for (EldStatus status : new EldStatus[]{EldStatus.CONNECTED, EldStatus.CONNECTING, EldStatus.NOT_STARTED}) {
            EldService.setLastStatus(app, status);
            app.sendBroadcast(new Intent(EldService.ACTION_NEW_STATUS).setPackage(app.getPackageName()).putExtra(EldService.EXTRA_STATUS, status));
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(status == EldStatus.CONNECTED, mActivity.findViewById(R.id.img_eld_connected).getVisibility() == View.VISIBLE);
            assertEquals(status == EldStatus.CONNECTING, mActivity.findViewById(R.id.img_eld_paired).getVisibility() == View.VISIBLE);
            assertEquals(status == EldStatus.NOT_STARTED, mActivity.findViewById(R.id.img_eld_off).getVisibility() == View.VISIBLE);
        }

        // A saved device, granted Bluetooth permissions and an enabled adapter let the tap go on
        // to enable the ELD and start the service.
        EldService.setDeviceAddress(app, "00:11:22:33:44:55");
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // Earlier started services are cleared, so the next started service is the one this tap
        // caused.
        shadowOf(app).clearStartedServices();
        mActivity.findViewById(R.id.lyt_eld).performClick();
        assertTrue(EldService.sIsEldEnabled);
        assertEquals(EldService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        // Nothing answers the connection in the test, so after 31 seconds the attempt has failed
        // and shows its message.
        ShadowLooper.idleMainLooper(31, TimeUnit.SECONDS);
        assertEquals("Failed to connect", ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    @Config(qualifiers = "h800dp")
    public void hidingTheMapAndExpandingThePanels() throws Exception {
        start();
        // The hide button toggles the map and saves the choice in the preferences, so both are
        // checked in each direction.
        mActivity.findViewById(R.id.btn_hide_map).performClick();
        assertEquals(View.GONE, mActivity.findViewById(R.id.lyt_map).getVisibility());
        assertTrue(new PreferencesHelper(mActivity).isMapHidden());
        mActivity.findViewById(R.id.btn_hide_map).performClick();
        assertEquals(View.VISIBLE, mActivity.findViewById(R.id.lyt_map).getVisibility());
        assertFalse(new PreferencesHelper(mActivity).isMapHidden());

        mActivity.findViewById(R.id.btn_expand).performClick();
        assertEquals(View.VISIBLE, mActivity.findViewById(R.id.lyt_collapsed_left).getVisibility());
        assertEquals(View.GONE, mActivity.findViewById(R.id.lyt_big_left_wrapper).getVisibility());
        // isMapExpanded is static, so this state lives beyond the fragment instance.
        assertTrue(DrivingFragment.isMapExpanded);
        mActivity.findViewById(R.id.btn_collapse).performClick();
        assertEquals(View.VISIBLE, mActivity.findViewById(R.id.lyt_big_left_wrapper).getVisibility());
        assertEquals(View.GONE, mActivity.findViewById(R.id.lyt_collapsed_left).getVisibility());
    }

    @Test
    public void tabsShowTheirLimitAndTheChoiceIsKept() throws Exception {
        start();
        int[] tabs = {R.id.btn_tab_break, R.id.btn_tab_cycle, R.id.btn_tab_onduty};
        int[] hints = {R.string.tab_hint_break, R.string.tab_hint_cycle, R.string.tab_hint_on_duty};
        // Each click is checked for the selection, the tab's hint and the saved index, which
        // getTabState reads with -1 as its fallback.
        for (int i = 2; i >= 0; i--) {
            mActivity.findViewById(tabs[i]).performClick();
            assertTrue(mActivity.findViewById(tabs[i]).isSelected());
            assertEquals(mActivity.getString(hints[i]), text(R.id.txt_tab_hint));
            assertEquals(i, DrivingFragmentHelper.getTabState(mActivity, -1));
        }
    }

    @Test
    public void pendingCoDriverApprovalIsOfferedAndOpensTheManageScreen() throws Exception {
        start();
        JsonObject request = new JsonObject();
        request.addProperty("coDriverId", 1);
        request.addProperty("approved", false);
        request.addProperty("driverName", "Sam Second");
        mFleet.server.getData().getAsJsonArray("coDriverRequests").add(request);
        // After the request is added to the server's data, the sticky MessageEvent and a pause and
        // resume lead the dashboard to offer the pending request.
        EventBus.getDefault().postSticky(new MessageEvent(5));
        mController.pause().resume();
        awaitAlert(R.string.codriver_pending_message).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        FleetServerRule.await(() -> mActivity.getCurrentFragment() instanceof ManageCoDriver);
        // The manage screen lists its title and then the requesting driver's name.
        assertEquals(Arrays.asList(mActivity.getString(R.string.fragment_codriver_title), "Sam Second"), FleetServerRule.lines(mActivity));
    }

    @Test
    public void hosButtonShowsTheResultsFigures() throws Exception {
        start();
        mActivity.findViewById(R.id.btn_tab_hos).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        List<String> lines = FleetServerRule.lines(mActivity);
        // A fresh Off Duty driver has the full 11:00 drive and 70:00 cycle left, and the last line
        // is today's date with 00:00 worked.
        assertEquals(Arrays.asList(mActivity.getString(R.string.fragment_hos_title), "Off Duty", "Drive left: 11:00"), lines.subList(0, 3));
        assertTrue(lines.contains("Cycle left today: 70:00"));
        assertEquals(DateFormatter.getDateFormatForTextView(RulesHolder.getInstance().getCalendar()) + ": 00:00", lines.get(lines.size() - 1));
    }

    @Test
    public void timeLeftOpensTodaysLogWithItsEntries() throws Exception {
        start();
        switchTo(R.id.btn_state_on_duty, "Springfield, IL", "pre-trip");
        mActivity.findViewById(R.id.btn_time_left).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Today's log lists the start-of-day Off Duty line at 00:00, then the new On Duty entry
        // with its start time, location and note, each part separated by two spaces.
        assertEquals(Arrays.asList(mActivity.getString(R.string.fragment_daily_log_edit_title), DateFormatter.getDateFormatForTextView(RulesHolder.getInstance().getCalendar()),
                "00:00  Off Duty", DrivingFragmentHelper.format(lastEntry().getStartTime()) + "  On Duty  Springfield, IL  pre-trip"),
                FleetServerRule.lines(mActivity));
    }

    @Test
    public void drivingOrSleeperWithoutAVehicleIsRefused() throws Exception {
        // A driver with no vehicle may not pick Driving or Sleeper; each tap shows its own warning
        // and the driver stays Off Duty.
        driver().addProperty("vehicleState", VehicleState.NON_VEHICLE.name());
        start();
        mActivity.findViewById(R.id.btn_state_driving).performClick();
        awaitAlert(R.string.non_vehicle_driving_switch_warning);
        mActivity.findViewById(R.id.btn_state_sleepting).performClick();
        awaitAlert(R.string.non_vehicle_sleeping_switch_warning);
        assertEquals(DriverState.OffDuty, selectedState());
        assertEquals(DriverState.OffDuty, RulesHolder.getInstance().getCurrentState());
    }

    @Test
    public void drivingAgainstTheManualDrivingSettingIsRefused() throws Exception {
        // With manual driving off, the Driving tap shows the disconnected warning, and confirming
        // it still leaves the driver Off Duty.
        company().addProperty("manualDrivingSwitch", false);
        start();
        mActivity.findViewById(R.id.btn_state_driving).performClick();
        awaitAlert(R.string.info_msg_driving_status_change_while_disconnected).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(DriverState.OffDuty, selectedState());
        assertEquals(DriverState.OffDuty, RulesHolder.getInstance().getCurrentState());
    }

    @Test
    public void anAobrdDriverMovingIsLoggedDrivingWithTheCompanysSwitchSpeed() throws Exception {
        // For an AOBRD driver, speed 40 from the ELD, above the company's switch speed of 7, logs
        // Driving with no tap, and the note names the threshold.
        driver().addProperty("isAOBRD", true);
        company().addProperty("driveSwitchSpeed", 7);
        start();
        mActivity.sendBroadcast(new Intent(EldService.ACTION_NEW_DATA).setPackage(mActivity.getPackageName())
                .putExtra(EldService.EXTRA_DATA, new EldData(40, -1, -1)));
        FleetServerRule.await(() -> "AOBRD: speed > 7 MPH".equals(lastEntry().getNote()));
        assertEquals(DriverState.Driving, lastEntry().getState());
    }

    @Test
    public void drivingWithAnEmptyLocationRaisesTheMissingDataDiagnostic() throws Exception {
        start();
        ViolationType missing = EldMalfunctionCode.MISSING_REQUIRED_DATA_DATA_DIAGNOSTIC.getDataDiagnosticViolationType();
        // An empty location on a Driving entry sets the missing-data diagnostic to orange; the
        // next change with a location removes it.
        switchTo(R.id.btn_state_driving, "", "");
        assertEquals(AlertSeverity.ORANGE, RulesHolder.getInstance().getDataDiagnosticEvents().get(missing));
        switchTo(R.id.btn_state_on_duty, "Springfield, IL", "");
        assertFalse(RulesHolder.getInstance().getDataDiagnosticEvents().containsKey(missing));
    }

    @Test
    public void thirtyMinuteBreakFromDrivingIsLoggedOnDutyAndShowsItsTimer() throws Exception {
        start();
        switchTo(R.id.btn_state_driving, "Springfield, IL", "");
        // The log's clock is the real one: the drive is dated 4 minutes back so the break follows driving.
        UpdateBuilder<DailyLogEntry, ?> drive = DatabaseProvider.getInstance().getDao(DailyLogEntry.class).updateBuilder();
        // Moves the Driving entry's start four minutes back in minutes of the day, kept at 0 or
        // above; at 00:02, for example, it becomes 0.
        drive.updateColumnValue("startTime", Math.max(0, RulesHolder.getMinutes(RulesHolder.getInstance().getCalendar()) - 4)).where().eq("state", DriverState.Driving);
        drive.update();
        // The break button opens the break choice dialog; accepting its choice leads to the
        // location and note dialog.
        mActivity.findViewById(R.id.btn_break).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ((BreakStateSelectionDialog) mActivity.getSupportFragmentManager()
                .findFragmentByTag(BreakStateSelectionDialog.class.getSimpleName())).getDialog())
                .getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        answer("Joliet, IL", "");
        // The break is logged On Duty with its note, the rest break is in progress, and its timer
        // shows while the completed-break text stays hidden.
        FleetServerRule.await(() -> mActivity.getString(R.string.left_shift).equals(text(R.id.txt_left)));
        assertEquals(DriverState.OnDuty, lastEntry().getState());
        assertEquals("30-min break", lastEntry().getNote());
        assertTrue(RulesHolder.getInstance().isRestBreakInProgress());
        assertEquals(View.VISIBLE, mActivity.findViewById(R.id.lyt_break_timer).getVisibility());
        assertEquals(View.GONE, mActivity.findViewById(R.id.txt_complete_break).getVisibility());
    }
}

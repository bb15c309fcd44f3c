/*
 * Runs the sign-in sync against the fleet test server and checks what it stores: driver, vehicle,
 * applied login, time zone, cycle rules and beacon setting. It also checks that a vehicle with a
 * cabin beacon starts beacon tracking, and that daily logs are dated in the company's zone. Tests
 * edit the server's data first where needed, then call syncAfterTheFirstSignIn, which marks the
 * login passed, hosts the sync fragment in the menu activity and waits for the driving menu.
 */
package com.syrabex.gorillatracks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.app.gorillasafety.R;
import com.syrabex.gorillatrack.model.database.DailyLog;
import com.syrabex.gorillatrack.model.database.DriverState;
import com.syrabex.gorillatrack.model.database.User;
import com.syrabex.gorillatracks.driverscreens.syncprogress.SyncDriverProgressFragment;
import com.syrabex.gorillatracks.services.database.DatabaseProvider;
import com.syrabex.gorillatracks.services.ibeacon.IBeaconMonitoringService;
import com.syrabex.gorillatracks.services.rules.PreferencesHelper;
import com.syrabex.gorillatracks.services.rules.RulesHolder;
import com.syrabex.gorillatracks.utils.CredentialsHelper;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class SyncDriverProgressFragmentTest {

    @Rule
    public final FleetServerRule mFleet = new FleetServerRule();

    @Test
    public void storesTheDriversDataMarksTheLoginAppliedAndOpensTheDashboardAfterTheFirstSignIn() throws Exception {
        LeftMenuTest.MenuActivity activity = syncAfterTheFirstSignIn();

        User user = DatabaseProvider.getInstance().getUserDao().queryForId(1L);
        assertEquals("Dana", user.getFirstName());
        assertEquals("Truck 1", user.getVehicle().getName());
        assertTrue(new CredentialsHelper(activity).wasApply(1L, 1L));
        PreferencesHelper preferences = new PreferencesHelper(activity);
        assertEquals("America/Chicago", preferences.getCurrentUserTimeZone());
        assertEquals(Arrays.asList("USA_60_7", "USA_70_8"), preferences.getAvailableCycleRules());
        assertTrue(RulesHolder.getInstance().getSubscriptions().isEmpty());
        assertFalse(preferences.isBeaconRequired());
    }

    @Test
    public void aVehicleWithACabinBeaconStartsTheBeaconCheck() throws Exception {
        // The server's data is live, so this edit before the sync gives the first vehicle it
        // serves a cabin beacon id.
        mFleet.server.getData().getAsJsonArray("vehicles").get(0).getAsJsonObject()
                .addProperty("driverCabinUUID", "E2C56DB5-DFFB-48D2-B060-D0F5A71096E0");
        LeftMenuTest.MenuActivity activity = syncAfterTheFirstSignIn();

        assertTrue(new PreferencesHelper(activity).isBeaconRequired());
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(IBeaconMonitoringService.COMMAND_START_TRACKING, started.getAction());
    }

    @Test
    public void theHoursOfServiceDayIsTheCompanysDayNotTheDevicesOne() throws Exception {
        TimeZone device = TimeZone.getDefault();
        // These two zones are 25 hours apart, so the device's calendar date never equals the
        // company's, and the assert can only pass if the log uses the company zone.
        TimeZone.setDefault(TimeZone.getTimeZone("Pacific/Pago_Pago"));
        try {
            mFleet.server.getData().getAsJsonArray("companies").get(0).getAsJsonObject().addProperty("timeZone", "Pacific/Kiritimati");
            syncAfterTheFirstSignIn();
            // After this state change the newest daily log row must carry today's date in the
            // company's zone.
            RulesHolder.getInstance().setCurrentState(DriverState.OnDuty);

            SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            day.setTimeZone(TimeZone.getTimeZone("Pacific/Kiritimati"));
            List<DailyLog> logs = DatabaseProvider.getInstance().getDailyLogDao().queryForAll();
            assertEquals(day.format(new Date()), logs.get(logs.size() - 1).getDate());
        } finally {
            // The default zone is global to the JVM, so it is restored even when an assert fails;
            // otherwise later tests would run in Pago Pago time.
            TimeZone.setDefault(device);
        }
    }

    /** Runs the sign-in hand-over after a passed sign-in until the dashboard opens. */
    private static LeftMenuTest.MenuActivity syncAfterTheFirstSignIn() throws Exception {
        new CredentialsHelper(RuntimeEnvironment.getApplication()).markLoginPass();
        LeftMenuTest.MenuActivity activity = Robolectric.buildActivity(LeftMenuTest.MenuActivity.class).setup().get();
        activity.startFragment(new SyncDriverProgressFragment());
        // The sync ends by selecting the driving menu, which MenuActivity records in mSelected;
        // polling it waits out the server round trips.
        FleetServerRule.await(() -> activity.mSelected == R.id.menu_driving);
        return activity;
    }
}

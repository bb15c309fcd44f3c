/*
 * Checks that two unsigned earlier daily logs make DriverActivity show the logbook warning exactly
 * once, even after a later state change. Accepting it opens the daily logs list, where a tap signs
 * each log, and logout then finishes the activity and clears the stored user id. The logs, a
 * stored signature and the phone-state permission are set before the activity is built, and every
 * step is driven through the main looper.
 */
package com.syrabex.gorillatracks.driverscreens.dailylogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.app.gorillasafety.R;
import com.syrabex.gorillatrack.model.database.DailyLog;
import com.syrabex.gorillatrack.model.database.DriverState;
import com.syrabex.gorillatracks.DriverActivity;
import com.syrabex.gorillatracks.FleetServerRule;
import com.syrabex.gorillatracks.driverscreens.driving.DrivingFragment;
import com.syrabex.gorillatracks.services.database.DatabaseProvider;
import com.syrabex.gorillatracks.services.rules.DateFormatter;
import com.syrabex.gorillatracks.services.rules.PreferencesHelper;
import com.syrabex.gorillatracks.services.rules.RulesHolder;
import com.syrabex.gorillatracks.utils.CredentialsHelper;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;

/** The unsigned-logs warning from DriverActivity's start, with the stand-in fleet server's driver signed in. */
@RunWith(RobolectricTestRunner.class)
public class DailyLogsFragmentTest {

    @Rule
    public final FleetServerRule mFleet = new FleetServerRule();
    private ActivityController<DriverActivity> mController;

    @After
    public void tearDown() {
        // The activity is taken through pause, stop and destroy so its lifecycle ends with each
        // test.
        mController.pause().stop().destroy();
    }

    /**
     * Formats the local date the given number of days back, such as 2 for the day before
     * yesterday, in DateFormatter's stored form.
     */
    private static String daysBack(int days) {
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_MONTH, -days);
        return DateFormatter.getFormattedDate(day);
    }

    /**
     * Counts every dialog shown so far, closed ones included, whose message is the logbook
     * warning; dialogs without a message view are skipped before the cast.
     */
    private static long warnings(DriverActivity activity) {
        String message = activity.getString(R.string.toast_logbook_violation);
        return ShadowDialog.getShownDialogs().stream().filter(dialog -> dialog.findViewById(android.R.id.message) != null
                && message.equals(((TextView) dialog.findViewById(android.R.id.message)).getText().toString())).count();
    }

    @Test
    public void twoUnsignedEarlierLogsWarnOnceAndSigningThemLetsLogoutGoOn() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        new CredentialsHelper(app).markLoginPass();
        new PreferencesHelper(app).setCurrentSignature("file:///signature.png");
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        // Two earlier logs, two days and one day back, are stored before the activity starts so
        // its start-up check finds them.
        for (int days : new int[]{2, 1}) {
            DatabaseProvider.getInstance().getDailyLogDao().create(new DailyLog(1L, daysBack(days)));
        }
        mController = Robolectric.buildActivity(DriverActivity.class).setup();
        DriverActivity activity = mController.get();
        FleetServerRule.await(() -> activity.getCurrentFragment() instanceof DrivingFragment && warnings(activity) == 1);
        // A state change after the warning must not raise it again, so the count is checked once
        // more after the looper runs.
        RulesHolder.getInstance().setCurrentState(DriverState.OffDuty);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, warnings(activity));

        // The warning is the latest dialog; its positive button leads to the daily logs screen.
        Dialog warning = ShadowDialog.getLatestDialog();
        ((AlertDialog) warning).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.getCurrentFragment() instanceof DailyLogsFragment);
        ViewGroup lines = activity.findViewById(R.id.lyt_lines);
        for (int days : new int[]{1, 2}) {
            String date = DateFormatter.getDateFormatForTextView(DateFormatter.getDateFromDateStr(daysBack(days)));
            // The list's first two children come before the logs, so the log one day back is child
            // 2 and the one two days back is child 3; each tap turns its line from not signed to
            // signed.
            TextView line = (TextView) lines.getChildAt(days + 1);
            assertEquals(activity.getString(R.string.daily_log_not_signed, date), line.getText().toString());
            line.performClick();
            assertEquals(activity.getString(R.string.daily_log_signed, date), line.getText().toString());
        }
        // Both signatures must reach the database, not only the line texts.
        assertEquals(2, DatabaseProvider.getInstance().getDailyLogDao().queryForEq("signed", true).size());

        activity.findViewById(R.id.menu_log_out).performClick();
        // Logout can take more than one looper pass, so the test polls until the activity is
        // finishing; with both logs signed no second warning appears.
        FleetServerRule.await(activity::isFinishing);
        assertNull(new CredentialsHelper(app).getUserId());
        assertEquals(1, warnings(activity));
    }
}

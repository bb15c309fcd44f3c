/*
 * Checks that confirming the on-duty note dialog on the local-radius dashboard changes the driver
 * state and stores the note. The test first fills shared singletons (PreferencesHelper cycle type,
 * NetworkProvider login, RulesHolder user and state) so that DrivingFragment.getDashboard returns
 * LocalRadiusDriving. It then clicks on-duty, waits for the dialog, enters a note and confirms.
 * Finally it reads the newest DailyLogEntry of the current daily log from DatabaseProvider.
 */
package com.syrabex.gorillatracks.driverscreens.driving;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.app.gorillasafety.R;
import com.syrabex.gorillatrack.model.database.CycleRule;
import com.syrabex.gorillatrack.model.database.DailyLogEntry;
import com.syrabex.gorillatrack.model.database.DriverState;
import com.syrabex.gorillatracks.ContentFragment;
import com.syrabex.gorillatracks.LeftMenuTest.MenuActivity;
import com.syrabex.gorillatracks.helpers.DrivingFragmentHelper;
import com.syrabex.gorillatracks.services.database.DatabaseProvider;
import com.syrabex.gorillatracks.services.network.NetworkProvider;
import com.syrabex.gorillatracks.services.rules.PreferencesHelper;
import com.syrabex.gorillatracks.services.rules.RulesHolder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class LocalRadiusDrivingTest {

    @Test
    public void localRadiusDashboardRecordsTheSwitchWithTheDialogsNote() throws Exception {
        MenuActivity activity = Robolectric.buildActivity(MenuActivity.class).setup().get();
        // The cycle type has to be stored before getDashboard is called, because the assertTrue
        // below requires that call to return LocalRadiusDriving.
        new PreferencesHelper(activity).setLastCycleType(CycleRule.LOCAL_RADIUS);
        NetworkProvider.getProvider().setLoginData(5L, 1L);
        RulesHolder.getInstance().setCurrentUserId(5L);
        // Starting from OffDuty makes the OnDuty state asserted later a real change that the click
        // produced.
        RulesHolder.getInstance().setCurrentState(DriverState.OffDuty);

        ContentFragment dashboard = DrivingFragment.getDashboard();
        assertTrue(dashboard instanceof LocalRadiusDriving);
        activity.startFragment(dashboard);
        // Runs the main-looper tasks left pending by startFragment, so the dashboard's views exist
        // before findViewById is called.
        shadowOf(Looper.getMainLooper()).idle();

        activity.findViewById(R.id.btn_state_on_duty).performClick();
        Dialog dialog = null;
        // The dialog may show up only after queued work runs, so this polls up to 100 times with
        // 20 ms sleeps, about 2 s in all. If no dialog appears, dialog stays null and the next
        // line throws NullPointerException.
        for (int i = 0; i < 100 && dialog == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
            dialog = ShadowDialog.getLatestDialog();
        }
        ((EditText) dialog.findViewById(R.id.edt_note)).setText("yard check");
        ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Lets the positive button's handler finish before the state and the database are read.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(DriverState.OnDuty, RulesHolder.getInstance().getCurrentState());
        // Ordering by id descending and taking queryForFirst gives the last entry written for the
        // current daily log.
        DailyLogEntry last = DatabaseProvider.getInstance().getDao(DailyLogEntry.class).queryBuilder()
                .orderBy("id", false).where().eq("idDailyLog", DrivingFragmentHelper.getCurrentDailyLog().getId()).queryForFirst();
        assertEquals(DriverState.OnDuty, last.getState());
        assertEquals("yard check", last.getNote());
        // commitNow detaches the dashboard synchronously, so it does not outlive the test.
        activity.getSupportFragmentManager().beginTransaction().remove(dashboard).commitNow();
    }
}

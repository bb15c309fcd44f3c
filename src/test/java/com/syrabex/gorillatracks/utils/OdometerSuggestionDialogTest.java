/*
 * Opens a fully set-up DriverActivity, sets an ELD odometer of 1000 through EldService, and shows
 * the odometer suggestion dialog by broadcast. An entry of 0 leaves the dialog open, while 1250
 * closes it and stores the 250 difference as the OBD2 odometer offset.
 */
package com.syrabex.gorillatracks.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.app.gorillasafety.R;
import com.syrabex.gorillatracks.DriverActivity;
import com.syrabex.gorillatracks.services.eld.EldService;
import com.syrabex.gorillatracks.services.rules.PreferencesHelper;
import com.syrabex.hodinv.eldlib.application.EldApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class OdometerSuggestionDialogTest {

    @Test
    public void suggestedOdometerBecomesTheOffsetFromTheEldOne() {
        ActivityController<DriverActivity> controller = Robolectric.buildActivity(DriverActivity.class).setup();
        DriverActivity activity = controller.get();
        // The service is only constructed, with no create(), and onOdometer is called on it
        // directly.
        Robolectric.buildService(EldService.class).get().onOdometer(1000);

        // setPackage keeps the broadcast inside this app; the idle below delivers it and shows the
        // dialog.
        activity.sendBroadcast(new Intent(EldApplication.ODOMETER_OFFSET_SUGGESTION).setPackage(activity.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText input = dialog.findViewById(R.id.odometer_prompt_text);

        input.setText("0");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // An entry of 0 is refused, so the dialog stays open for another try.
        assertTrue(dialog.isShowing());

        input.setText("1250");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertFalse(dialog.isShowing());
        // 1250 − 1000 = 250; the delta allows for a floating-point offset.
        assertEquals(250, new PreferencesHelper(activity).getOBD2OdometerOffset(), 0.001);
        // Ends the activity's lifecycle so that it does not outlive the test.
        controller.pause().stop().destroy();
    }
}

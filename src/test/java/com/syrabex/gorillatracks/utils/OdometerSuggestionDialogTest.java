package com.syrabex.gorillatracks.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.app.gorillasafety.R;
import com.syrabex.gorillatracks.ContentFragmentHolderTest.HostActivity;
import com.syrabex.gorillatracks.services.eld.EldService;
import com.syrabex.gorillatracks.services.rules.PreferencesHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class OdometerSuggestionDialogTest {

    @Test
    public void enteredOdometerBecomesTheOffsetFromTheEldOne() {
        HostActivity activity = Robolectric.buildActivity(HostActivity.class).setup().get();
        Robolectric.buildService(EldService.class).get().onOdometer(1000);

        DialogHelper.showOdometerSuggestionDialog(activity, false);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText input = dialog.findViewById(R.id.odometer_prompt_text);

        input.setText("0");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(dialog.isShowing());

        input.setText("1250");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertFalse(dialog.isShowing());
        assertEquals(250, new PreferencesHelper(activity).getOBD2OdometerOffset(), 0.001);
    }
}

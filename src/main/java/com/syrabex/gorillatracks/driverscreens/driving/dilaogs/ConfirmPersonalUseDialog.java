package com.syrabex.gorillatracks.driverscreens.driving.dilaogs;

import android.app.Dialog;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.app.gorillasafety.R;
import com.syrabex.gorillatracks.services.rules.RulesHolder;
import com.syrabex.hodinv.eldlib.channel.ConnectionLog;

/**
 * Asks a driver off duty in personal use, when the engine starts, whether personal use goes on.
 * Ending it clears the personal-use flag, so the next motion is recorded as driving.
 */
public class ConfirmPersonalUseDialog extends DialogFragment {

    private String mLocation;

    public static ConfirmPersonalUseDialog createForProlongUse(String location) {
        ConfirmPersonalUseDialog dialog = new ConfirmPersonalUseDialog();
        dialog.mLocation = location;
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        setCancelable(false);
        return new AlertDialog.Builder(requireActivity())
                .setTitle(R.string.dialog_personal_use_title)
                .setMessage(getString(R.string.dialog_personal_use_message, mLocation))
                .setPositiveButton(R.string.dialog_personal_use_continue, null)
                .setNegativeButton(R.string.dialog_personal_use_end, (d, which) -> {
                    RulesHolder.getInstance().setPC(false);
                    ConnectionLog.d("CONNECTION", "Personal use ended at " + mLocation);
                })
                .create();
    }
}

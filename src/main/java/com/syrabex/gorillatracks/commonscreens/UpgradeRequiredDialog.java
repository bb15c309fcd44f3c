/*
 * A dialog fragment showing a fixed title, a message and one OK button.
 */
package com.syrabex.gorillatracks.commonscreens;

import android.app.Dialog;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.app.gorillasafety.R;

/**
 * Tells that the tapped feature is not in the company's subscription.
 */
public class UpgradeRequiredDialog extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Built anew each time the fragment creates its dialog; requireContext needs it attached,
        // and the null listener makes OK just dismiss.
        return new AlertDialog.Builder(requireContext())
                .setTitle(R.string.upgrade_required_title)
                .setMessage(R.string.upgrade_required_message)
                .setPositiveButton(R.string.btn_ok, null)
                .create();
    }
}

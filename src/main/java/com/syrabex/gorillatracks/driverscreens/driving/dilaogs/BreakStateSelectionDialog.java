/*
 * A three-choice dialog whose buttons each call one Callback method.
 */
package com.syrabex.gorillatracks.driverscreens.driving.dilaogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.app.gorillasafety.R;

/**
 * Asks whether the 30-minute break is taken on duty or off duty.
 */
public class BreakStateSelectionDialog extends DialogFragment {

    public interface Callback {
        void onGoOnDuty();

        void onGoOffDuty();

        void onCancel();
    }

    /**
     * Must be set before showing; every button and a cancel call it without a null check.
     */
    private Callback mListener;

    public void setListener(Callback listener) {
        mListener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(requireActivity())
                .setTitle(R.string.dialog_break_title)
                .setPositiveButton(R.string.dialog_break_on_duty, (d, which) -> mListener.onGoOnDuty())
                .setNeutralButton(R.string.dialog_break_off_duty, (d, which) -> mListener.onGoOffDuty())
                .setNegativeButton(R.string.btn_cancel, (d, which) -> mListener.onCancel())
                .create();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        // The Cancel button only dismisses and does not reach here, so each way out calls
        // Callback.onCancel once.
        mListener.onCancel();
    }
}

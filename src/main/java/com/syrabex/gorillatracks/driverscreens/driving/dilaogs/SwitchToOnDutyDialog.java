/*
 * Counts down one minute on a dialog that cannot be cancelled. It switches the driver to On Duty
 * when the countdown ends or the confirm button is tapped, but only if the state is still Driving
 * at that moment. The dialog being shown registers itself in a static field, so other code can
 * stop the countdown and close it through stopAndDismissTimer without holding a reference. The
 * timer is made in onCreateDialog. stopTimer cancels it and is called on every way out: confirm,
 * stay, finish, the outside stop and onDestroy.
 */
package com.syrabex.gorillatracks.driverscreens.driving.dilaogs;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.CountDownTimer;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.app.gorillasafety.R;
import com.syrabex.gorillatrack.model.database.DriverState;
import com.syrabex.gorillatracks.helpers.DrivingDialogHelper;
import com.syrabex.gorillatracks.services.rules.RulesHolder;

/**
 * Tells a driver who has not moved that the status goes to On Duty when the countdown ends.
 * "Stay driving" or any motion (stopAndDismissTimer) keeps Driving.
 */
public class SwitchToOnDutyDialog extends DialogFragment {

    /**
     * In milliseconds; the message shows seconds, so 60,000 appears as 60.
     */
    private static final long COUNTDOWN = 60 * 1000;

    private static SwitchToOnDutyDialog sInstance;

    private String mAddress;
    private CountDownTimer mTimer;

    public static SwitchToOnDutyDialog create(String address) {
        SwitchToOnDutyDialog dialog = new SwitchToOnDutyDialog();
        dialog.mAddress = address;
        return dialog;
    }

    /** The dialog counting down now, or null. */
    public static SwitchToOnDutyDialog getInstance() {
        return sInstance;
    }

    public static void stopAndDismissTimer() {
        if (sInstance != null) {
            sInstance.stopTimer();
            // Dismisses even after the host has saved its state, when a plain dismiss would throw.
            sInstance.dismissAllowingStateLoss();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Set here rather than in create, so only a dialog that has actually been built can be
        // reached from outside.
        sInstance = this;
        setCancelable(false);
        final AlertDialog dialog = new AlertDialog.Builder(requireActivity())
                .setTitle(R.string.dialog_switch_on_duty_title)
                .setMessage(getString(R.string.dialog_switch_on_duty_message, COUNTDOWN / 1000))
                .setPositiveButton(R.string.dialog_switch_on_duty_confirm, (d, which) -> goOnDuty())
                .setNegativeButton(R.string.dialog_switch_on_duty_stay, (d, which) -> stopTimer())
                .create();
        mTimer = new CountDownTimer(COUNTDOWN, 1000) {
            @Override
            public void onTick(long left) {
                // Shows whole seconds, rounded down: 59,400 ms left shows 59.
                dialog.setMessage(getString(R.string.dialog_switch_on_duty_message, left / 1000));
            }

            @Override
            public void onFinish() {
                goOnDuty();
                dismissAllowingStateLoss();
            }
        };
        mTimer.start();
        return dialog;
    }

    private void goOnDuty() {
        stopTimer();
        Context context = getContext();
        // The state is checked again here because the driver may have left Driving while the
        // dialog was up. The application context is passed because the dialog is about to go away.
        if (context != null && RulesHolder.getInstance().getCurrentState() == DriverState.Driving) {
            DrivingDialogHelper.goOnDuty(context.getApplicationContext(), mAddress);
        }
    }

    private void stopTimer() {
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
    }

    @Override
    public void onDestroy() {
        stopTimer();
        // Clears the registry only while it still points here, so an older dialog destroyed late
        // does not unregister a newer one.
        if (sInstance == this) {
            sInstance = null;
        }
        super.onDestroy();
    }
}

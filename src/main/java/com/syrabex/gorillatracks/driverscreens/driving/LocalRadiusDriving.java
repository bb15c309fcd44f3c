/*
 * A dashboard for local-radius cycles built on BaseDrivingFragment. It uses four state buttons,
 * and button index i stands for sStates[i]. A tap runs askForNotesAndLocation. That asks for
 * confirmation, fetches a geo address, shows EnterInfoForLogDialog, and on OK calls switchState to
 * write the daily log. switchState then starts GettingStateTask with the base class's observer.
 * mCurrentState holds the last state given to updateState. Cancels and errors restore that state's
 * highlight, and setResult uses it to draw the header.
 */
package com.syrabex.gorillatracks.driverscreens.driving;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.app.gorillasafety.R;
import com.syrabex.gorillatrack.model.database.DailyLog;
import com.syrabex.gorillatrack.model.database.DriverState;
import com.syrabex.gorillatrack.model.parcelable.RulesFullResult;
import com.syrabex.gorillatracks.driverscreens.driving.dilaogs.DriverStateModifier;
import com.syrabex.gorillatracks.driverscreens.driving.dilaogs.EnterInfoForLogDialog;
import com.syrabex.gorillatracks.driverscreens.driving.tasks.GetGeoInfoTask;
import com.syrabex.gorillatracks.driverscreens.driving.tasks.GettingStateTask;
import com.syrabex.gorillatracks.helpers.DrivingFragmentHelper;
import com.syrabex.gorillatracks.services.rules.RulesHolder;
import com.syrabex.gorillatracks.utils.AlertsToast;
import com.syrabex.gorillatracks.utils.TextViewSwitcher;

import java.sql.SQLException;
import java.util.Arrays;
import java.util.HashMap;

import io.reactivex.observers.ResourceObserver;

/**
 * The dashboard for local-radius cycles: the state buttons and the time left, without the ELD
 * prompts of DrivingFragment.
 */
public class LocalRadiusDriving extends BaseDrivingFragment {

    /**
     * The order must match mStateViews in onCreateView, since both are indexed by the same button
     * position.
     */
    private static final DriverState[] sStates = {DriverState.Driving, DriverState.OnDuty, DriverState.OffDuty, DriverState.SleepingBerth};

    private View mView;
    private View[] mStateViews;
    private DriverState mCurrentState;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.fragment_driving, container, false);
        // The alerts area is looked up in the activity, not in this fragment's view, so the host
        // activity must contain lyt_alerts.
        mAlertsToast = new AlertsToast(getActivity(), (ViewGroup) getActivity().findViewById(R.id.lyt_alerts));
        mStateViews = new View[] {mView.findViewById(R.id.btn_state_driving), mView.findViewById(R.id.btn_state_on_duty),
                mView.findViewById(R.id.btn_state_off_duty), mView.findViewById(R.id.btn_state_sleepting)};
        // Tapping another button passes forceShow false; tapping the selected one passes true,
        // which makes the dialog a note-only prompt.
        TextViewSwitcher.create(mStateViews, 0, new TextViewSwitcher.OnSelected() {
            @Override
            public void onItemSelected(int current) {
                askForNotesAndLocation(sStates[current], false, false, false);
            }

            @Override
            public void onSameItem(int current) {
                askForNotesAndLocation(sStates[current], false, true, false);
            }
        });
        return mView;
    }

    /**
     * A signed log for today takes no switch. forceShow marks a tap on the current state, which
     * only adds a note.
     */
    @Override
    protected void askForNotesAndLocation(final DriverState state, boolean isMovingOfEld, final boolean forceShow, boolean forcePosition) {
        if (!DrivingFragmentHelper.isLogForTodayNotSigned()) {
            // Moves the highlight back to the state held before the tap.
            updateState(mCurrentState);
            return;
        }
        // The address lookup starts only after askForConfirm runs the callback; the dialog then
        // offers the category matching the target state.
        askForConfirm(state, () -> addSubscription(GetGeoInfoTask.createTask(getActivity()), new ResourceObserver<GetGeoInfoTask.GeoAddress>() {
            @Override
            public void onNext(GetGeoInfoTask.GeoAddress address) {
                EnterInfoForLogDialog dialog = EnterInfoForLogDialog.createBase(DriverStateModifier.getModifier(state), forceShow, false);
                dialog.setup(address.value, new EnterInfoForLogDialog.OnValues() {
                    @Override
                    public void OnValuesConfirmed(String location, String note, HashMap<DriverStateModifier, Boolean> modifiers,
                                                  boolean isUserClickedToSameSate, boolean isBreakButton) {
                        // isUserClickedToSameSate becomes switchState's same flag, so a tap on the
                        // current state adds a note without changing state.
                        switchState(state, location, note, modifiers, isUserClickedToSameSate);
                    }

                    @Override
                    public void OnCancel() {
                        // Cancelling the dialog keeps the old state and its highlight.
                        updateState(mCurrentState);
                    }
                });
                dialog.show(getFragmentManager(), LocalRadiusDriving.class.getName());
            }

            @Override
            public void onError(Throwable e) {
                // A failed address lookup shows no dialog and restores the highlight.
                updateState(mCurrentState);
            }

            @Override
            public void onComplete() {
            }
        }));
    }

    /**
     * A same-state confirm appends the note to the current entry. Otherwise the entry is updated
     * or created and RulesHolder gets the new state. In both cases, and even after an SQLException
     * is passed to handleError, GettingStateTask is subscribed so the dashboard recomputes.
     */
    private void switchState(DriverState state, String location, String note, HashMap<DriverStateModifier, Boolean> modifiers, boolean same) {
        try {
            DailyLog log = DrivingFragmentHelper.getCurrentDailyLog();
            if (same) {
                DrivingFragmentHelper.addNoteToCurrentDrivingState(location, note, log, false);
            } else {
                DrivingFragmentHelper.updateCurrentDailyLogEntryOrCreateNew(location, note, modifiers, log, getActivity(), state, false);
                RulesHolder.getInstance().setCurrentState(state);
            }
        } catch (SQLException e) {
            handleError(e, null);
        }
        addSubscription(GettingStateTask.createTask(), getDriverStateResourceObserver());
    }

    @Override
    protected void updateState(DriverState driverState) {
        mCurrentState = driverState;
        // A state not among the four gives index -1 here.
        TextViewSwitcher.setSelected(mStateViews, Arrays.asList(sStates).indexOf(driverState));
    }

    @Override
    protected void setResult(RulesFullResult rulesFullResult) {
        mAlertsToast.update(rulesFullResult.getAlerts(), rulesFullResult.getViolations());
        // The header is drawn with mCurrentState, the last value stored by updateState, not a
        // state read from the result.
        DrivingFragmentHelper.updateUpperAndCollapsed(getActivity(), mView, mCurrentState, rulesFullResult);
    }
}

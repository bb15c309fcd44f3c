/*
 * Callbacks a dashboard implements to receive the outcome of a state-switch dialog: the confirmed
 * values, a cancel, or a request to show the dialog.
 */
package com.syrabex.gorillatracks.driverscreens.driving.manager;

import com.syrabex.gorillatrack.model.database.DriverState;
import com.syrabex.gorillatracks.driverscreens.driving.dilaogs.DriverStateModifier;

import java.util.HashMap;

public interface ValuesListener {

    void OnValuesConfirmed(String location, String note, HashMap<DriverStateModifier, Boolean> modifiers,
                           boolean isUserClickedToSameSate, boolean isBreakButton, DriverState nextState);

    void onCancel();

    void showStateSwitchDialog(boolean isUserClickedToSameSate, DriverState nextState);
}

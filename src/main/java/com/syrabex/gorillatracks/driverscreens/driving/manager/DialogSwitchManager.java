/*
 * Keeps one ValuesListener in a lazily created, process-wide instance and relays dialog answers to
 * it. Registering replaces any previous listener, and with none registered each call is silently
 * dropped.
 */
package com.syrabex.gorillatracks.driverscreens.driving.manager;

import com.syrabex.gorillatrack.model.database.DriverState;
import com.syrabex.gorillatracks.driverscreens.driving.dilaogs.DriverStateModifier;

import java.util.HashMap;

/**
 * Hands an answer given to a dashboard that has left the screen to the dashboard registered last.
 */
public class DialogSwitchManager {

    private static DialogSwitchManager mInstance;

    private ValuesListener mListener;

    /**
     * Synchronized so that concurrent first calls build only one instance.
     */
    public static synchronized DialogSwitchManager getmInstance() {
        if (mInstance == null) {
            mInstance = new DialogSwitchManager();
        }
        return mInstance;
    }

    /**
     * Passing null empties the slot, after which calls are dropped.
     */
    public void register(ValuesListener listener) {
        mListener = listener;
    }

    public void showStateSwitchDialog(boolean isUserClickedToSameSate, DriverState nextState) {
        if (mListener != null) {
            mListener.showStateSwitchDialog(isUserClickedToSameSate, nextState);
        }
    }

    public void onValuesConfirmed(String location, String note, HashMap<DriverStateModifier, Boolean> modifiers,
                                  boolean isUserClickedToSameSate, boolean isBreakButton, DriverState nextState) {
        if (mListener != null) {
            mListener.OnValuesConfirmed(location, note, modifiers, isUserClickedToSameSate, isBreakButton, nextState);
        }
    }
}

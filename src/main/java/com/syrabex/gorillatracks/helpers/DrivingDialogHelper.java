/*
 * Applies the switch to On Duty on the shared RulesHolder state, and reduces the special-driving
 * flags to one state modifier. goOnDuty clears yard-move status, sets the state, records a
 * location note in AOBRD or ELD wording, and saves a placeholder location, in that order.
 */
package com.syrabex.gorillatracks.helpers;

import android.content.Context;

import com.syrabex.gorillatrack.model.database.DriverState;
import com.syrabex.gorillatracks.GorillaApplication;
import com.syrabex.gorillatracks.driverscreens.driving.dilaogs.DriverStateModifier;
import com.syrabex.gorillatracks.services.position.CoordinatesHelper;
import com.syrabex.gorillatracks.services.rules.DateFormatter;
import com.syrabex.gorillatracks.services.rules.PreferencesHelper;
import com.syrabex.gorillatracks.services.rules.RulesHolder;
import com.syrabex.hodinv.eldlib.channel.ConnectionLog;

public class DrivingDialogHelper {

    /**
     * Yard-move indication is cleared before the state is set, so the new On Duty entry is not
     * tagged as a yard move.
     */
    public static void goOnDuty(Context context, String location) {
        RulesHolder.clearIndicationIfYM(context);
        RulesHolder.getInstance().setYM(false);
        RulesHolder.getInstance().setCurrentState(DriverState.OnDuty);

        PreferencesHelper helper = new PreferencesHelper(GorillaApplication.getmInstance());
        if(helper.getIsAOBRD()) {
            ConnectionLog.d("MNS", "Date : "+ DateFormatter.getCurrentDateTimeString()+ ", method name: goOnDuty" +
                    " Driver state : onduty" +
                    " Note: AOBRD: speed = 0 MPH");
            ConnectionLog.d("CONNECTION", "Automatic status change to ON DUTY - AOBRD");
            RulesHolder.setLocation(location, "AOBRD: speed = 0 MPH");
        } else {
            ConnectionLog.d("MNS", "Date : "+ DateFormatter.getCurrentDateTimeString()+ ", method name: goOnDuty" +
                    " Driver state : onduty" +
                    " Note: ELD: speed = 0 MPH in 5 mins");
            ConnectionLog.d("CONNECTION", "Automatic status change to ON DUTY - ELD");
            RulesHolder.setLocation(location, "ELD: speed = 0 MPH in 5 mins");
        }

        // Uses the application context rather than the caller's context, so the placeholder
        // location is saved even when called from an activity that is closing.
        CoordinatesHelper.saveDummyLocationOnStateChange(GorillaApplication.getmInstance().getApplicationContext(), DriverState.OnDuty);
    }

    /**
     * The first true flag in parameter order wins; for example, personal use and yard moves both
     * true gives DRIVING_PERSONAL_USE, and all false gives NONE.
     */
    public static DriverStateModifier getStateModifier(
            boolean drivingPersonalUse,
            boolean drivingYardMoves,
            boolean drivingYmOil,
            boolean adverseDrivingCondition,
            boolean drivingYmAor,
            boolean currentDrivingAgAor
    ) {
        if (drivingPersonalUse) {
            return DriverStateModifier.DRIVING_PERSONAL_USE;
        } else if (drivingYardMoves) {
            return DriverStateModifier.DRIVING_YARD_MOVES;
        } else if (drivingYmOil) {
            return DriverStateModifier.OIL_FIELD_EXEMPTION;
        } else if (adverseDrivingCondition) {
            return DriverStateModifier.ADVERSE_DRIVING_CONDITION;
        } else if(drivingYmAor) {
            // The yard-move flag for this mode maps to the same modifier as plain yard moves.
            return DriverStateModifier.DRIVING_YARD_MOVES;
        } else if (currentDrivingAgAor) {
            return DriverStateModifier.AG_EXEMPTION;
        }
        return DriverStateModifier.NONE;
    }
}

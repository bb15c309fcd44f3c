package com.syrabex.gorillatracks.driverscreens.driving.dilaogs;

import com.syrabex.gorillatrack.model.database.DriverState;

/**
 * The special categories a duty-status entry can carry.
 */
public enum DriverStateModifier {
    DRIVING_PERSONAL_USE,
    DRIVING_YARD_MOVES,
    OIL_FIELD_EXEMPTION,
    ADVERSE_DRIVING_CONDITION,
    NON_DOT_TRIP,
    AG_EXEMPTION,
    NONE;

    /** The category offered with a switch to the state: yard moves on duty, personal use off duty. */
    public static DriverStateModifier getModifier(DriverState state) {
        switch (state) {
            case OnDuty:
                return DRIVING_YARD_MOVES;
            case OffDuty:
                return DRIVING_PERSONAL_USE;
            case Driving:
                return ADVERSE_DRIVING_CONDITION;
            default:
                return NONE;
        }
    }
}

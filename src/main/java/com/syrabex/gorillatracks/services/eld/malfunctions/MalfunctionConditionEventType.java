package com.syrabex.gorillatracks.services.eld.malfunctions;

/** The conditions that malfunction candidates watch. */
public enum MalfunctionConditionEventType {
    IS_IN_DRIVING_MODE,
    IS_IN_PERSONAL_CONVEYANCE,
    /** Whether the ELD gives a valid location. */
    ELD_LOCATION
}

/*
 * Decides whether the positioning compliance malfunction condition holds for one map of condition
 * flags, and writes diagnostic lines to the positioning log while it holds. The constructor hands
 * the code and two condition types to MalfunctionCandidate and sets the inherited delay to one
 * hour. A static helper writes invalid coordinates, but only during one minute out of every ten.
 */
package com.syrabex.gorillatracks.services.eld.malfunctions.candidates;

import com.syrabex.gorillatrack.model.eld.EldMalfunctionCode;
import com.syrabex.gorillatracks.services.eld.malfunctions.MalfunctionCandidate;
import com.syrabex.gorillatracks.services.eld.malfunctions.MalfunctionConditionEventType;
import com.syrabex.gorillatracks.services.eld.malfunctions.logging.MalfunctionLog;
import com.syrabex.gorillatracks.services.eld.malfunctions.logging.MalfunctionLogType;
import com.syrabex.gorillatracks.services.rules.RulesHolder;

import java.util.EnumMap;
import java.util.EnumSet;

import static com.syrabex.gorillatracks.services.eld.malfunctions.MalfunctionConditionEventType.ELD_LOCATION;
import static com.syrabex.gorillatracks.services.eld.malfunctions.MalfunctionConditionEventType.IS_IN_DRIVING_MODE;
import static com.syrabex.gorillatracks.services.eld.malfunctions.MalfunctionConditionEventType.IS_IN_PERSONAL_CONVEYANCE;
import static com.syrabex.gorillatracks.services.eld.malfunctions.logging.MalfunctionLogType.POSITIONING_COMPLIANCE_MALFUNCTION;

public class PositioningMalfunction extends MalfunctionCandidate {

    public PositioningMalfunction() {
        super(null,
                EldMalfunctionCode.POSITIONING_COMPLIANCE_MALFUNCTION,
                EnumSet.of(IS_IN_DRIVING_MODE, ELD_LOCATION));

        // 60 * 60 * 1000 = 3,600,000 ms, which is one hour.
        MALFUNCTION_DELAY = 60 * 60 * 1000;
    }

    @Override
    protected boolean isActive(EnumMap<MalfunctionConditionEventType, Boolean> malfunctionConditions) {
        // A missing entry counts as false, so only an explicit TRUE for driving or for personal
        // conveyance counts.
        final Boolean isInDrivingOrPersonalConveyanceMode =
                Boolean.TRUE.equals(malfunctionConditions.get(IS_IN_DRIVING_MODE)) ||
                        Boolean.TRUE.equals(malfunctionConditions.get(IS_IN_PERSONAL_CONVEYANCE));

        // Only an explicit FALSE marks the location invalid, so a missing ELD_LOCATION entry keeps
        // the condition inactive.
        final Boolean isLocationInvalid = Boolean.FALSE.equals(malfunctionConditions.get(ELD_LOCATION));

        final boolean isActive = isInDrivingOrPersonalConveyanceMode && isLocationInvalid;

        if (isActive) {
            final long deviationInMins = getTotalDurationInMints();

            // To not log too much to the log file, log only every 5 minutes while the malfunction is active
            if (deviationInMins%5 == 0) {
                // The test is on the total minutes, so calls at 0, 5, 10 minutes and so on log a
                // block. Several calls within such a minute each log one.
                logMalfunctionDetails(malfunctionConditions);
            }
        }

        return isActive;
    }

    @Override
    public EldMalfunctionCode getDefaultCode() {
        return EldMalfunctionCode.POSITIONING_COMPLIANCE_MALFUNCTION;
    }

    private void logMalfunctionDetails(EnumMap<MalfunctionConditionEventType, Boolean> malfunctionConditions) {
        logAppVersion(POSITIONING_COMPLIANCE_MALFUNCTION);
        log("Total error time -->", "" + getTotalDurationInMints());
        log("Driver status -->", RulesHolder.getInstance().getCurrentState().getNetworkName());
        // The appended \n leaves a blank line after the state line, because appendLog adds its own
        // line separator.
        log("Driving state -->", Boolean.TRUE.equals(malfunctionConditions.get(IS_IN_DRIVING_MODE)) + "\n");
        log("PC state -->", Boolean.TRUE.equals(malfunctionConditions.get(IS_IN_PERSONAL_CONVEYANCE)) + "\n");
    }

    private void log(String title, String message) {
        MalfunctionLog.d(POSITIONING_COMPLIANCE_MALFUNCTION, title, message);
    }

    public static void logInvalidLocation(double lat, double lng) {
        // Integer division gives whole minutes since the epoch. For example, 659,999 ms gives 10
        // and logs, while 660,000 ms gives 11 and is skipped. Every call within a logging minute
        // writes a line.
        final long minutesSinceEpoch = System.currentTimeMillis() / 60000L;
        // Log only every 10 mins
        if (minutesSinceEpoch % 10 == 0) {
            MalfunctionLog.d(POSITIONING_COMPLIANCE_MALFUNCTION, "Invalid location",
                    String.format("Lat: %s Lng: %s", lat, lng));
        }
    }
}

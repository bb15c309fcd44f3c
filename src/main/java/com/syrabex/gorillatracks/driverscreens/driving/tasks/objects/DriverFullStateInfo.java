/*
 * Immutable bundle of what the dashboard needs in one delivery: the driver's state, the full rules
 * result and the personal-use flag, as GettingStateTask builds it.
 */
package com.syrabex.gorillatracks.driverscreens.driving.tasks.objects;

import com.syrabex.gorillatrack.model.database.DriverState;
import com.syrabex.gorillatrack.model.parcelable.RulesFullResult;

public class DriverFullStateInfo {

    private final DriverState mDriverState;
    private final RulesFullResult mAllRulesResult;
    private final boolean mPersonalUse;

    /**
     * No argument is checked; a null state or result is kept as given.
     */
    public DriverFullStateInfo(DriverState driverState, RulesFullResult allRulesResult, boolean personalUse) {
        mDriverState = driverState;
        mAllRulesResult = allRulesResult;
        mPersonalUse = personalUse;
    }

    public DriverState getDriverState() {
        return mDriverState;
    }

    public RulesFullResult getAllRulesResult() {
        return mAllRulesResult;
    }

    public boolean isPersonalUse() {
        return mPersonalUse;
    }
}

package com.syrabex.gorillatracks.driverscreens.driving.tasks;

import com.syrabex.gorillatracks.helpers.DrivingFragmentHelper;
import com.syrabex.gorillatracks.services.database.DatabaseProvider;

import java.sql.SQLException;

import io.reactivex.Observable;

public class ViolationCheckTask {

    /** Emits whether any of the current driver's daily logs before today is not signed. */
    public static Observable<Boolean> createTask() {
        return Observable.fromCallable(ViolationCheckTask::hasUnsignedEarlierLogs);
    }

    /** Whether any of the current driver's daily logs before today is not signed: the dashboard's pending logs. */
    public static boolean hasUnsignedEarlierLogs() throws SQLException {
        return !DrivingFragmentHelper.getPendingDailyLogs(DatabaseProvider.getInstance().getDailyLogDao().queryBuilder()).isEmpty();
    }
}

package com.syrabex.gorillatracks.driverscreens.driving.tasks;

import com.syrabex.gorillatracks.services.database.DatabaseProvider;
import com.syrabex.gorillatracks.services.rules.DateFormatter;
import com.syrabex.gorillatracks.services.rules.RulesHolder;

import java.sql.SQLException;

import io.reactivex.Observable;

public class ViolationCheckTask {

    /** Emits whether any of the current driver's daily logs before today is not signed. */
    public static Observable<Boolean> createTask() {
        return Observable.fromCallable(ViolationCheckTask::hasUnsignedEarlierLogs);
    }

    /** Whether any of the current driver's daily logs before today is not signed. */
    public static boolean hasUnsignedEarlierLogs() throws SQLException {
        return DatabaseProvider.getInstance().getDailyLogDao().queryBuilder().where()
                .eq("idDriver", RulesHolder.getInstance().getCurrentUserId())
                .and().lt("date", DateFormatter.getFormattedDate(RulesHolder.getInstance().getCalendar()))
                .and().eq("signed", false)
                .countOf() > 0;
    }
}

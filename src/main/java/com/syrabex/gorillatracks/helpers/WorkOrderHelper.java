package com.syrabex.gorillatracks.helpers;

import com.syrabex.gorillatracks.services.rules.DateFormatter;

import java.util.Calendar;

/**
 * Date rules of the mechanic's work orders, whose dates are "yyyy-MM-dd" strings.
 */
public class WorkOrderHelper {

    public static boolean isDateInstalled(String date) {
        return DateFormatter.getDateFromDateStr(date) != null;
    }

    /**
     * The repair may not begin before the work order was reported nor end before it began.
     * Dates not set yet are not checked.
     */
    public static boolean isCorrectDate(String beginDate, String endDate, String createDate) {
        Calendar begin = DateFormatter.getDateFromDateStr(beginDate);
        Calendar end = DateFormatter.getDateFromDateStr(endDate);
        Calendar created = DateFormatter.getDateFromDateStr(createDate);
        return !(begin != null && created != null && begin.before(created))
                && !(end != null && begin != null && end.before(begin))
                && !(end != null && created != null && end.before(created));
    }
}

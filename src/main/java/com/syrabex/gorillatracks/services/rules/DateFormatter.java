/*
 * Formats and parses date texts with a new SimpleDateFormat in the US locale on each call, so no
 * formatter is shared between threads.
 */
package com.syrabex.gorillatracks.services.rules;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Date texts: "yyyy-MM-dd" for stored dates, "MM/dd/yyyy" on screen.
 */
public class DateFormatter {

    private static final String DATE_PATTERN = "yyyy-MM-dd";

    public static String getCurrentDateTimeString() {
        // This uses the device's time zone, unlike getFormattedDate, which follows the calendar's
        // zone.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
    }

    public static String getFormattedDate(Calendar calendar) {
        SimpleDateFormat format = new SimpleDateFormat(DATE_PATTERN, Locale.US);
        // Without this line the text would follow the device's zone, so a late evening in a zone
        // behind the device could print as the next day.
        format.setTimeZone(calendar.getTimeZone());
        return format.format(calendar.getTime());
    }

    /** Reads the "yyyy-MM-dd" date at the start of the text; null when there is none. */
    public static Calendar getDateFromDateStr(String date) {
        try {
            Calendar calendar = Calendar.getInstance();
            // parse stops after the date and ignores any time that follows, giving midnight in the
            // device's zone.
            calendar.setTime(new SimpleDateFormat(DATE_PATTERN, Locale.US).parse(date));
            return calendar;
        } catch (ParseException | NullPointerException e) {
            return null;
        }
    }

    public static String getDateFormatForTextView(Calendar calendar) {
        return calendar == null ? "-" : new SimpleDateFormat("MM/dd/yyyy", Locale.US).format(calendar.getTime());
    }
}

package com.syrabex.gorillatracks.utils;

import android.content.Context;
import android.text.TextUtils;

import com.syrabex.gorillatracks.services.rules.PreferencesHelper;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class GorillaDateUtil {

    /** The "yyyy-MM-dd" day of a time in milliseconds, in the user's time zone when one is set. */
    public static String timstampToDate(Context context, Long millis) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        String timeZone = new PreferencesHelper(context).getCurrentUserTimeZone();
        if (!TextUtils.isEmpty(timeZone)) {
            format.setTimeZone(TimeZone.getTimeZone(timeZone));
        }
        return format.format(new Date(millis));
    }
}

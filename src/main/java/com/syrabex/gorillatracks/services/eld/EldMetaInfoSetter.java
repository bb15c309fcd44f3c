package com.syrabex.gorillatracks.services.eld;

import android.content.Context;

import com.syrabex.gorillatrack.model.database.DailyLogValue;
import com.syrabex.gorillatrack.model.eld.EldData;

/** Stamps a daily-log value with the ELD's last engine hours and odometer. */
public class EldMetaInfoSetter {
    public static void setMetaInfo(Context context, DailyLogValue value) {
        EldData last = EldService.getLastData(context);
        value.setEngineHours(last.getEngineHours());
        value.setOdometer(last.getOdometer());
    }
}

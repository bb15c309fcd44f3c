package com.syrabex.gorillatracks.helpers;

import android.content.Context;
import android.text.TextUtils;

import com.app.gorillasafety.R;
import com.syrabex.gorillatrack.model.database.CycleRule;
import com.syrabex.gorillatrack.model.database.MapMode;
import com.syrabex.gorillatracks.services.rules.DistanceUnit;
import com.syrabex.gorillatracks.services.rules.ExceptionTypes;
import com.syrabex.gorillatracks.services.rules.PreferencesHelper;
import com.syrabex.gorillatracks.services.rules.RulesHolder;
import com.syrabex.gorillatracks.services.rules.VehicleType;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

/**
 * The setup screen's lookups in its parallel value/label arrays, and the store of its choices.
 */
public class SetupRulesHelper {

    /** The index of value in values, or -1. */
    public static int searchIn(String value, String[] values) {
        for (int i = 0; i < values.length; i++) {
            if (values[i].equals(value)) {
                return i;
            }
        }
        return -1;
    }

    public static boolean contains(String value, String[] values) {
        return searchIn(value, values) >= 0;
    }

    /** The labels of the exceptions, comma separated; "" for none. */
    public static CharSequence setExceptionText(EnumSet<ExceptionTypes> exceptions, Context context) {
        String[] values = context.getResources().getStringArray(R.array.exceptions_values);
        String[] labels = context.getResources().getStringArray(R.array.exceptions_labels);
        List<String> texts = new ArrayList<>();
        for (ExceptionTypes exception : exceptions) {
            texts.add(labels[searchIn(exception.name(), values)]);
        }
        return TextUtils.join(", ", texts);
    }

    /**
     * Stores the choices the hours-of-service rules read; a new cycle rule is also marked changed
     * until the next logout.
     */
    public static void saveSettings(EnumSet<ExceptionTypes> exceptions, CycleRule cycleRule, VehicleType vehicleType,
                                    DistanceUnit distanceUnit, MapMode mapMode, Context context) {
        PreferencesHelper helper = new PreferencesHelper(context);
        if (helper.getLastCycleType() != cycleRule) {
            RulesHolder.getInstance().setCycleChanged(true);
        }
        helper.setLastCycleType(cycleRule);
        helper.setLastExceptions(exceptions);
        helper.setLastVehicleType(vehicleType);
        helper.setDistanceUnit(distanceUnit);
        helper.setMapMode(mapMode.ordinal());
    }
}

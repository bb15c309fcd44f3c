/*
 * Maps names sent by the fleet server to display labels. A name is looked up, ignoring case, in a
 * string-array of values, and the entry at the same index of a parallel labels array is returned.
 * One lazily created instance holds the application's Resources.
 */
package com.syrabex.gorillatracks.utils;

import android.content.res.Resources;

import com.app.gorillasafety.R;
import com.syrabex.gorillatracks.GorillaApplication;
import com.syrabex.gorillatracks.services.rules.VehicleType;

/**
 * Display titles for the values the fleet server sends as names.
 */
public class EnumTitleMatcher {

    private static EnumTitleMatcher sInstance;

    private final Resources mResources;

    private EnumTitleMatcher(Resources resources) {
        mResources = resources;
    }

    public static synchronized EnumTitleMatcher getInstance() {
        if (sInstance == null) {
            // Built from the application object, so the held Resources don't belong to any one
            // screen.
            sInstance = new EnumTitleMatcher(GorillaApplication.getmInstance().getResources());
        }
        return sInstance;
    }

    public String getVehicleTypeName(VehicleType type) {
        // A null type gives "-", while a null service type is returned unchanged as null because
        // equalsIgnoreCase never matches null.
        return type == null ? "-" : find(type.name(), R.array.vehicle_types_values, R.array.vehicle_types_labels);
    }

    public String getWorkorderServiceTypeText(String serviceType) {
        return find(serviceType, R.array.workorder_service_type_values, R.array.workorder_service_type_labels);
    }

    /**
     * The label at the value's index; a value with no label is shown as it came.
     */
    private String find(String value, int valuesId, int labelsId) {
        String[] values = mResources.getStringArray(valuesId);
        for (int i = 0; i < values.length; i++) {
            // The labels array is read only on a match and needs an entry at every index of the
            // values array; with values {"A","B"} and labels {"x","y"}, input "b" gives "y".
            if (values[i].equalsIgnoreCase(value)) return mResources.getStringArray(labelsId)[i];
        }
        return value;
    }
}

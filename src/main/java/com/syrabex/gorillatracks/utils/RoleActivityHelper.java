package com.syrabex.gorillatracks.utils;

import android.app.Activity;
import android.view.View;

import com.app.gorillasafety.R;

public class RoleActivityHelper {

    /**
     * Opens the first screen of the driver's left menu, the dashboard.
     */
    public static void goToFirstFragment(Activity activity) {
        View dashboard = activity.findViewById(R.id.menu_driving);
        if (dashboard != null) dashboard.performClick();
    }
}

/*
 * Sends one Firebase Analytics event named eventName, with the screen under the standard
 * screen-name parameter and the description under a custom "description" key, using the
 * application instance as context.
 */
package com.syrabex.gorillatracks.utils;

import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.syrabex.gorillatracks.GorillaApplication;

public class FirebaseUtils {

    public static void logEvent(String screen, String description, String eventName) {
        Bundle params = new Bundle();
        params.putString(FirebaseAnalytics.Param.SCREEN_NAME, screen);
        params.putString("description", description);
        FirebaseAnalytics.getInstance(GorillaApplication.getmInstance()).logEvent(eventName, params);
    }
}

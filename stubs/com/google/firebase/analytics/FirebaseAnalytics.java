/*
 * Stand-in for Firebase Analytics: appends each event, with its parameters, as a line to the
 * app's file analytics-events.log instead of sending it.
 */
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

public final class FirebaseAnalytics {

    public static final String LOG_FILE = "analytics-events.log";

    public static final class Param {
        public static final String SCREEN_NAME = "screen_name";
    }

    private final File mFile;

    private FirebaseAnalytics(Context context) {
        mFile = new File(context.getFilesDir(), LOG_FILE);
    }

    public static FirebaseAnalytics getInstance(Context context) {
        return new FirebaseAnalytics(context.getApplicationContext());
    }

    /**
     * A null params bundle throws NullPointerException at keySet in this stub, whereas Firebase's
     * logEvent accepts null parameters.
     */
    public void logEvent(String name, Bundle params) {
        StringBuilder line = new StringBuilder(name);
        for (String key : params.keySet()) {
            line.append(' ').append(key).append('=').append(params.get(key));
        }
        synchronized (FirebaseAnalytics.class) {
            try (FileWriter writer = new FileWriter(mFile, true)) {
                writer.write(line.append('\n').toString());
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}

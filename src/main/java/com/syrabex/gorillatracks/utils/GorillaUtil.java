package com.syrabex.gorillatracks.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import androidx.core.util.Pair;

import com.app.gorillasafety.R;

import java.util.List;
import java.util.Locale;

public class GorillaUtil {

    public static final String FLEET_OPS_LINK = "https://client.fleetportal.example/fleet-ops";

    /** Signal strength at one metre, used when a device does not report its own. */
    private static final int DEFAULT_TX_POWER = -59;

    /**
     * Opens the link in the browser with the parameters (the token among them) added as its query.
     */
    public static void openBrowserWithToken(Context context, String link, List<Pair<String, String>> params) {
        Uri.Builder builder = Uri.parse(link).buildUpon();
        for (Pair<String, String> param : params) {
            builder.appendQueryParameter(param.first, param.second);
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, builder.build());
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * The distance in metres estimated from the signal strength, with one decimal.
     */
    public static String getRange(int rssi) {
        return String.format(Locale.US, "%.1f", Math.pow(10.0, (DEFAULT_TX_POWER - rssi) / 20.0));
    }

    public static boolean hasGPSDevice(Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_LOCATION_GPS);
    }

    public static void showNoGpsDialog(Activity activity) {
        DialogHelper.showAlert(activity, activity.getString(R.string.error), activity.getString(R.string.no_gps_device));
    }
}

/*
 * Static helpers that reach the device's Bluetooth adapter through the system service and check or
 * request the runtime scan and connect permissions. isBluetoothEnabled builds on
 * getBluetoothAdapter, and the permission check and the request share one permission list, so they
 * always cover the same pair.
 */
package com.syrabex.gorillatracks.utils;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.ActivityCompat;

public class BluetoothHelper {
    /**
     * Request code sent with the permission request; the answer arrives later in the activity's
     * permission-result callback with this code, which is how it is matched.
     */
    private static final int REQUEST_BLUETOOTH_PERMISSION = 31;

    /** The device's adapter, or null when it has none. */
    public static BluetoothAdapter getBluetoothAdapter(Context context) {
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        return manager != null ? manager.getAdapter() : null;
    }

    /**
     * Returns false both when the device has no adapter and when Bluetooth is switched off, so
     * callers cannot tell these cases apart.
     */
    public static boolean isBluetoothEnabled(Context context) {
        BluetoothAdapter adapter = getBluetoothAdapter(context);
        return adapter != null && adapter.isEnabled();
    }

    public static void askBluetoothPermission(Activity activity) {
        ActivityCompat.requestPermissions(activity, bluetoothPermissions(), REQUEST_BLUETOOTH_PERMISSION);
    }

    public static boolean isBluetoothPermissionGranted(Context context) {
        // Below Android 12 these permissions are not requested at runtime, so access counts as
        // granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // Both permissions must be granted.
            for (String permission : bluetoothPermissions()) {
                if (context.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Builds a new array on each call.
     */
    private static String[] bluetoothPermissions() {
        return new String[] {
            Manifest.permission.BLUETOOTH_SCAN,
            Manifest.permission.BLUETOOTH_CONNECT
        };
    }
}

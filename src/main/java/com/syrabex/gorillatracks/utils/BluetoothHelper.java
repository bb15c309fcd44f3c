package com.syrabex.gorillatracks.utils;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

public class BluetoothHelper {
    public static boolean isBluetoothEnabled(Context context) {
        BluetoothAdapter adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        return adapter != null && adapter.isEnabled();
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

    private static String[] bluetoothPermissions() {
        return new String[] {
            Manifest.permission.BLUETOOTH_SCAN,
            Manifest.permission.BLUETOOTH_CONNECT
        };
    }
}

/*
 * Stand-in for TedPermission 2.x (not served): asks Android's own permission check and reports
 * all granted, or the denied ones (showing the denied message), without a request screen.
 */
package com.gun0912.tedpermission;

import android.content.Context;
import android.content.pm.PackageManager;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

public class TedPermission {

    public static Builder with(Context context) {
        return new Builder(context);
    }

    public static boolean isGranted(Context context, String... permissions) {
        return denied(context, permissions).isEmpty();
    }

    private static List<String> denied(Context context, String... permissions) {
        List<String> denied = new ArrayList<>();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                denied.add(permission);
            }
        }
        return denied;
    }

    public static class Builder {
        private final Context mContext;
        private PermissionListener mListener;
        private CharSequence mDeniedMessage;
        private String[] mPermissions = new String[0];

        private Builder(Context context) {
            mContext = context;
        }

        public Builder setPermissionListener(PermissionListener listener) {
            mListener = listener;
            return this;
        }

        public Builder setDeniedMessage(CharSequence deniedMessage) {
            mDeniedMessage = deniedMessage;
            return this;
        }

        public Builder setPermissions(String... permissions) {
            mPermissions = permissions;
            return this;
        }

        public void check() {
            // With no permissions set, this stub reports all granted at once, whereas
            // TedPermission throws IllegalArgumentException when permissions or the listener are
            // missing.
            List<String> denied = denied(mContext, mPermissions);
            if (denied.isEmpty()) {
                mListener.onPermissionGranted();
                return;
            }
            if (mDeniedMessage != null) {
                Toast.makeText(mContext, mDeniedMessage, Toast.LENGTH_LONG).show();
            }
            mListener.onPermissionDenied(denied);
        }
    }
}

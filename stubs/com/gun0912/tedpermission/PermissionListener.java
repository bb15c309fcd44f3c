package com.gun0912.tedpermission;

import java.util.List;

/** Stand-in for TedPermission 2.x's PermissionListener. */
public interface PermissionListener {
    void onPermissionGranted();

    void onPermissionDenied(List<String> deniedPermissions);
}

/*
 * Tells whether the app, or the process calling into it, holds either location permission, fine or
 * coarse.
 */
package com.calravik.retail.android.internal.util;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;

public final class PermissionChecker {

    private PermissionChecker() {
    }

    public static boolean hasLocationPermission(Context context) {
        // Either permission is enough, so coarse alone passes even though it gives only an
        // approximate location.
        return context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }
}

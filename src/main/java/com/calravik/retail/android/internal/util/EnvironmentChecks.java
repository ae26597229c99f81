package com.calravik.retail.android.internal.util;

import android.content.Context;
import android.content.pm.PackageManager;

public final class EnvironmentChecks {

    private EnvironmentChecks() {
    }

    /** Whether the device can tell its location at all. */
    public static boolean isSupported(Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_LOCATION);
    }
}

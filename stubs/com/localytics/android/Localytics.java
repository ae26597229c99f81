// Stand-in for the Localytics SDK (com.localytics.android), which no registry serves.
// It sends nothing: it keeps what the app hands it, so that a test can read it back.
package com.localytics.android;

import android.app.Application;

public final class Localytics {

    private static String appKey;

    private Localytics() {
    }

    public static void autoIntegrate(Application application, String localyticsKey) {
        appKey = localyticsKey;
    }

    public static String getAppKey() {
        return appKey;
    }

    static final class Log {

        private static final String TAG = "Localytics";

        static void v(String message) {
            android.util.Log.v(TAG, message);
        }

        static void e(String message, Throwable throwable) {
            android.util.Log.e(TAG, message, throwable);
        }
    }
}

// Stand-in for the Localytics SDK (com.localytics.android), which no registry serves.
// It sends nothing: it keeps what the app hands it, so that a test can read it back.
package com.localytics.android;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class Localytics {

    private static String appKey;
    private static String pushRegistrationId;
    private static String pushSenderId;
    private static final List<String> taggedEvents = new ArrayList<String>();

    private Localytics() {
    }

    public static void autoIntegrate(Application application, String localyticsKey) {
        appKey = localyticsKey;
    }

    public static String getAppKey() {
        return appKey;
    }

    public static void setPushRegistrationId(String registrationId) {
        pushRegistrationId = registrationId;
    }

    public static String getPushRegistrationId() {
        return pushRegistrationId;
    }

    public static void registerPush(String senderId) {
        pushSenderId = senderId;
    }

    public static String getPushSenderId() {
        return pushSenderId;
    }

    public static void tagEvent(String eventName, Map<String, String> attributes) {
        taggedEvents.add(eventName);
    }

    public static void tagScreen(String screen) {
        taggedEvents.add(screen);
    }

    public static List<String> getTaggedEvents() {
        return taggedEvents;
    }

    public static void onNewIntent(Activity activity, Intent intent) {
    }

    public static void handlePushNotificationOpened(Intent intent) {
    }

    /** Whether the message is one of Localytics' own campaigns, which it shows itself: there are none here. */
    public static boolean handleFirebaseMessage(Map<String, String> data) {
        return false;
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

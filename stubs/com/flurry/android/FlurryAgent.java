// Stand-in for the Flurry SDK's FlurryAgent (com.flurry.android), which no registry serves.
// It sends nothing: it keeps the events the app logs, so that a test can read them back.
package com.flurry.android;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class FlurryAgent {

    private static final List<String> loggedEvents = new ArrayList<String>();

    private FlurryAgent() {
    }

    public static void init(Context context, String apiKey) {
    }

    public static void onStartSession(Context context, String apiKey) {
    }

    public static void onEndSession(Context context) {
    }

    public static List<String> getLoggedEvents() {
        return loggedEvents;
    }

    public static void logEvent(String eventId) {
        loggedEvents.add(eventId);
    }

    public static void logEvent(String eventId, Map<String, String> parameters) {
        loggedEvents.add(eventId);
    }

    public static void logEvent(String eventId, Map<String, String> parameters, boolean timed) {
        loggedEvents.add(eventId);
    }

    public static void endTimedEvent(String eventId) {
    }
}

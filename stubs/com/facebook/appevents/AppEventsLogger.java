// Stand-in for the Facebook SDK's AppEventsLogger (com.facebook.appevents), which no registry serves.
// It sends nothing: it keeps the events the app logs, so that a test can read them back.
package com.facebook.appevents;

import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

public class AppEventsLogger {

    private static final List<String> loggedEvents = new ArrayList<String>();

    private AppEventsLogger() {
    }

    public static void activateApp(Application application, String applicationId) {
    }

    public static AppEventsLogger newLogger(Context context) {
        return new AppEventsLogger();
    }

    public static List<String> getLoggedEvents() {
        return loggedEvents;
    }

    public void logEvent(String eventName) {
        loggedEvents.add(eventName);
    }

    public void logEvent(String eventName, Bundle parameters) {
        loggedEvents.add(eventName);
    }
}

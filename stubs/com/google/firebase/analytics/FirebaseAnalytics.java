// Stand-in for Firebase Analytics (com.google.firebase.analytics), which no registry serves.
// It sends nothing: it keeps the events the app logs, so that a test can read them back.
package com.google.firebase.analytics;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

public final class FirebaseAnalytics {

    private static FirebaseAnalytics instance;

    private final List<String> loggedEvents = new ArrayList<String>();

    private FirebaseAnalytics() {
    }

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new FirebaseAnalytics();
        }
        return instance;
    }

    public List<String> getLoggedEvents() {
        return loggedEvents;
    }

    public void logEvent(String name, Bundle params) {
        loggedEvents.add(name);
    }

    public void setCurrentScreen(Activity activity, String screenName, String screenClassOverride) {
    }

    public static class Param {
        public static final String ITEM_NAME = "item_name";
        public static final String PRICE = "price";
        public static final String CURRENCY = "currency";
        public static final String QUANTITY = "quantity";
    }
}

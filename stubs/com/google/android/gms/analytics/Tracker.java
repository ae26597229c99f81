// Stand-in for Google Analytics' Tracker (com.google.android.gms.analytics), which no registry serves.
// It sends nothing: it keeps the hits the app sends, each with the screen name it was sent on, so that a test can read them back.
package com.google.android.gms.analytics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Tracker {

    private static final List<Map<String, String>> sentHits = new ArrayList<Map<String, String>>();

    private String screenName;

    Tracker() {
    }

    public static List<Map<String, String>> getSentHits() {
        return sentHits;
    }

    public void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    public void send(Map<String, String> params) {
        Map<String, String> hit = new HashMap<String, String>(params);
        if (screenName != null) {
            hit.put("&cd", screenName);
        }
        sentHits.add(hit);
    }
}

// Stand-in for Adobe Mobile's Analytics (com.adobe.mobile), which no registry serves.
// It sends nothing: it keeps the states the app tracks, so that a test can read them back.
package com.adobe.mobile;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class Analytics {

    private static final List<String> trackedStates = new ArrayList<String>();

    private Analytics() {
    }

    public static List<String> getTrackedStates() {
        return trackedStates;
    }

    public static void trackState(String state, Map<String, Object> contextData) {
        trackedStates.add(state);
    }
}

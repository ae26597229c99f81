// Stand-in for Adobe AppMeasurement's ADMS_Measurement (com.adobe.adms.measurement), which no registry serves.
// It sends nothing: it keeps the states and links the app tracks, so that a test can read them back.
package com.adobe.adms.measurement;

import android.content.Context;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public final class ADMS_Measurement {

    private static ADMS_Measurement instance;

    private final List<String> tracked = new ArrayList<String>();

    private ADMS_Measurement() {
    }

    public static synchronized ADMS_Measurement sharedInstance(Context context) {
        return sharedInstance();
    }

    public static synchronized ADMS_Measurement sharedInstance() {
        if (instance == null) {
            instance = new ADMS_Measurement();
        }
        return instance;
    }

    public List<String> getTracked() {
        return tracked;
    }

    public void configureMeasurement(String reportSuiteIds, String trackingServer) {
    }

    public void setDebugLogging(boolean debugLogging) {
    }

    public void setOfflineTrackingEnabled(boolean enabled) {
    }

    public void setOfflineLimit(int limit) {
    }

    public void startActivity(Context context) {
    }

    public void stopActivity() {
    }

    public void trackAppState(String state) {
        tracked.add(state);
    }

    public void trackAppState(String state, Hashtable<String, Object> contextData) {
        tracked.add(state);
    }

    /**
     * Keeps only the link name, while the library sends the link with its context data and
     * variables.
     */
    public void trackLink(String linkUrl, String linkType, String linkName, Hashtable<String, Object> contextData,
            Hashtable<String, Object> variables) {
        tracked.add(linkName);
    }
}

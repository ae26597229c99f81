/*
 * Forwards app analytics to the Adobe measurement library through its shared instance. The
 * constructor configures that instance once. Resume and pause then bracket each activity with
 * startActivity and stopActivity. trackEvent turns each event, except "Article Viewed", into an
 * app-state or link call that carries the event's parameters.
 */
package com.alvavex.svenbenny.applib.analytics;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.adobe.adms.measurement.ADMS_Measurement;
import com.alvavex.svenbenny.mibkit.events.AnalyticsEvent;

import java.util.Hashtable;
import java.util.Map;

public class AdobeTracker implements AnalyticsListener {

    private boolean isEnabled() {
        return enabled;
    }

    private void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    private boolean enabled = false;

    public AdobeTracker(Context context, String aTrackingId, String adobeEnvProps, boolean debugMode) {
        ADMS_Measurement adobeManager = ADMS_Measurement.sharedInstance(context);
        setEnabled(debugMode);
        adobeManager.configureMeasurement(aTrackingId, adobeEnvProps);
        adobeManager.setDebugLogging(false);
    }
    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {

    }

    @Override
    public void onActivityResumed(Activity activity) {
        ADMS_Measurement instance = ADMS_Measurement.sharedInstance(activity);
        // Offline settings are reapplied on every resume, before startActivity, so they are in
        // place while the activity is measured; offline tracking is on only when the constructor
        // got debugMode true.
        instance.setOfflineTrackingEnabled(this.isEnabled());
        instance.setOfflineLimit(10000);
        instance.startActivity(activity);
    }

    @Override
    public void onActivityPaused(Activity activity) {
        // Pairs with startActivity in onActivityResumed, so each pause closes the measurement that
        // the last resume opened.
        ADMS_Measurement.sharedInstance(activity).stopActivity();
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }

    @Override
    public void trackEvent(AnalyticsEvent aEvent) {
        if (!"Article Viewed".equals(aEvent.mEventDescription)) {
            ADMS_Measurement adobeInstance = ADMS_Measurement.sharedInstance();
            // The parameters are copied into a Hashtable for the library calls; a null key or
            // value in them makes put throw.
            Hashtable data = new Hashtable<String, String>();
            for (Map.Entry<String, String> entry : aEvent.mParameters.entrySet()) {
                data.put(entry.getKey(), entry.getValue());
            }
            // A screen tag wins over the description and is sent as a bare app state, without the
            // parameter data.
            if (aEvent.mScreenTag != null) {
                adobeInstance.trackAppState(aEvent.mScreenTag);
            } else if(aEvent.mEventDescription.equals("Link Area")) {
                adobeInstance.trackLink(aEvent.mParameters.get("link"), "o", aEvent.mParameters.get("link type"), data, null);
            } else if ("Article Entered".equals(aEvent.mEventDescription)) {
                // The state is named after the "article" parameter rather than after the
                // description.
                adobeInstance.trackAppState(aEvent.mParameters.get("article"), data);
            } else {
                adobeInstance.trackAppState(aEvent.mEventDescription, data);
            }
        }
    }
}

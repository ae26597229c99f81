package com.alvavex.svenbenny.applib.analytics;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.adobe.a.b.e;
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
        e adobeManager = e.a(context);
        setEnabled(debugMode);
        adobeManager.a(aTrackingId, adobeEnvProps);
        adobeManager.b(false);
    }
    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {

    }

    @Override
    public void onActivityResumed(Activity activity) {
        e instance = e.a(activity);
        instance.a(this.isEnabled());
        instance.a(10000);
        instance.c(activity);
    }

    @Override
    public void onActivityPaused(Activity activity) {
        e.a(activity).b();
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
            e adobeInstance = e.a();
            Hashtable data = new Hashtable<String, String>();
            for (Map.Entry<String, String> entry : aEvent.mParameters.entrySet()) {
                data.put(entry.getKey(), entry.getValue());
            }
            if (aEvent.mScreenTag != null) {
                adobeInstance.d(aEvent.mScreenTag);
            } else if(aEvent.mEventDescription.equals("Link Area")) {
                adobeInstance.a(aEvent.mParameters.get("link"), "o", aEvent.mParameters.get("link type"), data, null);
            } else if ("Article Entered".equals(aEvent.mEventDescription)) {
                adobeInstance.a(aEvent.mParameters.get("article"), data);
            } else {
                adobeInstance.a(aEvent.mEventDescription, data);
            }
        }
    }
}

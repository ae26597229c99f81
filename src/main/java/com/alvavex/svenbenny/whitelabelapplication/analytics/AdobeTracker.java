/*
 * Forwards activity lifecycle callbacks and app analytics events to the Adobe Mobile SDK. The
 * constructor gives the SDK its context with debug logging off, so the tracker must be built
 * before any callbacks arrive. Resume and pause start and pause lifecycle collection; the other
 * lifecycle callbacks do nothing. trackEvent turns each event, except "Article Viewed", into a
 * single Analytics.trackState call.
 */
package com.alvavex.svenbenny.whitelabelapplication.analytics;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.adobe.mobile.Analytics;
import com.adobe.mobile.Config;
import com.alvavex.svenbenny.applib.analytics.AnalyticsListener;
import com.alvavex.svenbenny.mibkit.events.AnalyticsEvent;

import java.util.Hashtable;
import java.util.Map;

public class AdobeTracker implements AnalyticsListener {

    public AdobeTracker(Context context) {
        Config.setContext(context);
        Config.setDebugLogging(false);
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle bundle) {}

    @Override
    public void onActivityStarted(Activity activity) {}

    @Override
    public void onActivityResumed(Activity activity) {
        Config.collectLifecycleData(activity);
    }

    @Override
    public void onActivityPaused(Activity activity) {
        Config.pauseCollectingLifecycleData();
    }

    @Override
    public void onActivityStopped(Activity activity) {}

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {}

    @Override
    public void onActivityDestroyed(Activity activity) {}

    @Override
    public void trackEvent(AnalyticsEvent event) {
	
    	String strEventNameArtViwd = "Article Viewed";    	
    	
		// Events described as "Article Viewed" are dropped entirely and never reach the SDK.
		if (!strEventNameArtViwd.equals(event.mEventDescription)) {
		
			// trackState takes a map with Object values, so the String parameters are copied into
			// one.
			Hashtable<String, Object> eventParams = new Hashtable<String, Object>();
		    for (Map.Entry<String, String> entry : event.mParameters.entrySet()) {
		        eventParams.put(entry.getKey(), entry.getValue());
		    }
	
		    // A screen tag wins over the description and is sent with no parameters.
		    if (event.mScreenTag != null) {
		        Analytics.trackState(event.mScreenTag, null);
		    } else if ("Article Entered".equals(event.mEventDescription)) {
		        // For example, an "Article Entered" event whose "article" parameter is "Budget" is
		        // tracked as state "Budget", with all its parameters attached.
		        Analytics.trackState(event.mParameters.get("article"), eventParams);
		    } else{
		         Analytics.trackState(event.mEventDescription, eventParams);
		    }
        }
    }
}

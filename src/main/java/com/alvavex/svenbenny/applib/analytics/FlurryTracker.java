/*
 * Reports events to Flurry and ties a Flurry session to each activity's start and stop. An
 * "Article Entered" event opens a timed "Article Viewed" event. A later "Article Viewed" event
 * that carries a "duration" parameter ends it. Other events log their screen tag or their
 * description.
 */
package com.alvavex.svenbenny.applib.analytics;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.flurry.android.FlurryAgent;
import com.alvavex.svenbenny.mibkit.events.AnalyticsEvent;

public class FlurryTracker implements AnalyticsListener {

    private final String apiKey;

    public FlurryTracker(Context context, String aApiKey) {
        apiKey = aApiKey;
        FlurryAgent.init(context, apiKey);
        // A session opens here as well as on each activity start.
        FlurryAgent.onStartSession(context, apiKey);
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
        FlurryAgent.onStartSession(activity, apiKey);
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
        // Ends the session that the matching onActivityStarted opened.
        FlurryAgent.onEndSession(activity);
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }

    @Override
    public void trackEvent(AnalyticsEvent aEvent) {
        if("Article Entered".equals(aEvent.mEventDescription)) {
            FlurryAgent.logEvent("Article Viewed", aEvent.mParameters, true);
        } else if("Article Viewed".equals(aEvent.mEventDescription)
                && aEvent.mParameters.containsKey("duration")) {
            FlurryAgent.endTimedEvent(aEvent.mEventDescription);
        } else if (aEvent.mScreenTag != null) {
            FlurryAgent.logEvent(aEvent.mScreenTag);
        } else {
            // An "Article Viewed" event that lacks a "duration" parameter and a screen tag also
            // ends up here.
            FlurryAgent.logEvent(aEvent.mEventDescription, aEvent.mParameters);
        }
    }
}

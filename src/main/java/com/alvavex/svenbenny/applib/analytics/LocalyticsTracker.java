/*
 * Forwards app analytics events to Localytics and, when asked at construction, registers for
 * Localytics push. The activity lifecycle callbacks are received but do nothing, so trackEvent is
 * the only path that sends data.
 */
package com.alvavex.svenbenny.applib.analytics;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.localytics.android.Localytics;
import com.alvavex.svenbenny.mibkit.events.AnalyticsEvent;

public class LocalyticsTracker implements AnalyticsListener {

    /**
     * Only the push flag and sender id are read here, and registration happens only when the flag
     * is set and a sender id is given; a null id skips it without any error.
     */
    public LocalyticsTracker(Context context, String aApiKey, String aSenderId, boolean aPushEnabled) {
        if (aPushEnabled && aSenderId != null) {
            Localytics.registerPush(aSenderId);
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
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
        // A screen tag takes priority: an event with mScreenTag set is recorded as a screen view,
        // and its description and parameters are not sent.
        if (aEvent.mScreenTag != null) {
            Localytics.tagScreen(aEvent.mScreenTag);
        } else {
            Localytics.tagEvent(aEvent.mEventDescription, aEvent.mParameters);
        }
    }
}

/*
 * One analytics backend: gets activity lifecycle callbacks and each app event through trackEvent.
 */
package com.alvavex.svenbenny.applib.analytics;

import android.app.Application;

import com.alvavex.svenbenny.mibkit.events.AnalyticsEvent;

public interface AnalyticsListener extends Application.ActivityLifecycleCallbacks {
    void trackEvent(AnalyticsEvent aEvent);
}

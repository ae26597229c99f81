/*
 * Checks the application class that Robolectric runs for the tests. It verifies that the class set
 * the Localytics app key while starting. It also verifies that a listener added to
 * AnalyticsDispatcher receives activity lifecycle callbacks.
 */
package com.alvavex.svenbenny.whitelabelapplication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Bundle;

import com.alvavex.svenbenny.applib.analytics.AnalyticsDispatcher;
import com.alvavex.svenbenny.applib.analytics.AnalyticsListener;
import com.alvavex.svenbenny.mibkit.events.AnalyticsEvent;
import com.localytics.android.Localytics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WhiteLabelApplicationTest {

    @Test
    public void startHandsLocalyticsKeyAndDispatchesActivityCallbacks() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof WhiteLabelApplication);
        // The key must be the one the application gave Localytics during startup.
        assertEquals("mib-reader-localytics-key", Localytics.getAppKey());

        final List<Activity> created = new ArrayList<Activity>();
        // Only onActivityCreated records anything; the other callbacks stay empty, so the list
        // holds exactly the activities created.
        AnalyticsDispatcher.getInstance().addListeners(Collections.<AnalyticsListener>singletonList(new AnalyticsListener() {
            public void trackEvent(AnalyticsEvent aEvent) { }
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) { created.add(activity); }
            public void onActivityStarted(Activity activity) { }
            public void onActivityResumed(Activity activity) { }
            public void onActivityPaused(Activity activity) { }
            public void onActivityStopped(Activity activity) { }
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) { }
            public void onActivityDestroyed(Activity activity) { }
        }));
        Activity activity = Robolectric.buildActivity(Activity.class).create().get();
        // The list must hold this activity and nothing else, so the callback fires once for the
        // creation.
        assertEquals(Collections.singletonList(activity), created);
    }
}

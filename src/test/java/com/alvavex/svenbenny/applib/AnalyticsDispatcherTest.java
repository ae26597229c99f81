/*
 * Checks that an AnalyticsEvent posted on the default EventBus reaches both trackers registered
 * with the AnalyticsDispatcher singleton, each recorded under the name "Article Shared". The
 * Localytics tracker also hands its push sender id to Localytics as it is built. The dispatcher
 * tracks on the bus's background thread, so the test polls for the tag before asserting.
 */
package com.alvavex.svenbenny.applib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.alvavex.svenbenny.applib.analytics.AnalyticsDispatcher;
import com.alvavex.svenbenny.applib.analytics.AnalyticsListener;
import com.alvavex.svenbenny.applib.analytics.FlurryTracker;
import com.alvavex.svenbenny.applib.analytics.LocalyticsTracker;
import com.alvavex.svenbenny.mibkit.events.AnalyticsEvent;
import com.flurry.android.FlurryAgent;
import com.localytics.android.Localytics;

import java.util.Arrays;

import de.greenrobot.event.EventBus;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsDispatcherTest {

    @Test
    public void anEventPostedOnTheBusReachesEachTrackersSdk() throws Exception {
        AnalyticsDispatcher.getInstance().addListeners(Arrays.<AnalyticsListener>asList(
                new FlurryTracker(RuntimeEnvironment.getApplication(), "flurry-key"),
                new LocalyticsTracker(RuntimeEnvironment.getApplication(), "localytics-key", "sender-1", true)));
        // The sender id given to the tracker's constructor is already set before any event is
        // posted.
        assertEquals("sender-1", Localytics.getPushSenderId());

        AnalyticsEvent event = new AnalyticsEvent();
        event.mEventDescription = AnalyticsEvent.DESC_ARTICLE_SHARED;
        event.mParameters.put(AnalyticsEvent.ATTR_PARAM_ISSUE, "issue-1");
        EventBus.getDefault().post(event);

        // The dispatcher tracks on EventBus's background thread.
        for (int i = 0; i < 500 && !Localytics.getTaggedEvents().contains("Article Shared"); i++) {
            // The loop polls at most 500 times, 10 ms apart (about five seconds), and stops as
            // soon as the tag appears.
            Thread.sleep(10);
        }
        assertTrue(Localytics.getTaggedEvents().contains("Article Shared"));
        assertTrue(FlurryAgent.getLoggedEvents().contains("Article Shared"));
    }
}

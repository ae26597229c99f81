/*
 * Sends app events to Google Analytics through one Tracker built from the stored tracking id. The
 * tracker is rebuilt on every resume. trackEvent turns each event into a hit: a screen view when a
 * screen tag is present, an item hit for purchases, and otherwise an event hit. An event hit's
 * action is the issue, its category the description and its label an event-specific parameter.
 * "Article Entered" events are never sent.
 */
package com.alvavex.svenbenny.applib.analytics;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.alvavex.svenbenny.mibkit.events.AnalyticsEvent;

public class GoogleAnalyticsTracker implements AnalyticsListener {

    private final String trackingId;

    /**
     * Reassigned on each resume; a screen name set on it stays for later hits until it is changed
     * or the tracker is replaced.
     */
    private Tracker tracker;

    public GoogleAnalyticsTracker(Context context, String aTrackingId) {
        trackingId = aTrackingId;
        tracker = GoogleAnalytics.getInstance(context.getApplicationContext()).newTracker(trackingId);
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
        // Builds a fresh tracker for the same id, so fields set on the previous one, such as the
        // screen name, are not carried over.
        tracker = GoogleAnalytics.getInstance(activity.getApplicationContext()).newTracker(trackingId);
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
        String ISSUE = "issue";
        String PRICE = "price";
        String CURRENCY = "currency";
        String EVENT_NAME = "Item purchased";

        if(!"Article Entered".equals(aEvent.mEventDescription)) {
            if(aEvent.mScreenTag != null) {
                tracker.setScreenName(aEvent.mScreenTag);
                // The screen name set just above is what this hit reports.
                tracker.send(new HitBuilders.AppViewBuilder().build());
            } else if(EVENT_NAME.equals(aEvent.mEventDescription)) {
                // The issue becomes the item name, and the quantity is always one.
                String issue = aEvent.mParameters.get(ISSUE);
                // The price must be a decimal string such as "4.99"; a missing or non-numeric
                // price makes Double.valueOf throw, and the hit is not sent.
                String price = aEvent.mParameters.get(PRICE);
                String currency = aEvent.mParameters.get(CURRENCY);
                tracker.send(new HitBuilders.ItemBuilder()
                        .setName(issue)
                        .setPrice(Double.valueOf(price))
                        .setCurrencyCode(currency)
                        .setQuantity(1)
                        .build());
            } else if("Article Viewed".equals(aEvent.mEventDescription)){
                // The four reading events set the screen name "Reading" before sending, so the
                // event hit is attributed to that screen.
                tracker.setScreenName("Reading");
                tracker.send(new HitBuilders.EventBuilder()
                    .setAction(aEvent.mParameters.get("issue"))
                    .setCategory(aEvent.mEventDescription)
                    .setLabel(aEvent.mParameters.get("article"))
                    .build());
            } else if("Video Played".equals(aEvent.mEventDescription)){
                tracker.setScreenName("Reading");
                tracker.send(new HitBuilders.EventBuilder()
                    .setAction(aEvent.mParameters.get("issue"))
                    .setCategory(aEvent.mEventDescription)
                    .setLabel(aEvent.mParameters.get("video id"))
                    .build());
            } else if("Vertical Bookmarked".equals(aEvent.mEventDescription)){
                tracker.setScreenName("Reading");
                tracker.send(new HitBuilders.EventBuilder()
                    .setAction(aEvent.mParameters.get("issue"))
                    .setCategory(aEvent.mEventDescription)
                    .setLabel(aEvent.mParameters.get("article"))
                    .build());
            } else if("Link Area".equals(aEvent.mEventDescription)){
                tracker.setScreenName("Reading");
                tracker.send(new HitBuilders.EventBuilder()
                    .setAction(aEvent.mParameters.get("issue"))
                    .setCategory(aEvent.mEventDescription)
                    .setLabel(aEvent.mParameters.get("link"))
                    .build());
            } else if("Issue Opened".equals(aEvent.mEventDescription)){
                // No screen name is set here, so this hit keeps whatever screen name the tracker
                // last had.
                tracker.send(new HitBuilders.EventBuilder()
                    .setAction(aEvent.mParameters.get("issue"))
                    .setCategory(aEvent.mEventDescription)
                    .build());
            } else{
                // Any other description is sent as an event hit labelled with the "article"
                // parameter.
                tracker.send(new HitBuilders.EventBuilder()
                        .setAction(aEvent.mParameters.get("issue"))
                        .setCategory(aEvent.mEventDescription)
                        .setLabel(aEvent.mParameters.get("article"))
                        .build());
            }
        }
    }
}

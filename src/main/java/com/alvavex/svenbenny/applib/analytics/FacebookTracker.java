/*
 * Sends app events to the Facebook app events logger. The constructor and every resume activate
 * the app with the stored app id and build a fresh logger for the current activity. trackEvent
 * maps each event to a logged event: the screen tag if one is present, otherwise a named event
 * whose bundle carries the issue, the description and a label. "Article Entered" events are
 * dropped entirely, and a description without its own branch is logged under the single name
 * "Others".
 */
package com.alvavex.svenbenny.applib.analytics;

import android.app.Activity;
import android.os.Bundle;

import com.facebook.appevents.AppEventsConstants;
import com.facebook.appevents.AppEventsLogger;
import com.alvavex.svenbenny.mibkit.events.AnalyticsEvent;

public class FacebookTracker implements AnalyticsListener {

    /**
     * Replaced on each resume, so trackEvent logs through the logger built at the latest resume.
     */
    private AppEventsLogger logger;

    /**
     * Kept so that onActivityResumed can activate the app again with the same id.
     */
    private String appId = null;

    public FacebookTracker(Activity activity, String appId) {
        this.appId = appId;
        AppEventsLogger.activateApp(activity.getApplication(), this.appId);
        this.logger = AppEventsLogger.newLogger(activity);
    }

    @Override
    public void trackEvent(AnalyticsEvent aEvent) {

        String ISSUE = "issue";
        String PRICE = "price";
        String CURRENCY = "currency";
        String EVENT_NAME = "Item purchased";

        if(! "Article Entered".equals(aEvent.mEventDescription)) {
            // A screen tag takes precedence over every description branch and is logged as an
            // event with no parameters.
            if (aEvent.mScreenTag != null) {
                logger.logEvent(aEvent.mScreenTag);
            } else if(EVENT_NAME.equals(aEvent.mEventDescription)) {
                // Spaces become underscores, giving the event name "Item_purchased"; the branches
                // below do the same, e.g. "Video Played" becomes "Video_Played".
                String eventName = EVENT_NAME.toString().replace(" ", "_");
                String issue = aEvent.mParameters.get(ISSUE);
                String price = aEvent.mParameters.get(PRICE);
                String currency = aEvent.mParameters.get(CURRENCY);
                Bundle bundle = new Bundle();
                bundle.putString(AppEventsConstants.EVENT_PARAM_CONTENT_ID, issue);
                // The price goes in as a string description parameter, not as a logged value.
                bundle.putString(AppEventsConstants.EVENT_PARAM_DESCRIPTION, price);
                bundle.putString(AppEventsConstants.EVENT_PARAM_CURRENCY, currency);
                bundle.putString(AppEventsConstants.EVENT_PARAM_CONTENT_TYPE, "1");
                logger.logEvent(eventName, bundle);
            } else if("Article Viewed".equals(aEvent.mEventDescription)){
                String eventName = "Article Viewed".toString().replace(" ", "_");
                Bundle bundle = new Bundle();
                // The issue goes under "action", the description under "category" and the article
                // under "label"; the branches below reuse this layout with other label sources.
                bundle.putString("action", aEvent.mParameters.get(ISSUE));
                bundle.putString("category", aEvent.mEventDescription);
                bundle.putString("label", aEvent.mParameters.get("article"));
                logger.logEvent(eventName, bundle);
            } else if("Video Played".equals(aEvent.mEventDescription)){
                String eventName = "Video Played".toString().replace(" ", "_");
                Bundle bundle = new Bundle();
                bundle.putString("action", aEvent.mParameters.get("issue"));
                bundle.putString("category", aEvent.mEventDescription);
                bundle.putString("label", aEvent.mParameters.get("video id"));
                // The name already has no spaces at this point, so the second replace changes
                // nothing.
                logger.logEvent(eventName.replace(" ", "_"), bundle);
            } else if("Vertical Bookmarked".equals(aEvent.mEventDescription)){
                String eventName = "Vertical Bookmarked".toString().replace(" ", "_");
                Bundle bundle = new Bundle();
                bundle.putString("action", aEvent.mParameters.get(ISSUE));
                bundle.putString("category", aEvent.mEventDescription);
                bundle.putString("label", aEvent.mParameters.get("article"));
                logger.logEvent(eventName, bundle);
            } else if("Link Area".equals(aEvent.mEventDescription)){
                String eventName = "Link Area".toString().replace(" ", "_");
                Bundle bundle = new Bundle();
                bundle.putString("action", aEvent.mParameters.get(ISSUE));
                bundle.putString("category", aEvent.mEventDescription);
                bundle.putString("label", aEvent.mParameters.get("link"));
                logger.logEvent(eventName, bundle);
            } else if("Issue Opened".equals(aEvent.mEventDescription)){
                String eventName = "Issue Opened".toString().replace(" ", "_");
                Bundle bundle = new Bundle();
                bundle.putString("action", aEvent.mParameters.get(ISSUE));
                bundle.putString("category", aEvent.mEventDescription);
                // This event gets no label, only the issue and the description.
                logger.logEvent(eventName, bundle);
            } else{
                // Unmatched descriptions share one event name, so the description survives only in
                // the "category" parameter.
                Bundle bundle = new Bundle();
                bundle.putString("action", aEvent.mParameters.get(ISSUE));
                bundle.putString("category", aEvent.mEventDescription);
                bundle.putString("label", aEvent.mParameters.get("article"));
                logger.logEvent("Others" , bundle);
            }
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
        // Reactivates the app and rebuilds the logger from the resumed activity, as the
        // constructor does for the activity it is given.
        AppEventsLogger.activateApp(activity.getApplication(), this.appId);
        this.logger = AppEventsLogger.newLogger(activity);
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
}

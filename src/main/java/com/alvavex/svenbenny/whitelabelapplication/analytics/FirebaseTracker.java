/*
 * Forwards analytics events to Firebase Analytics, choosing what to send by the event's
 * description. The constructor and each onActivityResumed store an activity and a
 * FirebaseAnalytics instance, and trackEvent then uses both to set the current screen and log
 * events. The other lifecycle callbacks do nothing. In trackEvent, events with a screen tag only
 * set the screen. Each known description is logged under its own text with spaces turned into
 * underscores, and any other description is logged as "Others".
 */
package com.alvavex.svenbenny.whitelabelapplication.analytics;

import android.app.Activity;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.alvavex.svenbenny.applib.analytics.AnalyticsListener;
import com.alvavex.svenbenny.mibkit.events.AnalyticsEvent;

public class FirebaseTracker implements AnalyticsListener {
	
	/**
	 * The activity given to setCurrentScreen; it is replaced on every resume, so screen names
	 * attach to the most recently resumed activity.
	 */
	Activity activity;
	private FirebaseAnalytics firebaseAnalytics;
	
    public FirebaseTracker(Activity activity) {
    	this.activity = activity;
    	this.firebaseAnalytics = FirebaseAnalytics.getInstance(activity);
    }

	@Override
    public void onActivityCreated(Activity activity, Bundle bundle) {}

    @Override
    public void onActivityStarted(Activity activity) {}

    @Override
    public void onActivityResumed(Activity activity) {
       this.activity = activity;
       firebaseAnalytics = FirebaseAnalytics.getInstance(activity);
    }

    @Override
    public void onActivityPaused(Activity activity) {}

    @Override
    public void onActivityStopped(Activity activity) {}

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {}

    @Override
    public void onActivityDestroyed(Activity activity) {}

	@Override
	public void trackEvent(AnalyticsEvent event) {
		Bundle bundle = null;
		// Events with exactly this description skip every branch below, so nothing is logged for
		// them.
		String firstHit = "Article Entered";
		
		String firebaseName;
		
		if (!firstHit.equals(event.mEventDescription)) {

			// A screen tag wins over the description: such an event only sets the current screen
			// and logs nothing, even when its description matches a case below.
			if (event.mScreenTag != null) {
				firebaseAnalytics.setCurrentScreen(activity, event.mScreenTag, null);
				
			}else if ("Item purchased".equals(event.mEventDescription)) {
				// For example, "Item purchased" becomes the event name "Item_purchased".
				firebaseName = "Item purchased".toString().replace(" ", "_");
				String itemName = "issue";
				String price = "price";
				String currency = "currency";
				// The quantity sent is always "1" and never comes from the event's parameters.
				String quantity = "1";
				
				String issue = event.mParameters.get(itemName);
				String pri= event.mParameters.get(price);
				String cu= event.mParameters.get(currency);
				
				bundle = new Bundle();			
				bundle.putString(FirebaseAnalytics.Param.ITEM_NAME,  issue);
				bundle.putString(FirebaseAnalytics.Param.PRICE, pri);
				bundle.putString(FirebaseAnalytics.Param.CURRENCY, cu);
				bundle.putString(FirebaseAnalytics.Param.QUANTITY, quantity);
				firebaseAnalytics.logEvent(firebaseName, bundle);
			
			}else if("Article Viewed".equals(event.mEventDescription)) {
				firebaseName = "Article Viewed".toString().replace(" ", "_");
				// Each reading event first sets the screen to "Reading", then logs action as the
				// issue, category as the description and label as an item id.
				firebaseAnalytics.setCurrentScreen(activity, "Reading", null);
				
				String issue = event.mParameters.get("issue");
				String article = event.mParameters.get("article");
				
				bundle = new Bundle();
				
				bundle.putString("action", issue);
				bundle.putString("category", event.mEventDescription);
				bundle.putString("label", article);
				
				firebaseAnalytics.logEvent(firebaseName, bundle);
			
			} else if("Video Played".equals(event.mEventDescription)) {
				firebaseName = "Video Played".toString().replace(" ", "_");
				firebaseAnalytics.setCurrentScreen(activity, "Reading", null);
				
				String issue = event.mParameters.get("issue");
				// The parameter key here contains a space, "video id", unlike the other keys.
				String videoID = event.mParameters.get("video id");
				
				bundle = new Bundle();
			
				bundle.putString("action", issue);
				bundle.putString("category", event.mEventDescription);
				bundle.putString("label", videoID);
				
				firebaseAnalytics.logEvent(firebaseName.replace(" ", "_"), bundle);
			
			} else if("Vertical Bookmarked".equals(event.mEventDescription)) {
				firebaseName = "Vertical Bookmarked".toString().replace(" ", "_");
				firebaseAnalytics.setCurrentScreen(activity, "Reading", null);
				
				String issue = event.mParameters.get("issue");
				// The bookmark's label is read from the "article" parameter.
				String vId = event.mParameters.get("article");
				bundle = new Bundle();
				
				bundle.putString("action", issue);
				bundle.putString("category", event.mEventDescription);
				bundle.putString("label", vId);
				
				firebaseAnalytics.logEvent(firebaseName, bundle);
			
			} else if("Link Area".equals(event.mEventDescription)) {
				firebaseName = "Link Area".toString().replace(" ", "_");
				firebaseAnalytics.setCurrentScreen(activity, "Reading", null);
				
				String issue = event.mParameters.get("issue");
				String link = event.mParameters.get("link");
				bundle = new Bundle();
				
				bundle.putString("action", issue);
				bundle.putString("category", event.mEventDescription);
				bundle.putString("label", link);
				
				firebaseAnalytics.logEvent(firebaseName, bundle);
			} else if("Issue Opened".equals(event.mEventDescription)) {
				// Unlike the reading events, opening an issue neither sets the screen nor sends a
				// label.
				firebaseName = "Issue Opened".toString().replace(" ", "_");
	
				String issue = event.mParameters.get("issue");
	
				bundle = new Bundle();
			
				bundle.putString("action", issue);
				bundle.putString("category", event.mEventDescription);
				
				firebaseAnalytics.logEvent(firebaseName, bundle);
			
			} else {
				//Others
				String issue = event.mParameters.get("issue");
		
				String article = event.mParameters.get("article");
	
				bundle = new Bundle();
			
				bundle.putString("action", issue);
				bundle.putString("category", event.mEventDescription);
				bundle.putString("label", article);
				
				// Descriptions not matched above all share the fixed event name "Others", and the
				// description itself is kept in the category value.
				firebaseAnalytics.logEvent("Others", bundle);
			}
		} 
	}
}

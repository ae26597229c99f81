package com.alvavex.svenbenny.whitelabelapplication.events;

/**
 * Event to show the subscription popup
 */
public class SubscriptionPopupEvent {
	public SubscriptionPopupEvent() {
	}	
}

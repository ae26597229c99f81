/*
 * Event carrying the response code from billing manager setup.
 */
package com.alvavex.svenbenny.billing.events;

public class BillingManagerInitCompleteEvent {
    public int mResponscode;
}

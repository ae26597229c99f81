// Stand-in for the Localytics SDK's Campaign (com.localytics.android), which no registry serves:
// the base of the first commit's WebViewCampaign.
package com.localytics.android;

abstract class Campaign {

    /** Schema version of the campaign as the server sent it; 0 when unknown. */
    protected long schemaVersion;
}

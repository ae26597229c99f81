// Stand-in for the Localytics SDK's LocalyticsDelegate (com.localytics.android), which no registry serves:
// the calls that the first commit's WebViewCampaign makes on it.
package com.localytics.android;

import java.util.Map;

interface LocalyticsDelegate {

    void tagEvent(String event, Map<String, String> attributes);

    void upload();

    boolean isLoggingEnabled();
}

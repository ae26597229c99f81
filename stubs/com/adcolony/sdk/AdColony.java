// Stand-in for the AdColony SDK (com.adcolony.sdk), which no registry serves. There are no ads here:
// every interstitial request answers "not filled" through the listener, on the main thread.
package com.adcolony.sdk;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public class AdColony {

    public static boolean configure(Activity activity, String appId, String... zoneIds) {
        return true;
    }

    public static boolean requestInterstitial(final String zoneId, final AdColonyInterstitialListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                listener.onRequestNotFilled(new AdColonyZone(zoneId));
            }
        });
        return true;
    }
}

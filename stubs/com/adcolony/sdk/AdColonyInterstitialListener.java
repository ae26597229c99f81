// Stand-in for the AdColony SDK (com.adcolony.sdk), which no registry serves.
package com.adcolony.sdk;

public abstract class AdColonyInterstitialListener {

    public abstract void onRequestFilled(AdColonyInterstitial interstitial);

    public void onRequestNotFilled(AdColonyZone zone) {
    }

    public void onOpened(AdColonyInterstitial interstitial) {
    }

    public void onExpiring(AdColonyInterstitial interstitial) {
    }
}

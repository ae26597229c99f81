// Stand-in for the AdColony SDK (com.adcolony.sdk), which no registry serves. No interstitial is ever filled here.
package com.adcolony.sdk;

public class AdColonyInterstitial {

    public boolean show() {
        return false;
    }
}

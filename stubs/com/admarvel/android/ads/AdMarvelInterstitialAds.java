// Stand-in for the AdMarvel SDK (com.admarvel.android.ads), which no registry serves. There are no ads here:
// every interstitial request answers "no ad found" through the listener, on the main thread.
package com.admarvel.android.ads;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.Map;

public class AdMarvelInterstitialAds {

    public interface AdMarvelInterstitialAdListener {
        void onRequestInterstitialAd(AdMarvelInterstitialAds interstitialAds);

        void onReceiveInterstitialAd(AdMarvelUtils.SDKAdNetwork sdkAdNetwork, AdMarvelInterstitialAds interstitialAds,
                AdMarvelAd adMarvelAd);

        void onFailedToReceiveInterstitialAd(AdMarvelUtils.SDKAdNetwork sdkAdNetwork, AdMarvelInterstitialAds interstitialAds,
                int errorCode, AdMarvelUtils.ErrorReason errorReason);

        void onCloseInterstitialAd(AdMarvelInterstitialAds interstitialAds);

        void onClickInterstitialAd(String urlToOpen, AdMarvelInterstitialAds interstitialAds);

        void onAdmarvelActivityLaunched(AdMarvelActivity admarvelActivity, AdMarvelInterstitialAds interstitialAds);

        void onInterstitialDisplayed(AdMarvelInterstitialAds interstitialAds);

        void onInterstitialAdUnloaded(AdMarvelInterstitialAds interstitialAds);
    }

    private AdMarvelInterstitialAdListener listener;

    public AdMarvelInterstitialAds(Context context, int textBackgroundColor, int textBorderColor, int textFontColor,
            int backgroundColor) {
    }

    public void setListener(AdMarvelInterstitialAdListener listener) {
        this.listener = listener;
    }

    public void requestNewInterstitialAd(Context context, Map<String, Object> params, String partnerId, String siteId) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                if (listener != null) {
                    listener.onFailedToReceiveInterstitialAd(AdMarvelUtils.SDKAdNetwork.ADMARVEL, AdMarvelInterstitialAds.this, 204,
                            AdMarvelUtils.ErrorReason.NO_AD_FOUND);
                }
            }
        });
    }

    public boolean isInterstitialAdAvailable() {
        return false;
    }

    public boolean displayInterstitial(Activity activity, AdMarvelUtils.SDKAdNetwork sdkAdNetwork, AdMarvelAd adMarvelAd) {
        return false;
    }
}

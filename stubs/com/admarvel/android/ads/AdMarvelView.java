// Stand-in for the AdMarvel SDK (com.admarvel.android.ads), which no registry serves. There are no ads here:
// the banner view stays empty, and every ad request answers "no ad found" through the listener, on the main thread.
package com.admarvel.android.ads;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import java.util.Map;

public class AdMarvelView extends View {

    public interface AdMarvelViewListener {
        void onRequestAd(AdMarvelView view);

        void onReceiveAd(AdMarvelView view);

        void onFailedToReceiveAd(AdMarvelView view, int errorCode, AdMarvelUtils.ErrorReason errorReason);

        void onExpand(AdMarvelView view);

        void onClose(AdMarvelView view);

        void onAdUnloaded(AdMarvelView view);

        void onClickAd(AdMarvelView view, String url);
    }

    private AdMarvelViewListener listener;

    public AdMarvelView(Context context, AdSize adSize) {
        super(context);
    }

    public void setListener(AdMarvelViewListener listener) {
        this.listener = listener;
    }

    public void setTextBorderColor(int color) {
    }

    public void setTextFontColor(int color) {
    }

    public void setTextBackgroundColor(int color) {
    }

    public void requestNewAd(Map<String, Object> params, String partnerId, String siteId) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                if (listener != null) {
                    listener.onFailedToReceiveAd(AdMarvelView.this, 204, AdMarvelUtils.ErrorReason.NO_AD_FOUND);
                }
            }
        });
    }

    public void focus() {
    }

    public void resume(Activity activity) {
    }

    public void pause(Activity activity) {
    }

    public void destroy() {
    }
}

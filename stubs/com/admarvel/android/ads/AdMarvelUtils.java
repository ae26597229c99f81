// Stand-in for the AdMarvel SDK (com.admarvel.android.ads), which no registry serves. There are no ads here.
package com.admarvel.android.ads;

import android.app.Activity;

import java.util.Map;

public class AdMarvelUtils {

    public enum SDKAdNetwork {
        ADMARVEL
    }

    public enum ErrorReason {
        NO_AD_FOUND
    }

    public static void initialize(Activity activity, Map<?, ?> params) {
    }
}

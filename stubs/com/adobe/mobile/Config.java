// Stand-in for Adobe Mobile's Config (com.adobe.mobile), which no registry serves: it collects nothing.
package com.adobe.mobile;

import android.app.Activity;
import android.content.Context;

public final class Config {

    private Config() {
    }

    public static void setContext(Context context) {
    }

    public static void setDebugLogging(Boolean debugLogging) {
    }

    public static void collectLifecycleData(Activity activity) {
    }

    public static void pauseCollectingLifecycleData() {
    }
}

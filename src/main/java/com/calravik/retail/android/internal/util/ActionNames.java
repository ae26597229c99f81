package com.calravik.retail.android.internal.util;

import android.content.Context;
import android.content.Intent;

/**
 * Action names of the SDK's intents, prefixed with the app's package so that apps don't share them.
 */
public final class ActionNames {

    private ActionNames() {
    }

    public static String resolve(Context context, String name) {
        return context.getPackageName() + "." + name;
    }

    /** Number of the app's receivers registered for the open-notification broadcast. */
    public static int countOpenNotificationReceivers(Context context) {
        Intent intent = new Intent(resolve(context, "plot.OpenNotification"));
        intent.setPackage(context.getPackageName());
        return context.getPackageManager().queryBroadcastReceivers(intent, 0).size();
    }

    public static int getAppIcon(Context context) {
        return context.getApplicationInfo().icon;
    }
}

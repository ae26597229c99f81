package com.calravik.retail.android.internal.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.calravik.retail.android.FilterableNotification;

/**
 * Opens a tapped notification when the app has no receiver for it: its data as a link, or the app when it has none.
 */
public final class NotificationDelivery {

    private NotificationDelivery() {
    }

    public static void open(Context context, FilterableNotification notification) {
        String data = notification.getData();
        Intent intent = data == null || data.isEmpty()
                ? context.getPackageManager().getLaunchIntentForPackage(context.getPackageName())
                : new Intent(Intent.ACTION_VIEW, Uri.parse(data));
        if (intent != null) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }
}

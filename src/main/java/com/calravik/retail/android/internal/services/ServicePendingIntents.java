package com.calravik.retail.android.internal.services;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.calravik.retail.android.internal.service.PendingIntentFactory;

/**
 * Makes the PendingIntents that start the SDK's service. Nothing fills them in, so they are immutable
 * where the system knows the flag (API 23 on).
 */
public final class ServicePendingIntents implements PendingIntentFactory {
    private final Context context;

    public ServicePendingIntents(Context context) {
        this.context = context;
    }

    @Override
    public PendingIntent create(int requestCode, Intent intent, int flags) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            flags |= PendingIntent.FLAG_IMMUTABLE;
        }
        return PendingIntent.getService(context, requestCode, intent, flags);
    }
}

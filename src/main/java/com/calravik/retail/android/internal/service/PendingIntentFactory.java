package com.calravik.retail.android.internal.service;

import android.app.PendingIntent;
import android.content.Intent;

/**
 * Makes the PendingIntents that start the SDK's service.
 */
public interface PendingIntentFactory {
    PendingIntent create(int requestCode, Intent intent, int flags);
}

/*
 * A service that does nothing with an intent except release the wake lock taken when it was
 * started through startWakefulService.
 */
package com.alvavex.svenbenny.applib.gcm;

import android.app.IntentService;
import android.content.Intent;

public class GcmIntentService extends IntentService {
    public GcmIntentService() {
        super("GcmIntentService");
    }

    public GcmIntentService(String name) {
        super(name);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        GcmBroadcastReceiver.completeWakefulIntent(intent);
    }
}

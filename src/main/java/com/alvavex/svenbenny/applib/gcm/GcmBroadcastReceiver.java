/*
 * A receiver that, on a registration broadcast with a non-empty registration_id, stores the id and
 * registers it with the backend. A brand boolean resource chooses between FirebaseRegistrar and
 * GcmRegistrar for this. Every intent, registration or not, is then redirected to
 * WhiteLabelIntentService and started as a wakeful service, which holds a wake lock until the
 * service completes the intent.
 */
package com.alvavex.svenbenny.applib.gcm;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.text.TextUtils;

import com.pagesuite.umcdroid.R;
import com.alvavex.svenbenny.applib.firebase.FirebaseRegistrar;
import com.alvavex.svenbenny.whitelabelapplication.gcm.WhiteLabelIntentService;

public class GcmBroadcastReceiver extends WakefulBroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (action != null && action.equals("com.google.android.c2dm.intent.REGISTRATION")) {
            // If the extras are missing or the id is empty, registration is skipped, but the
            // intent is still forwarded below.
            if (intent.getExtras() != null) {
                String registrationId = intent.getExtras().getString("registration_id");

                if (!TextUtils.isEmpty(registrationId)) {
                    // When the flag is true, only the Firebase registrar receives the id;
                    // otherwise only the GCM registrar does.
                    if (context.getResources().getBoolean(R.bool.brand_firebase_push_enabled)) {
                        FirebaseRegistrar registration = FirebaseRegistrar.getInstance();
                        registration.storeRegId(registrationId);
                        registration.registerWithBackend();
                    } else {
                        final GcmRegistrar registrar = GcmRegistrar.getInstance();
                        registrar.storeRegId(registrationId);
                        registrar.registerWithBackend();
                    }
                }

            }
        }
        
        // Explicitly specify that service will handle intent.
        startWakefulService(context, (intent.setComponent(getComponentName(context))));
    }

    /**
     * Subclasses can override this to route intents to another service class within this app's
     * package.
     */
    protected ComponentName getComponentName(Context context) {
        return new ComponentName(context.getPackageName(),WhiteLabelIntentService.class.getName());
    }
}

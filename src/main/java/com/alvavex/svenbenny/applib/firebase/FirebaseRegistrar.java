/*
 * Sends the device's Firebase token to the fulfillment backend once the app is running. The single
 * shared instance is registered as activity lifecycle callbacks. The first started activity reads
 * the token, stores it and binds FulfillmentService. When the binding connects, the token is
 * registered at once if the app config is already loaded, and otherwise after the first config
 * arrives. The token is kept in regId and in shared preferences, and registerWithBackend sends it
 * only when it is non-empty and a binder is held.
 */
package com.alvavex.svenbenny.applib.firebase;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;

import com.google.firebase.iid.FirebaseInstanceId;
import com.alvavex.svenbenny.mibkit.utils.Logger;
import com.alvavex.svenbenny.serviceplus.FulfillmentCallbacks;
import com.alvavex.svenbenny.serviceplus.FulfillmentService;
import com.alvavex.svenbenny.serviceplus.pojos.AppConfig;

/** Firebase counterpart of the GcmRegistrar: hands the Firebase token to the backend. */
public class FirebaseRegistrar implements Application.ActivityLifecycleCallbacks {
    private final static String TAG = FirebaseRegistrar.class.getSimpleName();
    /**
     * The preferences file name and the key inside that file under which the token is kept.
     */
    public static final String
            FCM_PREF_REGISTRATION_ID = "fcm_pref_registration_id",
            FCM_REGISTRATION_ID = "fcm_registration_id";
    private Context context;
    private String regId;
    /**
     * Set from the result of bindService and never cleared, so after one successful bind the token
     * is fetched and the service bound only once in the process.
     */
    private boolean bound;
    /**
     * Null until the service connects, and null again after it disconnects; registerWithBackend
     * does nothing while it is null.
     */
    private FulfillmentService.LocalBinder binder;

    /**
     * Volatile so that the double-checked locking in getInstance publishes a fully built instance
     * to other threads.
     */
    private static volatile FirebaseRegistrar instance;

    private FirebaseRegistrar() {
    }

    public static FirebaseRegistrar getInstance() {
        if (instance == null) {
            synchronized (FirebaseRegistrar.class) {
                if (instance == null) {
                    instance = new FirebaseRegistrar();
                }
            }
        }
        return instance;
    }

    /**
     * May run before any activity has started; context is then still null, so the token is kept in
     * memory only and is not written to preferences.
     */
    public void storeRegId(final String regId) {
        this.regId = regId;
        if (context != null) {
            context.getSharedPreferences(FCM_PREF_REGISTRATION_ID, 0).edit().putString(FCM_REGISTRATION_ID, regId).apply();
        }
    }

    public void registerWithBackend() {
        if (TextUtils.isEmpty(regId)) {
            Logger.debug(TAG, "Registration id was empty, unable to register with backend.");
            return;
        }
        if (bound && binder != null) {
            binder.getService().updateRegistrationId(regId, registrationListener);
        }
    }

    private FulfillmentCallbacks.RegistrationCallback registrationListener = new FulfillmentCallbacks.RegistrationCallback() {
        @Override
        public void onSuccess() {
            Logger.debug(TAG, "Successfully registered firebase token.");
        }

        @Override
        public void onFailure() {
            Logger.debug(TAG, "Failed to register firebase token.");
        }
    };

    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            binder = (FulfillmentService.LocalBinder) service;
            // With the config already loaded no listener is needed; otherwise registration has to
            // wait for the config callback.
            if (binder.getService().isConfigLoaded()) {
                registerWithBackend();
            } else {
                binder.getService().addAppConfigListener(new FulfillmentCallbacks.AppConfigCallback() {
                    @Override
                    public void onAppConfig(AppConfig event) {
                        // The listener removes itself first, so later config updates do not
                        // register the token again.
                        binder.getService().removeAppConfigListener(this);
                        registerWithBackend();
                    }
                });
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            binder = null;
        }
    };

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
        if (!bound) {
            // The application context is kept rather than the activity, so this long-lived
            // singleton does not hold an activity that may be destroyed.
            context = activity.getApplicationContext();
            // The token may not be ready yet; a null or empty token is not stored and leaves regId
            // as it was, and registerWithBackend then logs and returns.
            String token = FirebaseInstanceId.getInstance().getToken();
            if (!TextUtils.isEmpty(token)) {
                storeRegId(token);
            }
            // If binding fails, bound stays false and the next started activity tries again.
            bound = activity.getApplicationContext().bindService(new Intent(activity, FulfillmentService.class), serviceConnection, Context.BIND_AUTO_CREATE);
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}

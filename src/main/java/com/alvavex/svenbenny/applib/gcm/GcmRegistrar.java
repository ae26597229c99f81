/*
 * Keeps this device's Google Cloud Messaging registration id and hands it to the fulfillment
 * service, driven by activity lifecycle callbacks. When an IssueActivity starts and Play Services
 * is available, it keeps that activity, loads any saved id, tries to register at once and binds to
 * FulfillmentService; the service connection, or the service's first app config, triggers another
 * attempt. A missing id is fetched on a background AsyncTask, saved with the app version code and
 * then sent through the service binder. The activity, regId, bound and started fields are shared
 * by the main thread, the background task and a delayed retry; a failed backend call retries after
 * ten seconds, and a connectivity event restarts registration once started.
 */
package com.alvavex.svenbenny.applib.gcm;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.text.TextUtils;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.localytics.android.Localytics;
import com.pagesuite.umcdroid.R;
import com.alvavex.svenbenny.applib.IssueActivity;
import com.alvavex.svenbenny.applib.events.NetworkConnectivityEvent;
import com.alvavex.svenbenny.applib.util.ConnectivityUtil;
import com.alvavex.svenbenny.mibkit.utils.Logger;
import com.alvavex.svenbenny.serviceplus.FulfillmentCallbacks;
import com.alvavex.svenbenny.serviceplus.FulfillmentService;
import com.alvavex.svenbenny.serviceplus.pojos.AppConfig;

import de.greenrobot.event.EventBus;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Receives activity callbacks only after it has been registered with an Application;
 * onActivityDestroyed unregisters it when an IssueActivity is destroyed.
 */
public class GcmRegistrar implements Application.ActivityLifecycleCallbacks {
    private final static String TAG = GcmRegistrar.class.getSimpleName();
    /**
     * Name of the shared preferences file, then the keys for the saved id and the version code it
     * was saved under.
     */
    public static final String
            GCM_PREF_REGISTRATION_ID = "gcm_pref_registration_id",
            GCM_REGISTRATION_ID = "gcm_registration_id",
            GCM_APP_VERSION = "gcm_appVersion";
    /**
     * The IssueActivity last started, used as the Context for preferences, resources and the
     * service binding; set to null when an IssueActivity is destroyed.
     */
    private Activity activity;
    /**
     * An empty or null value means no id is known yet, which sends registerGcm down the background
     * GCM path.
     */
    private String regId;
    /**
     * Set as soon as bindService is called, before the connection arrives, so binder can still be
     * null while this is true.
     */
    private boolean bound;
    private boolean started;
    private FulfillmentService.LocalBinder binder;

    /**
     * Volatile so the double-checked locking in getInstance publishes a fully built instance.
     */
    private static volatile GcmRegistrar instance;

    private GcmRegistrar() {
        // Subscribes the singleton to the EventBus so onEvent gets NetworkConnectivityEvent; this
        // runs once, because only one instance is built.
        EventBus.getDefault().register(this);
    }

    public static GcmRegistrar getInstance() {
        if (instance == null) {
            synchronized (GcmRegistrar.class) {
                if (instance == null) {
                    instance = new GcmRegistrar();
                }
            }
        }
        return instance;
    }

    /**
     * Returns true only on SUCCESS; for a recoverable error it shows the Play Services dialog with
     * request code 9000 and still returns false.
     */
    private boolean checkPlayServices(Activity activity) {
        boolean isAvailable = false;
        // Check device for Play Services APK
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(activity);
        if (resultCode == ConnectionResult.SUCCESS) {
            isAvailable = true;
        } else {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                GooglePlayServicesUtil.getErrorDialog(resultCode, activity, 9000).show();
            } else {
                Logger.debug(TAG, "This device is not supported.");
            }
        }
        return isAvailable;
    }

    /**
     * Reads through the activity field, so that field must be set first. Returns an empty string
     * when no id is saved or when the saved version differs from the current one; a missing
     * version reads as Integer.MIN_VALUE, so an id saved without a version is never reused.
     */
    private String getStoredRegId() {
        final SharedPreferences prefs = activity.getSharedPreferences(GCM_PREF_REGISTRATION_ID, 0);
        String registrationId = prefs.getString(GCM_REGISTRATION_ID, "");
        if (registrationId.isEmpty()) {
            Logger.debug(TAG, "Registration not found.");
            return "";
        }
        // Check if app was updated; if so, the stored registration id is not used
        int registeredVersion = prefs.getInt(GCM_APP_VERSION, Integer.MIN_VALUE);
        int currentVersion = getAppVersion(activity);
        if (registeredVersion != currentVersion) {
            Logger.debug(TAG, "App version changed.");
            return "";
        }
        return registrationId;
    }

    /**
     * Uses the package's versionCode, the value stored next to the id and compared against it in
     * getStoredRegId.
     */
    private static int getAppVersion(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // Should never happen
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    private void registerInBackground() {
        RegisterTask task = new RegisterTask();
        // A weak reference, so a pending task does not keep a finished activity in memory; the
        // task does nothing if the activity is gone.
        task.activityRef = new WeakReference<Activity>(activity);
        task.execute();
    }

    private class RegisterTask extends AsyncTask<Void, Void, Void> {
        WeakReference<Activity> activityRef;

        /**
         * Runs off the main thread and writes the shared regId field directly.
         */
        protected Void doInBackground(Void... params) {
            Activity activity = this.activityRef.get();
            if (activity != null) {
                String SENDER_ID = activity.getResources().getString(R.string.push_gcm_sender_id);
                // The list gets the configured sender id only when push is enabled; otherwise it
                // stays empty and GCM registration is skipped with a warning.
                List<String> senderIds = new ArrayList<String>();
                IssueActivity issueActivity = (IssueActivity) activity;
                if (IssueActivity.pushEnabled && !senderIds.contains(SENDER_ID)) {
                    senderIds.add(SENDER_ID);
                }
                if (senderIds.isEmpty()) {
                    Logger.warn(TAG, "No senderIds available");
                } else {
                    try {
                        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(activity);
                        // If register throws, regId keeps its earlier value and the steps below
                        // still run with it; registerWithBackend returns early when that value is
                        // empty.
                        regId = gcm.register(senderIds.toArray(new String[senderIds.size()]));
                        // Pass the regId to Localytics when Localytics push is enabled
                        if (activity.getResources().getBoolean(R.bool.brand_localytics_push_enabled) && activity.getResources().getBoolean(R.bool.brand_localytics_key_enabled)) {
                            Localytics.setPushRegistrationId(regId);
                        }
                    } catch (IOException ex) {
                        Logger.error(TAG, "Unable to register gcm", ex);
                    }
                    // Checks the outer activity field rather than the weak reference, because
                    // registerWithBackend reads that field.
                    if (GcmRegistrar.this.activity != null) {
                        registerWithBackend();
                    }
                    storeRegId(regId);
                }
            }
            return null;
        }
    }

    /**
     * Posted on the main looper ten seconds after a failed backend call. It does nothing without
     * an activity, and reloads a saved id when the field is empty.
     */
    private Runnable registerRunnable = new Runnable() {
        @Override
        public void run() {
            if (activity == null) {
                Logger.warn(TAG, "Context was null when trying to register gcm id");
                return;
            }
            if (TextUtils.isEmpty(regId)) {
                regId = getStoredRegId();
                if (TextUtils.isEmpty(regId)) {
                    Logger.warn(TAG, "Unable to get gcm id, abort registration");
                    return;
                }
            }
            registerWithBackend();
        }
    };

    /**
     * Sets the field even when there is no activity, but writes to preferences only when one is
     * present; apply commits the write asynchronously.
     */
    void storeRegId(final String regId) {
        this.regId = regId;
        if (this.activity != null) {
            final SharedPreferences prefs = activity.getSharedPreferences(GCM_PREF_REGISTRATION_ID, 0);
            int appVersion = getAppVersion(activity);
            Logger.debug(TAG, "Saving regId on app version " + appVersion);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString(GCM_REGISTRATION_ID, regId);
            editor.putInt(GCM_APP_VERSION, appVersion);
            editor.apply();
        }
    }

    /**
     * Sends the id only when push is enabled and the service is bound and connected. When that
     * fails and the device is offline, it posts an event asking for broadcast receivers to start,
     * and onEvent retries once an event reports a connection; when online but unbound, nothing is
     * sent here.
     */
    public void registerWithBackend() {
        if (TextUtils.isEmpty(regId)) {
            Logger.debug(TAG, "Registration id was empty(" + regId + "), unable to register with backend.");
            return;
        }

        IssueActivity issueActivity = (IssueActivity) this.activity;
        if (IssueActivity.pushEnabled && bound && binder != null) {
            binder.getService().updateRegistrationId(regId, registrationListener);
        } else {
            if (!ConnectivityUtil.isConnected(this.activity)) {
                NetworkConnectivityEvent title = new NetworkConnectivityEvent();
                title.startBroadcastReceiver = true;
                // Notify listeners that there is no internet connection and broadcast receivers should be registered
                EventBus.getDefault().post(title);
            }
        }
    }

    /**
     * An empty id means fetching one from GCM in the background; a known id goes straight to the
     * backend.
     */
    private void registerGcm() {
        if (TextUtils.isEmpty(regId)) {
            registerInBackground();
        } else {
            registerWithBackend();
        }
    }

    private FulfillmentCallbacks.RegistrationCallback registrationListener = new FulfillmentCallbacks.RegistrationCallback() {
        @Override
        public void onSuccess() {
            Logger.debug(TAG, "Successfully registered gcm id.");
        }

        @Override
        public void onFailure() {
            Logger.debug(TAG, "Failed to register gcm id.");
            // Retries after 10000 ms through registerRunnable, which keeps retrying for as long as
            // the backend keeps failing.
            new Handler(Looper.getMainLooper()).postDelayed(registerRunnable, 10000);
        }
    };

    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder is a local one, so the service is used directly in this process.
            binder = (FulfillmentService.LocalBinder) service;
            
            // If the service already has the config loaded, don't add a listener
            if (binder.getService().isConfigLoaded()) {
            	registerGcm();
            	
            } else {
            	// The listener removes itself on its first config, so later configs do not start
            	// registration again.
            	binder.getService().addAppConfigListener(new FulfillmentCallbacks.AppConfigCallback() {
                    @Override
                    public void onAppConfig(AppConfig event) {
                        binder.getService().removeAppConfigListener(this);
                        registerGcm();
                    }
                });
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Clears the binder while bound can stay true; registerWithBackend checks both.
            binder = null;
        }
    };

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
        // Check to see if the activity is an issue activity and that play services is available
        if (activity instanceof IssueActivity && checkPlayServices(activity)) {
            // Keep the activity used for the gcm registration
            this.activity = activity;
            // Loading the saved id first lets registerGcm skip the GCM network call when a current
            // id is already stored.
            regId = getStoredRegId();

            // Attempt to register right away
            registerGcm();

            // Bind to the fulfillment service
            activity.bindService(new Intent(activity, FulfillmentService.class), serviceConnection, Context.BIND_AUTO_CREATE);
            // Marks the bind request so onActivityStopped unbinds only once.
            bound = true;

            // Set started because activity has started
            this.started = true;
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
        // If resuming an issue activity, check play services
        if (activity instanceof IssueActivity) {
            // Only checks, so a recoverable error dialog can show again on resume; the result is
            // not used.
            checkPlayServices(activity);
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
        // After unbinding, registerWithBackend stops sending because bound is false, until the
        // next start binds again.
        if (activity instanceof IssueActivity && bound) {
            // Unbind when activity is stopped
            activity.unbindService(serviceConnection);
            bound = false;
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        if (activity instanceof IssueActivity) {
            activity.getApplication().unregisterActivityLifecycleCallbacks(this);
            this.activity = null;
        }
    }

    /**
     * Ignores events until an IssueActivity has started, and events that do not report a
     * connection.
     */
    public void onEvent(NetworkConnectivityEvent event) {
        // If the registrar has started and there is now an internet connection, register with gcm
        if (started && event.hasConnection) {
            registerGcm();
        }
    }
}

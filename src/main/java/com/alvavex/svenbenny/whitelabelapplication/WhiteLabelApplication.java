/*
 * Sets up the application process: enables multidex once the base context attaches, then on
 * creation registers the analytics dispatcher for activity lifecycle events and, when a brand flag
 * is on, reads a key from a bundled JSON asset for Localytics auto-integration.
 */
package com.alvavex.svenbenny.whitelabelapplication;

import android.content.Context;
import android.support.multidex.MultiDex;
import android.support.multidex.MultiDexApplication;

import com.localytics.android.Localytics;
import com.alvavex.svenbenny.applib.analytics.AnalyticsDispatcher;
import com.pagesuite.umcdroid.R;

import java.io.IOException;
import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class WhiteLabelApplication extends MultiDexApplication {

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Runs before onCreate, so classes in secondary dex files can load for the rest of
        // startup.
        MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        registerActivityLifecycleCallbacks(AnalyticsDispatcher.getInstance());

        // When the flag is false, neither the asset nor Localytics is touched.
        if(getResources().getBoolean(R.bool.brand_localytics_key_enabled)) {
            String json = null;
            try {
                InputStream is = getAssets().open("localytics_key.json");
                int size = is.available();
                byte[] buffer = new byte[size];
                is.read(buffer);
                is.close();
                json = new String(buffer, "UTF-8");
            } catch (IOException ex) {
                ex.printStackTrace();
            }

            // A failed read leaves json null, and a parse error or missing "localytics_key" field
            // leaves this null too; autoIntegrate still runs with that null key.
            String localyticsKey = null;
            try {
                if (json != null) {
                    JSONObject json_data = new JSONObject(json);
                    localyticsKey = json_data.getString("localytics_key");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            Localytics.autoIntegrate(this, localyticsKey);
        }
    }
}

/*
 * Handles the Play Store install-referrer broadcast. When the referrer extra contains
 * "utm_source", it is stored through ReferrerPrefs, which is initialised with the context first.
 */
package com.alvavex.svenbenny.whitelabelapplication;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.localytics.android.ReferralReceiver;

public class InstallReferrerReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (action.equals("com.android.vending.INSTALL_REFERRER")) {
            if (intent.hasExtra("referrer")) {
                String referrer = intent.getStringExtra("referrer");
                if (referrer.contains("utm_source") && referrer != null) {
                    ReferrerPrefs.init(context);
                    ReferrerPrefs.setReferrerName(referrer);
                }
            }
            // Forwarding happens whether or not a referrer was stored, so the Localytics receiver
            // also sees referrers without utm_source.
            forwardToLocalytics(context, intent);
        }
    }

    public void forwardToLocalytics(Context context, Intent intent) {
        new ReferralReceiver().onReceive(context, intent);
    }
}

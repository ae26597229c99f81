// Stand-in for the Localytics SDK's ReferralReceiver (com.localytics.android), which no registry serves:
// it records no install attribution.
package com.localytics.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ReferralReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
    }
}

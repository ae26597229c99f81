package com.calravik.retail.android;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The SDK's service, started by the location alarm and by taps on its notifications. Its work is not
 * written yet: for now it only lets the intents that name it be made.
 */
public class PlotBackgroundService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}

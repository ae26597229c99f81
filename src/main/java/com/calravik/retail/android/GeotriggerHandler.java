package com.calravik.retail.android;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.calravik.retail.android.internal.util.ActionNames;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the app's own service that handles geotriggers. The SDK finds the one service of the app that
 * extends it and starts it with the action com.calravik.retail.android.plot.HandleGeotriggers and the
 * geotriggers in the extra "geotriggers". The geotriggers that handleGeotriggers returns go back to
 * PlotBackgroundService, which records them as handled.
 */
public abstract class GeotriggerHandler extends Service {
    /** Handles the geotriggers given and returns those handled. */
    public abstract List<Geotrigger> handleGeotriggers(List<Geotrigger> geotriggers);

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        ArrayList<Geotrigger> geotriggers = intent.getParcelableArrayListExtra("geotriggers");

        Intent result = new Intent(ActionNames.resolve(this, "plot.internal.handled_geotriggers"), null, this, PlotBackgroundService.class);
        result.putParcelableArrayListExtra("geotriggers", new ArrayList<Geotrigger>(handleGeotriggers(new ArrayList<Geotrigger>(geotriggers))));
        result.putParcelableArrayListExtra("originalGeotriggers", geotriggers);
        startService(result);

        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}

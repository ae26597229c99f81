package com.calravik.retail.android;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.calravik.retail.android.internal.util.ActionNames;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the app's own service that filters notifications before they are shown. The SDK finds the one
 * service of the app that extends it and starts it with the action
 * com.calravik.retail.android.plot.FilterNotifications and the notifications in the extra "notifications".
 * The notifications that filterNotifications returns go back to PlotBackgroundService, which shows them.
 */
public abstract class NotificationFilter extends Service {
    /** Returns the notifications to show, out of those given. */
    public abstract List<FilterableNotification> filterNotifications(List<FilterableNotification> notifications);

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        ArrayList<FilterableNotification> notifications = intent.getParcelableArrayListExtra("notifications");

        Intent result = new Intent(ActionNames.resolve(this, "plot.internal.filtered_notifications"), null, this, PlotBackgroundService.class);
        result.putParcelableArrayListExtra("notifications", new ArrayList<FilterableNotification>(filterNotifications(new ArrayList<FilterableNotification>(notifications))));
        result.putParcelableArrayListExtra("originalNotifications", notifications);
        startService(result);

        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}

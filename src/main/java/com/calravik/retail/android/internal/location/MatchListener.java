/*
 * Takes each position together with the beacon readings seen, the integrator's answers on offered
 * notifications and geotriggers, and each notification open.
 */
package com.calravik.retail.android.internal.location;

import android.app.PendingIntent;

import com.calravik.retail.android.FilterableNotification;
import com.calravik.retail.android.Geotrigger;
import com.calravik.retail.android.internal.model.GeoPoint;
import com.calravik.retail.android.internal.service.api.BeaconReading;

import java.util.List;

/**
 * The matching: gets each location with the beacons seen, and the answers of the integrator's filter and handler.
 */
public interface MatchListener {
    void onLocationAndBeaconsUpdate(GeoPoint position, List<BeaconReading> beaconReadings);

    void clear();

    void onNotificationOpened(FilterableNotification notification, PendingIntent pendingIntent, boolean urlToBeOpened, boolean actionToBeOpened);

    /**
     * Receives the list that was kept together with the list that was offered, so both are
     * available to compare.
     */
    void onNotificationsProcessed(List<FilterableNotification> remainingNotifications, List<FilterableNotification> originalNotifications);

    void onGeotriggersProcessed(List<Geotrigger> handledGeotriggers, List<Geotrigger> originalGeotriggers);
}

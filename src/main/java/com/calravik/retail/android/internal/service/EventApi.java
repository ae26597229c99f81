/*
 * Declares two server calls that report through callbacks. storeEventsAndLoadNotifications sends
 * events together with coordinates and returns geofence rules plus optional configuration values;
 * storeEvents sends events only. Both take an optional API key. Both success callbacks hand back a
 * set of events, which ServerSync removes from its local store.
 */
package com.calravik.retail.android.internal.service;

import com.calravik.retail.android.internal.model.Coordinates;
import com.calravik.retail.android.internal.model.Event;
import com.calravik.retail.android.internal.model.GeofenceRule;
import com.calravik.retail.android.internal.util.Optional;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The server calls: sending events, and loading notifications with them.
 */
public interface EventApi {
    interface NotificationsCallback {
        /**
         * The returned events are the ones ServerSync deletes locally. The arguments from
         * notifications to enabled match NotificationsResponse's fields, and the API key is added
         * last.
         */
        void onSuccess(Set<Event> events, List<GeofenceRule> notifications, Optional<Long> configRevision,
                       Optional<String> configVersion, Optional<Map<String, String>> configuration,
                       Optional<String> place, Optional<String> profile, Optional<Integer> nextRequestInterval,
                       Optional<Boolean> enabled, Optional<String> apiKey);

        void onFailure(Exception e);
    }

    interface StoreEventsCallback {
        void onSuccess(Set<Event> events);

        void onFailure(Exception e);
    }

    /**
     * advertiseLocationBasedNotifications comes after the callback and the API key; ServerSync
     * passes false.
     */
    void storeEventsAndLoadNotifications(Set<Event> events, Coordinates coordinates, float flushInterval,
                                         Optional<Long> latestConfigRevision, Optional<String> iBeaconUUID,
                                         Optional<Boolean> lowPower, Map<String, String> uploadedProperties,
                                         NotificationsCallback callback, Optional<String> apiKey,
                                         boolean advertiseLocationBasedNotifications);

    void storeEvents(Set<Event> events, Optional<String> iBeaconUUID, Optional<Boolean> lowPower,
                     Map<String, String> uploadedProperties, StoreEventsCallback callback, Optional<String> apiKey);
}

/*
 * Links the local event store to EventApi for each location check. track stores each event under a
 * fresh random id. The two process methods send everything unsent and delete only the events the
 * server's callback reports back; on failure they log and keep them. Each completes the caller's
 * callback once the server answers, passing whether the check flipped between having and lacking a
 * location.
 */
package com.calravik.retail.android.internal.services;

import android.content.Context;

import com.calravik.retail.android.internal.data.EventTracker;
import com.calravik.retail.android.internal.data.GeofenceStore;
import com.calravik.retail.android.internal.database.EventStore;
import com.calravik.retail.android.internal.location.LocationWaiter;
import com.calravik.retail.android.internal.model.Coordinates;
import com.calravik.retail.android.internal.model.Event;
import com.calravik.retail.android.internal.model.GeoPoint;
import com.calravik.retail.android.internal.model.GeofenceRule;
import com.calravik.retail.android.internal.service.EventApi;
import com.calravik.retail.android.internal.service.Settings2;
import com.calravik.retail.android.internal.util.Log2;
import com.calravik.retail.android.internal.util.Optional;
import com.calravik.retail.android.internal.util.Optionals;

import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Keeps the tracked events in the database and sends them with each location check, before the matching:
 * with a location the server answers the notification rules near it, which are stored in place of those it
 * no longer answers; without one the events are only stored. Events that fail to go are sent with the next
 * check. The settings' public key is the API key; when it is empty nothing is sent.
 */
public final class ServerSync implements EventTracker, LocationWaiter {
    private final EventApi server;
    private final GeofenceStore geofences;
    private final Settings2 settings;
    private final Context context;

    private final EventStore events;
    /**
     * Starts false, so the first check reports a transition only when it lacks a location:
     * processMissingLocation then yields !false, which is true.
     */
    private boolean locationMissing = false;

    public ServerSync(EventApi server, GeofenceStore geofences, Settings2 settings, EventStore events, Context context) {
        this.server = server;
        this.geofences = geofences;
        this.settings = settings;
        this.events = events;
        this.context = context;
    }

    @Override
    public synchronized void track(String userId, String type, Date time, Map<String, String> data) {
        // Each call gets a new random UUID, so the same event tracked twice is kept as two
        // entries; userId is not stored.
        events.add(new Event(UUID.randomUUID().toString(), type, time, data));
    }

    /**
     * This shares this object's lock with track and sent, so loading, adding and removing events
     * through this class never overlap.
     */
    private synchronized Set<Event> unsent() {
        return events.loadEvents();
    }

    private synchronized void sent(Set<Event> sentEvents) {
        events.remove(sentEvents);
    }

    private Optional<String> apiKey() {
        Optional<String> key = settings.getPublicKey();
        // An unset key and a stored zero-length key both give an empty Optional, so the server
        // call gets no API key in either case.
        return key.isEmpty() || key.get().isEmpty() ? Optionals.<String>empty() : key;
    }

    @Override
    public void processLocation(GeoPoint point, final Callback callback) {
        // Captured before the reset. For example, missing then present gives true, and present
        // then present gives false.
        final boolean statusTransition = locationMissing;
        locationMissing = false;

        // Sends the whole unsent set with flush interval 0 and no config revision, beacon UUID or
        // low-power value.
        server.storeEventsAndLoadNotifications(unsent(), new Coordinates(point.getLatitude(), point.getLongitude()), 0,
                Optionals.<Long>empty(), Optionals.<String>empty(), Optionals.<Boolean>empty(), settings.getProperties(),
                new EventApi.NotificationsCallback() {
                    @Override
                    public void onSuccess(Set<Event> sentEvents, List<GeofenceRule> notifications, Optional<Long> configRevision,
                                          Optional<String> configVersion, Optional<Map<String, String>> configuration,
                                          Optional<String> place, Optional<String> profile, Optional<Integer> nextRequestInterval,
                                          Optional<Boolean> enabled, Optional<String> apiKey) {
                        // Removes exactly the set the server hands back, not the set loaded before
                        // the call.
                        sent(sentEvents);
                        // the stored rules that the server no longer answers are withdrawn
                        Set<String> answered = new HashSet<String>();
                        for (GeofenceRule rule : notifications) {
                            answered.add(rule.getId());
                        }
                        // Compares rules by id only. An empty answer removes every rule that
                        // loadNotifications(true) returns, while rules still answered are kept and
                        // passed to saveAll again.
                        for (GeofenceRule stored : geofences.loadNotifications(true)) {
                            if (!answered.contains(stored.getId())) {
                                geofences.remove(stored.getId());
                            }
                        }
                        geofences.saveAll(notifications);
                        callback.onComplete(statusTransition);
                    }

                    @Override
                    public void onFailure(Exception e) {
                        // On failure the events stay stored and the geofence rules are untouched,
                        // so the events go out with the next check.
                        Log2.log(context, "Plot/ServerSync", "Failed to load the notifications.", e);
                        callback.onComplete(statusTransition);
                    }
                }, apiKey(), false);
    }

    @Override
    public void processMissingLocation(final Callback callback) {
        // The inverse of processLocation: true when the previous check had a location, which
        // includes the very first check.
        final boolean statusTransition = !locationMissing;
        locationMissing = true;

        // Sends events without coordinates, so this path never changes the stored geofence rules.
        server.storeEvents(unsent(), Optionals.<String>empty(), Optionals.<Boolean>empty(), settings.getProperties(),
                new EventApi.StoreEventsCallback() {
                    @Override
                    public void onSuccess(Set<Event> sentEvents) {
                        sent(sentEvents);
                        callback.onComplete(statusTransition);
                    }

                    @Override
                    public void onFailure(Exception e) {
                        Log2.log(context, "Plot/ServerSync", "Failed to send the events.", e);
                        callback.onComplete(statusTransition);
                    }
                }, apiKey());
    }
}

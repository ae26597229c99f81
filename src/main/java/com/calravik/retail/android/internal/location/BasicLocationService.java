/*
 * Runs one location cycle. startLocating asks the location source for a fix and the server for
 * beacon readings, and both feed a LocationDelivery whose listener gets the fix and the beacon
 * list together. A fix is cached, tracked as an event, passed to LocationWaiter and then forwarded
 * with the beacons to the match listener. An empty fix is reported as failed and tracked with an
 * empty location. Either way the continuation queues a background task that stores a timestamp,
 * asks the interval calculator for the next delay and arms an alarm that sends the
 * location-request action to PlotBackgroundService.
 */
package com.calravik.retail.android.internal.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;

import com.calravik.retail.android.PlotBackgroundService;
import com.calravik.retail.android.internal.service.AlarmOperations;
import com.calravik.retail.android.internal.service.Clock;
import com.calravik.retail.android.internal.data.EventTracker;
import com.calravik.retail.android.internal.data.IdentityProvider;
import com.calravik.retail.android.internal.service.LocationHistory;
import com.calravik.retail.android.internal.service.LocationSource;
import com.calravik.retail.android.internal.service.PendingIntentFactory;
import com.calravik.retail.android.internal.service.Settings2;
import com.calravik.retail.android.internal.service.ServerClient;
import com.calravik.retail.android.internal.service.api.BeaconReading;
import com.calravik.retail.android.internal.model.GeoPoint;
import com.calravik.retail.android.internal.util.ActionNames;
import com.calravik.retail.android.internal.util.Completion;
import com.calravik.retail.android.internal.util.Log2;
import com.calravik.retail.android.internal.util.Optional;

import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class BasicLocationService implements LocationService {

    private final LocationSource locationProvider;
    private final ServerClient serverClient;
    private final EventTracker eventTracker;
    private final IdentityProvider eventTypes;
    private final Clock clock;
    private final AlarmOperations alarmManager;
    private final PendingIntentFactory pendingIntentFactory;
    private final LocationHistory locationCache;
    private final Settings2 locationSettings;
    private final IntervalCalculator intervalCalculator;
    private final LocationWaiter locationWaiter;
    private final MatchListener locationReceiver;
    private final TaskQueue taskQueue;
    private final StatusNotifier statusNotifier;

    private final Context context;

    /**
     * Set when a cycle starts and cleared only in scheduleNextLocation, so non-forced
     * startLocating calls are ignored from then until the next alarm is armed; if a cycle never
     * reaches scheduling, only a forced call can start another.
     */
    private boolean requestPending = false;

    public BasicLocationService(
            LocationSource locationProvider,
            ServerClient serverClient,
            EventTracker eventTracker,
            IdentityProvider eventTypes,
            Clock clock,
            AlarmOperations alarmManager,
            PendingIntentFactory pendingIntentFactory,
            LocationHistory locationCache,
            Settings2 locationSettings,
            IntervalCalculator intervalCalculator,
            LocationWaiter locationWaiter,
            MatchListener locationReceiver,
            TaskQueue taskQueue,
            StatusNotifier statusNotifier,
            Context context) {
        this.locationProvider = locationProvider;
        this.serverClient = serverClient;
        this.eventTracker = eventTracker;
        this.eventTypes = eventTypes;
        this.clock = clock;
        this.alarmManager = alarmManager;
        this.pendingIntentFactory = pendingIntentFactory;
        this.locationCache = locationCache;
        this.locationSettings = locationSettings;
        this.intervalCalculator = intervalCalculator;
        this.locationWaiter = locationWaiter;
        this.locationReceiver = locationReceiver;
        this.taskQueue = taskQueue;
        this.statusNotifier = statusNotifier;
        this.context = context;
    }

    /**
     * searchDuration is in seconds and is rounded to whole seconds for the alarm, e.g. 44.4
     * becomes 44 and 44.5 becomes 45.
     */
    private void scheduleNextLocation(double searchDuration) {
        long seconds = Math.round(searchDuration);

        Log2.log(context, "Plot/BasicLocationService", "Next location will be requested in %d seconds.", seconds);

        String actionRequestLocation = ActionNames.resolve(context, "plot.internal.location_request");
        Intent intent = new Intent(actionRequestLocation, null, context, PlotBackgroundService.class);
        // Request code 0 with the same action and component gives a matching PendingIntent each
        // time, so the cancel removes any earlier alarm and at most one location request stays
        // scheduled.
        PendingIntent pendingIntent = pendingIntentFactory.create(0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        alarmManager.cancel(pendingIntent);
        alarmManager.scheduleOnce(seconds, pendingIntent);

        // Cleared only after the alarm is armed, so a cycle that is still handling its results
        // keeps blocking overlapping non-forced starts.
        requestPending = false;
    }

    private void deliverLocations(final LocationDelivery delivery) {
        // Without a stored public key the server is not asked, but the delivery still receives an
        // empty beacon list so its beacon half is filled.
        Optional<String> token = locationSettings.getPublicKey();
        if (token.isEmpty()) {
            // no token, no request for beacons
            delivery.onBeacons(Collections.<BeaconReading> emptyList());
        } else {
            serverClient.requestBeacons(token.get(), new ServerClient.Callback() {
                @Override
                public void onResult(List<BeaconReading> beacons) {
                    delivery.onBeacons(beacons);
                }
            });
        }
    }

    private void handleLocationFailure(final Completion completion) {
        Log2.log(context, "Plot/BasicLocationService", "Failed to obtain your current location. To make sure that it is possible to receive a location enable WIFI, enable location services and ensure an internet connection is available.");

        Map<String, String> eventData = new HashMap<String, String>(1);
        // The empty value records the failed attempt under the same "location_acquired" event name
        // that successful fixes use.
        eventData.put("location", "");
        this.eventTracker.track(this.eventTypes.getUserId(), "location_acquired", clock.currentDate(), eventData);

        // The completion runs once the waiter has processed the missing fix, whatever
        // statusTransition it reports.
        this.locationWaiter.processMissingLocation(new LocationWaiter.Callback() {
            @Override
            public void onComplete(boolean statusTransition) {
                completion.complete();
            }
        });
    }

    private void handleLocation(final Completion completion, final Location location, final List<BeaconReading> beacons) {
        Log2.log(context, "Plot/BasicLocationService", "Got location: %f,%f", location.getLatitude(), location.getLongitude());

        // The fix goes into the location history before the event is tracked and before the waiter
        // sees it.
        this.locationCache.add(location);

        Map<String, String> data = new HashMap<String, String>(2);
        // Stored as "latitude,longitude", e.g. "52.1,4.3", with accuracy in meters as a separate
        // string.
        data.put("location", location.getLatitude() + "," + location.getLongitude());
        data.put("accuracy", "" + location.getAccuracy());
        this.eventTracker.track(this.eventTypes.getUserId(), "location_acquired", clock.currentDate(), data);

        final GeoPoint point = new GeoPoint(location.getLatitude(), location.getLongitude(), location.getAccuracy());
        this.locationWaiter.processLocation(point, new LocationWaiter.Callback() {
            @Override
            public void onComplete(boolean statusTransition) {
                // ACQUIRED is sent only when the waiter reports a status change, so successive
                // fixes do not repeat the notification.
                if (statusTransition) {
                    statusNotifier.notifyStatus(StatusNotifier.ACQUIRED);
                }

                // The listener gets the point and the beacons before the completion, so matching
                // happens ahead of the next scheduling step.
                locationReceiver.onLocationAndBeaconsUpdate(point, beacons);
                completion.complete();
            }
        });
    }

    /**
     * The location may be empty; the calculator then falls back to its default interval. The
     * timestamp records when the cycle finished, not when the fix was taken.
     */
    private void processLocation(Optional<Location> location) {
        Calendar now = clock.now();
        this.locationSettings.setLocationTimestamp(now.getTimeInMillis());

        double searchDuration = this.intervalCalculator.getInterval(location);
        scheduleNextLocation(searchDuration);
    }

    private void requestCurrentLocation(final LocationDelivery delivery) {
        this.locationProvider.requestLocation(new LocationSource.LocationCallback() {
            @Override
            public void onResult(Optional<Location> location) {
                delivery.onLocation(location);
            }
        });
    }

    @Override
    public void updateLocation() {
        // No location is requested here; the alarm is re-armed at the calculator's minimum
        // interval and requestPending is cleared.
        scheduleNextLocation(intervalCalculator.getMinInterval());
    }

    @Override
    public void startLocating(final Completion completion, boolean force) {
        // force skips the pending check, so a forced call can start a second cycle while one is
        // still running.
        if (!requestPending || force) {
            requestPending = true;

            final LocationDelivery delivery = new LocationDelivery(new LocationDelivery.Listener() {
                @Override
                public void onLocations(final Optional<Location> location, final List<BeaconReading> beacons) {
                    // Defers scheduling and the caller's completion to the task queue, so both run
                    // as a background task after the fix or failure is handled.
                    final Completion done = new Completion() {
                        @Override
                        public void complete() {
                            taskQueue.enqueue(new BackgroundTask() {
                                @Override
                                public void execute() {
                                    processLocation(location);
                                    completion.complete();
                                }
                            });
                        }
                    };

                    // In the failure branch the beacon list is not used, and FAILED is notified
                    // before the failure is tracked.
                    if (!location.isEmpty()) {
                        Location currentLocation = location.get();
                        BasicLocationService.this.handleLocation(done, currentLocation, beacons);
                    } else {
                        statusNotifier.notifyStatus(StatusNotifier.FAILED);
                        handleLocationFailure(done);
                    }
                }
            });

            // Both requests report to the same delivery object, which passes the fix and the
            // beacons to the listener above.
            requestCurrentLocation(delivery);
            deliverLocations(delivery);
        }
    }
}

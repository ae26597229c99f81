/*
 * Picks the delay in seconds before the next location request. When a fix has a known distance to
 * the nearest geofence, a base interval is set: the minimum when the movement history is too short
 * or the device is charging; the distance divided by speed and speedFactor when moving under about
 * 50 km/h with accuracy within 2000 m; otherwise the maximum. The result is then raised to cover
 * what remains of the suspend period after the last match and the shortest remaining cooldown
 * among pending rules, and finally kept within 30 to 600 seconds.
 */
package com.calravik.retail.android.internal.location;

import android.location.Location;

import com.calravik.retail.android.internal.service.Clock;
import com.calravik.retail.android.internal.data.GeofenceStore;
import com.calravik.retail.android.internal.service.LocationHistory;
import com.calravik.retail.android.internal.service.PowerState;
import com.calravik.retail.android.internal.service.Settings2;
import com.calravik.retail.android.internal.data.TriggerHistory;
import com.calravik.retail.android.internal.model.Cooldown;
import com.calravik.retail.android.internal.model.GeofenceRule;
import com.calravik.retail.android.internal.util.Optional;

import java.util.Calendar;
import java.util.Set;

public final class RequestIntervalCalculator implements IntervalCalculator {
    private final LocationHistory motionTracker;
    private final GeofenceStore nearestLocationIndex;
    private final PowerState powerState;
    private final Settings2 settings;
    private final TriggerHistory regionTimestamps;
    private final Clock clock;

    /**
     * Bounds in seconds for every value getInterval returns; 30 is also what getMinInterval
     * reports.
     */
    private final int minIntervalSeconds = 30;
    private final int maxIntervalSeconds = 600;
    /**
     * Limit in meters on the fix's reported accuracy for using the distance estimate.
     */
    private final double maxAccuracy = 2000;
    private final double speedFactor = 1.5;
    // about 50 km/h in m/s
    private final double maxSpeed = 13.88888888888889;

    public RequestIntervalCalculator(
            LocationHistory motionTracker,
            GeofenceStore nearestLocationIndex,
            PowerState powerState,
            Settings2 settings,
            TriggerHistory regionTimestamps,
            Clock clock) {
        this.motionTracker = motionTracker;
        this.nearestLocationIndex = nearestLocationIndex;
        this.powerState = powerState;
        this.settings = settings;
        this.regionTimestamps = regionTimestamps;
        this.clock = clock;
    }

    /**
     * Meters divided by meters per second, then by 1.5 so the request comes early, e.g. 900 m at 5
     * m/s gives 900 / 5 / 1.5 = 120 seconds.
     */
    private double estimateSeconds(double distance, double speed) {
        return (distance / speed / speedFactor);
    }

    /**
     * Returns 0 with no suspend interval, no match timestamp or a timestamp in the future. For
     * example, a 300 s interval with the last match 100 s ago gives 200. The result turns negative
     * once the interval has passed, and the max in getInterval discards it. Integer division
     * truncates to whole seconds.
     */
    private double getRemainingDelaySeconds() {
        int delay = settings.getSuspendInterval().orElse(0);

        if (delay <= 0) {
            return 0;
        }

        Optional<Long> lastDeliveryTimeOpt = settings.getLastMatchTimestamp();

        if (lastDeliveryTimeOpt.isEmpty()) {
            return 0;
        }

        Calendar now = clock.now();

        // Taken from the clock so it has the same calendar settings as now, then set to the stored
        // match time.
        Calendar lastDeliveryTime = clock.now();
        lastDeliveryTime.setTimeInMillis(lastDeliveryTimeOpt.get());

        if (now.before(lastDeliveryTime)) {
            return 0;
        }

        lastDeliveryTime.add(Calendar.SECOND, delay);

        long deltaMs = lastDeliveryTime.getTimeInMillis() - now.getTimeInMillis();

        return deltaMs / 1000;
    }

    /**
     * remainingTime is negative for past triggers, so each cooldown leaves its duration minus the
     * time elapsed, e.g. 3600 s triggered 600 s ago leaves 3000. A rule waits for its longest
     * cooldown, and the result is the shortest wait over all rules. It is 0 with no pending rules,
     * or when any rule has no triggered cooldown.
     */
    private double getMinimumPendingSeconds() {
        double min = 0;

        Set<GeofenceRule> pending = nearestLocationIndex.loadNotifications(true);

        if (!pending.isEmpty()) {
            // Starts high so the first rule's wait always replaces it.
            min = 1.5768E8; // five years in seconds

            for (GeofenceRule region : pending) {
                double duration = 0;

                for (Cooldown cooldown : region.getCooldowns()) {
                    Optional<Long> triggerTime = regionTimestamps.getLastTrigger(cooldown.getId());

                    if (!triggerTime.isEmpty()) {
                        Calendar now = clock.now();

                        long remainingTime = triggerTime.get() - now.getTimeInMillis();

                        duration = Math.max(duration, cooldown.getDurationSeconds() + (remainingTime / 1000.0));
                    }
                }

                min = Math.min(min, duration);
            }
        }

        return min;
    }

    @Override
    public double getMinInterval() {
        return minIntervalSeconds;
    }

    @Override
    public double getInterval(Optional<Location> location) {
        String status = "";

        double requestIntervalSeconds = maxIntervalSeconds;

        if (!location.isEmpty()) {
            status += "Got location; ";
            Location lastLocation = location.get();

            Optional<Double> distance = nearestLocationIndex.nearestDistance(lastLocation);

            if (!distance.isEmpty()) {
                status += "Got nearest location distance (" + distance.get().toString() + "); ";

                // Clustered history leaves the 600-second maximum.
                if (motionTracker.isClustered()) {
                    status += "Stalled!";
                } else if (motionTracker.hasEnoughEntries()) {

                    // The 0.5 m/s floor keeps estimateSeconds from dividing by zero or by a very
                    // small speed.
                    double speed = Math.max(motionTracker.averageSpeed(), 0.5);
                    status += "Speed " + speed + "; ";

                    if (powerState.isCharging()) {
                        requestIntervalSeconds = minIntervalSeconds;
                    } else if (speed < maxSpeed && (lastLocation.getAccuracy() <= maxAccuracy)) {
                        requestIntervalSeconds = estimateSeconds(distance.get(), speed);
                    }
                } else {
                    status += "Not enough locations!";
                    requestIntervalSeconds = minIntervalSeconds;
                }
            }
        }

        // Each step can only raise the delay before the final clamp; e.g. an estimate of 120, 200
        // s of suspend left and a 3000 s cooldown give 3000, which is cut to 600.
        double requestDelay = Math.max(getRemainingDelaySeconds(), requestIntervalSeconds);
        requestDelay = Math.max(getMinimumPendingSeconds(), requestDelay);
        requestDelay = Math.max(minIntervalSeconds, requestDelay);
        requestDelay = Math.min(maxIntervalSeconds, requestDelay);

        return requestDelay;
    }
}

/*
 * Pairs the two feeds. Each synchronized setter stores its value, and once both a location (which
 * may be empty) and a beacon list have arrived, it calls the listener with both while still
 * holding the lock.
 */
package com.calravik.retail.android.internal.location;

import android.location.Location;

import com.calravik.retail.android.internal.service.api.BeaconReading;
import com.calravik.retail.android.internal.util.Optional;

import java.util.List;

/**
 * Waits for both the location and the beacons, which come apart, and hands them on together.
 */
final class LocationDelivery {
    interface Listener {
        void onLocations(Optional<Location> location, List<BeaconReading> beacons);
    }

    private final Listener listener;
    private Optional<Location> location;
    private List<BeaconReading> beacons;

    LocationDelivery(Listener listener) {
        this.listener = listener;
    }

    synchronized void onLocation(Optional<Location> location) {
        this.location = location;
        deliverWhenComplete();
    }

    synchronized void onBeacons(List<BeaconReading> beacons) {
        this.beacons = beacons;
        deliverWhenComplete();
    }

    /**
     * null means a feed has not arrived yet. Neither field is cleared after a delivery, so every
     * later update delivers again, paired with the latest value of the other feed.
     */
    private void deliverWhenComplete() {
        if (location != null && beacons != null) {
            listener.onLocations(location, beacons);
        }
    }
}

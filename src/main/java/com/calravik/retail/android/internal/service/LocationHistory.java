package com.calravik.retail.android.internal.service;

import android.location.Location;

/**
 * The last locations, from which the device's motion is judged.
 */
public interface LocationHistory {
    void add(Location location);

    boolean hasEnoughEntries();

    /** Metres per second over the recent locations. */
    double averageSpeed();

    /** Whether the recent locations all lie within each other's accuracy, so the device stands still. */
    boolean isClustered();
}

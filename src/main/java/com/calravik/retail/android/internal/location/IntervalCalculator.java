package com.calravik.retail.android.internal.location;

import android.location.Location;

import com.calravik.retail.android.internal.util.Optional;

/**
 * Seconds until the next location check.
 */
public interface IntervalCalculator {
    double getInterval(Optional<Location> location);

    double getMinInterval();
}

/*
 * Requests a location, delivered to a callback as a possibly empty Optional, and says whether the
 * source is enabled.
 */
package com.calravik.retail.android.internal.service;

import android.location.Location;

import com.calravik.retail.android.internal.util.Optional;

public interface LocationSource {
    interface LocationCallback {
        void onResult(Optional<Location> location);
    }

    void requestLocation(LocationCallback callback);

    boolean isEnabled();
}

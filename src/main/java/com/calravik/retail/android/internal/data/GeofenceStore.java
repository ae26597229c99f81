package com.calravik.retail.android.internal.data;

import android.location.Location;

import com.calravik.retail.android.internal.model.GeofenceRule;
import com.calravik.retail.android.internal.util.Optional;

import java.util.List;
import java.util.Set;

/**
 * The stored geofence rules. An offered rule is pending with the integrator's filter or handler.
 */
public interface GeofenceStore {
    /** Metres to the nearest border of a geofence not offered; absent when there is none. */
    Optional<Double> nearestDistance(Location location);

    Optional<GeofenceRule> findByRemoteId(String remoteId);

    Set<GeofenceRule> loadNotifications(boolean includeOfferedNotifications);

    void clear();

    void setOffered(String remoteId, boolean offered);

    void saveAll(List<GeofenceRule> notifications);

    void resetAll();

    void remove(String remoteId);
}

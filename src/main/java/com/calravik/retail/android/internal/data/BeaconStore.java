/*
 * Reads the stored beacon rules, all at once or by id, and marks a single rule as pending or not.
 */
package com.calravik.retail.android.internal.data;

import com.calravik.retail.android.internal.model.BeaconRule;
import com.calravik.retail.android.internal.util.Optional;

import java.util.Set;

public interface BeaconStore {
    Set<BeaconRule> getBeacons();

    Optional<BeaconRule> findBeacon(String id);

    void setBeaconPending(String id, boolean pending);
}

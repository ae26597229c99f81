/*
 * Fills both beacon roles with nothing. requestBeacons calls back at once with an empty list,
 * getBeacons and findBeacon return empty results for any input, and setBeaconPending ignores its
 * arguments.
 */
package com.calravik.retail.android.internal.services;

import com.calravik.retail.android.internal.data.BeaconStore;
import com.calravik.retail.android.internal.model.BeaconRule;
import com.calravik.retail.android.internal.service.ServerClient;
import com.calravik.retail.android.internal.service.api.BeaconReading;
import com.calravik.retail.android.internal.util.Optional;
import com.calravik.retail.android.internal.util.Optionals;

import java.util.Collections;
import java.util.Set;

/**
 * The beacons. The server's beacon call is not known, so no beacon is seen and there are no beacon rules.
 */
public final class NoBeacons implements ServerClient, BeaconStore {

    @Override
    public void requestBeacons(String token, Callback callback) {
        // The callback runs synchronously, before requestBeacons returns, not at some later time.
        callback.onResult(Collections.<BeaconReading>emptyList());
    }

    @Override
    public Set<BeaconRule> getBeacons() {
        return Collections.emptySet();
    }

    @Override
    public Optional<BeaconRule> findBeacon(String id) {
        return Optionals.empty();
    }

    @Override
    public void setBeaconPending(String id, boolean pending) {
    }
}

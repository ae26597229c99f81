package com.calravik.retail.android.internal.service;

import com.calravik.retail.android.internal.service.api.BeaconReading;

import java.util.List;

/**
 * Asks the server which beacons are near.
 */
public interface ServerClient {
    interface Callback {
        void onResult(List<BeaconReading> beacons);
    }

    void requestBeacons(String token, Callback callback);
}

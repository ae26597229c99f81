/*
 * Carries the body of the events-only call. It has the same device, event, beacon UUID, low-power
 * and property fields as NotificationsRequest, but no coordinates, flush interval, config revision
 * or notification types. All fields are final and have no getters.
 */
package com.calravik.retail.android.internal.model.request;

import com.calravik.retail.android.internal.util.Optional;

import java.util.List;
import java.util.Map;

/**
 * Body of storeEvents.
 */
public final class StoreEventsRequest {
    private final String deviceId;
    private final List<EventDto> events;
    private final Optional<String> iBeaconUUID;
    private final Optional<Boolean> lowPower;
    private final Map<String, String> uploadedProperties;

    public StoreEventsRequest(String deviceId, List<EventDto> events, Optional<String> iBeaconUUID,
                              Optional<Boolean> lowPower, Map<String, String> uploadedProperties) {
        this.deviceId = deviceId;
        this.events = events;
        this.iBeaconUUID = iBeaconUUID;
        this.lowPower = lowPower;
        this.uploadedProperties = uploadedProperties;
    }
}

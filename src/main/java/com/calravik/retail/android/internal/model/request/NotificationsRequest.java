/*
 * Carries the body of storeEventsAndLoadNotifications. Every field is final and set once in the
 * constructor. There are no getters, so the fields can be read only by reflection, as
 * JsonEncoder's Gson does, and their Java names become the JSON keys.
 */
package com.calravik.retail.android.internal.model.request;

import com.calravik.retail.android.internal.model.Coordinates;
import com.calravik.retail.android.internal.util.Optional;

import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Body of storeEventsAndLoadNotifications.
 */
public final class NotificationsRequest {
    /**
     * An immutable list with the single entry "geofence", for callers to pass as
     * requestedNotifications.
     */
    public static final List<String> DEFAULT_NOTIFICATION_TYPES = Collections.singletonList("geofence");

    private final String deviceId;
    private final List<EventDto> events;
    private final Coordinates coordinates;
    private final float flushInterval;
    /**
     * When JsonEncoder writes these Optional fields, an absent value appears as an explicit null,
     * not as a missing key.
     */
    private final Optional<Long> latestConfigRevision;
    private final Optional<String> iBeaconUUID;
    private final Optional<Boolean> lowPower;
    private final Map<String, String> uploadedProperties;
    private final List<String> requestedNotifications;

    public NotificationsRequest(String deviceId, List<EventDto> events, Coordinates coordinates, float flushInterval,
                                Optional<Long> latestConfigRevision, Optional<String> iBeaconUUID, Optional<Boolean> lowPower,
                                Map<String, String> uploadedProperties, List<String> requestedNotifications) {
        this.deviceId = deviceId;
        this.events = events;
        this.coordinates = coordinates;
        this.flushInterval = flushInterval;
        this.latestConfigRevision = latestConfigRevision;
        this.iBeaconUUID = iBeaconUUID;
        this.lowPower = lowPower;
        this.uploadedProperties = uploadedProperties;
        this.requestedNotifications = requestedNotifications;
    }
}

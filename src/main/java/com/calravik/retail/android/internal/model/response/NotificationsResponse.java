/*
 * Holds what the server returns for notifications: the geofence rules and optional configuration
 * values. The fields start as an empty list and Absent values and have no setters. A reader that
 * builds the object through its implicit no-argument constructor therefore keeps these defaults
 * for any key the JSON leaves out.
 */
package com.calravik.retail.android.internal.model.response;

import com.calravik.retail.android.internal.model.GeofenceRule;
import com.calravik.retail.android.internal.util.Absent;
import com.calravik.retail.android.internal.util.Optional;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The notifications and configuration the server sends back. Filled in by the ResponseParser.
 */
public final class NotificationsResponse {
    /**
     * The getter returns this field itself, not a copy, so a caller's changes to the list show in
     * this object.
     */
    private List<GeofenceRule> notifications = new ArrayList<GeofenceRule>();
    private Optional<Long> configRevision = Absent.instance();
    private Optional<String> configVersion = Absent.instance();
    private Optional<Map<String, String>> configuration = Absent.instance();
    private Optional<String> place = Absent.instance();
    private Optional<String> profile = Absent.instance();
    private Optional<Integer> nextRequestInterval = Absent.instance();
    private Optional<Boolean> enabled = Absent.instance();

    public List<GeofenceRule> getNotifications() {
        return notifications;
    }

    public Optional<Long> getConfigRevision() {
        return configRevision;
    }

    public Optional<String> getConfigVersion() {
        return configVersion;
    }

    public Optional<Map<String, String>> getConfiguration() {
        return configuration;
    }

    public Optional<String> getPlace() {
        return place;
    }

    public Optional<String> getProfile() {
        return profile;
    }

    public Optional<Integer> getNextRequestInterval() {
        return nextRequestInterval;
    }

    public Optional<Boolean> getEnabled() {
        return enabled;
    }
}

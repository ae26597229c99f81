package com.calravik.retail.android.internal.core;

import com.calravik.retail.android.internal.util.Optional;

/**
 * Whether the SDK's service is enabled, and when location permission was asked for.
 */
public interface ServiceStateHandler {
    Optional<Boolean> getServiceEnabled();

    void setServiceEnabled(boolean enabled);

    Optional<Long> getLocationRequestedDate();

    void setLocationRequestedDate(long date);

    /** Whether the device can run the service. */
    boolean isAvailable();
}

package com.calravik.retail.android.internal.location;

import com.calravik.retail.android.internal.util.Completion;

/**
 * The location checks: one now, and the alarm for the next.
 */
public interface LocationService {
    /** Schedules the next check after the shortest interval. */
    void updateLocation();

    /** Checks the location now, unless a check is pending and force is false. */
    void startLocating(Completion completion, boolean force);
}

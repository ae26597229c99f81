package com.calravik.retail.android.internal.data;

import com.calravik.retail.android.internal.util.Optional;

/**
 * When each cooldown group was last triggered, in milliseconds since 1970.
 */
public interface TriggerHistory {
    Optional<Long> getLastTrigger(String cooldownId);

    void record(String cooldownId, long time);
}

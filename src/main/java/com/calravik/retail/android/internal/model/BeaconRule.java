/*
 * Adds a beacon's major and an optional minor to the shared rule fields. Both are stored as given
 * and only read back, and nothing here compares them with a reading.
 */
package com.calravik.retail.android.internal.model;

import com.calravik.retail.android.internal.util.Optional;

import java.util.List;

/**
 * A rule that matches a visible beacon with its major and, when set, its minor.
 */
public final class BeaconRule extends BaseRule {
    private final int major;
    private final Optional<Integer> minor;

    public BeaconRule(String id, int major, Optional<Integer> minor, String message, List<NotificationCondition> timeSpans,
                      String data, boolean triggerOnExit, int dwellingMinutes, List<Cooldown> cooldowns,
                      boolean enterHandler, boolean exitHandler, boolean dwellHandler,
                      List<String> segmentationIds, List<NotificationRule> segmentationRules) {
        // The major and minor come right after id; every other argument goes on to BaseRule in the
        // same order.
        super(id, message, timeSpans, data, triggerOnExit, dwellingMinutes, cooldowns,
                enterHandler, exitHandler, dwellHandler, segmentationIds, segmentationRules);
        this.major = major;
        this.minor = minor;
    }

    public int getMajor() {
        return major;
    }

    public Optional<Integer> getMinor() {
        return minor;
    }
}

/*
 * Adds a centre point and a match radius in metres to the shared rule fields. Nothing here checks
 * the radius or computes any distance.
 */
package com.calravik.retail.android.internal.model;

import java.util.List;

/**
 * A rule that matches within matchRange metres of its coordinates.
 */
public final class GeofenceRule extends BaseRule {
    private final Coordinates coordinates;
    private final int matchRange;

    /**
     * matchRange sits between data and triggerOnExit, unlike the BaseRule order, so callers must
     * place it there.
     */
    public GeofenceRule(String id, Coordinates coordinates, String message, List<NotificationCondition> timeSpans,
                        String data, int matchRange, boolean triggerOnExit, int dwellingMinutes, List<Cooldown> cooldowns,
                        boolean enterHandler, boolean exitHandler, boolean dwellHandler,
                        List<String> segmentationIds, List<NotificationRule> segmentationRules) {
        super(id, message, timeSpans, data, triggerOnExit, dwellingMinutes, cooldowns,
                enterHandler, exitHandler, dwellHandler, segmentationIds, segmentationRules);
        this.coordinates = coordinates;
        this.matchRange = matchRange;
    }

    public Coordinates getCoordinates() {
        return coordinates;
    }

    public int getMatchRange() {
        return matchRange;
    }
}

/*
 * Holds the fields that geofence and beacon rules share. A subclass constructor fills them once,
 * and they are read through the DwellingNotification getters and a few rule-specific ones. All
 * fields are final, but the lists are kept as passed, without copying. A rule's handler flags
 * decide whether it counts as a geotrigger.
 */
package com.calravik.retail.android.internal.model;

import java.util.List;

/**
 * What geofence and beacon rules share. A rule with a handler (enter, exit or dwell) is a geotrigger.
 * The filter and toast flags are not stored, so they are off.
 */
public abstract class BaseRule implements DwellingNotification {
    private final String id;
    private final String message;
    private final List<NotificationCondition> timeSpans;
    private final String data;
    private final boolean triggerOnExit;
    /**
     * No range check is made here; the value is stored exactly as given.
     */
    private final int dwellingMinutes;
    private final List<Cooldown> cooldowns;
    private final boolean enterHandler;
    private final boolean exitHandler;
    private final boolean dwellHandler;
    private final List<String> segmentationIds;
    /**
     * The segmentation rules attached to this rule, each comparing a segment's count within an
     * interval against occurrences.
     */
    private final List<NotificationRule> segmentationRules;

    protected BaseRule(String id, String message, List<NotificationCondition> timeSpans, String data,
                       boolean triggerOnExit, int dwellingMinutes, List<Cooldown> cooldowns,
                       boolean enterHandler, boolean exitHandler, boolean dwellHandler,
                       List<String> segmentationIds, List<NotificationRule> segmentationRules) {
        this.id = id;
        this.message = message;
        this.timeSpans = timeSpans;
        this.data = data;
        this.triggerOnExit = triggerOnExit;
        this.dwellingMinutes = dwellingMinutes;
        this.cooldowns = cooldowns;
        this.enterHandler = enterHandler;
        this.exitHandler = exitHandler;
        this.dwellHandler = dwellHandler;
        this.segmentationIds = segmentationIds;
        this.segmentationRules = segmentationRules;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public String getMessage() {
        return message;
    }

    @Override
    public String getData() {
        return data;
    }

    @Override
    public int getDwellingMinutes() {
        return dwellingMinutes;
    }

    @Override
    public boolean isExitTrigger() {
        return triggerOnExit;
    }

    @Override
    public boolean isGeotrigger() {
        // Any single handler flag makes the rule a geotrigger. For example, enter false, exit true
        // and dwell false gives true; all three false gives a plain notification.
        return enterHandler || exitHandler || dwellHandler;
    }

    @Override
    public List<Cooldown> getCooldowns() {
        return cooldowns;
    }

    @Override
    public List<String> getInvalidatedRules() {
        // The segmentationIds list also serves as the invalidated rules, so this getter and
        // getSegmentationIds return the same list object.
        return segmentationIds;
    }

    @Override
    public boolean skipsFilter() {
        // Fixed answers, independent of the constructor arguments.
        return false;
    }

    @Override
    public boolean isSuccessToastDisabled() {
        return false;
    }

    @Override
    public boolean isFailToastDisabled() {
        return false;
    }

    public boolean isEnterHandler() {
        return enterHandler;
    }

    public boolean isExitHandler() {
        return exitHandler;
    }

    public boolean isDwellHandler() {
        return dwellHandler;
    }

    public List<NotificationCondition> getTimeSpans() {
        return timeSpans;
    }

    public List<String> getSegmentationIds() {
        return segmentationIds;
    }

    public List<NotificationRule> getSegmentationRules() {
        return segmentationRules;
    }
}

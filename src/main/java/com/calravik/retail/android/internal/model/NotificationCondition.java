package com.calravik.retail.android.internal.model;

import com.calravik.retail.android.internal.util.Optional;

import java.util.Date;

/**
 * A timespan in which a rule is active; an absent start or end leaves that side open.
 */
public final class NotificationCondition {
    private final Optional<Date> start;
    private final Optional<Date> end;

    public NotificationCondition(Optional<Date> start, Optional<Date> end) {
        this.start = start;
        this.end = end;
    }

    public Optional<Date> getStart() {
        return start;
    }

    public Optional<Date> getEnd() {
        return end;
    }
}

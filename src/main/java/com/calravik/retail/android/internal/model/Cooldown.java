package com.calravik.retail.android.internal.model;

/**
 * A cooldown group: once a rule of the group was sent, rules of the group wait this many seconds.
 */
public final class Cooldown {
    private final String id;
    private final int durationSeconds;

    public Cooldown(String id, int durationSeconds) {
        this.id = id;
        this.durationSeconds = durationSeconds;
    }

    public String getId() {
        return id;
    }

    public int getDurationSeconds() {
        return durationSeconds;
    }
}

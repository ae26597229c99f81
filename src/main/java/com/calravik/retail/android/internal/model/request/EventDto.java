package com.calravik.retail.android.internal.model.request;

import java.util.Map;

/**
 * An event as sent to the server: delta is its age in seconds.
 */
public final class EventDto {
    private final String id;
    private final Map<String, String> data;
    private final int delta;
    private final String type;

    public EventDto(String id, Map<String, String> data, int delta, String type) {
        this.id = id;
        this.data = data;
        this.delta = delta;
        this.type = type;
    }
}

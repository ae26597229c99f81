/*
 * Holds an event's id, type, timestamp and string data. EventStore saves the timestamp as
 * milliseconds and each data entry as its own row.
 */
package com.calravik.retail.android.internal.model;

import java.util.Date;
import java.util.Map;

/**
 * A tracked event waiting to be sent to the server.
 */
public final class Event {
    private final String id;
    private final String type;
    private final Date timestamp;
    /**
     * Kept as passed; EventStore walks its entries when the event is added.
     */
    private final Map<String, String> data;

    public Event(String id, String type, Date timestamp, Map<String, String> data) {
        this.id = id;
        this.type = type;
        this.timestamp = timestamp;
        this.data = data;
    }

    public String getId() {
        return id;
    }

    public String getType() {
        return type;
    }

    public Date getTimestamp() {
        return timestamp;
    }

    public Map<String, String> getData() {
        return data;
    }
}

package com.calravik.retail.android;

import java.io.Serializable;

/**
 * What the SentNotificationStore keeps of a sent notification or geotrigger, broadcast to the app when it
 * is sent and when it is opened. Times are milliseconds since 1970, 0 when it did not happen yet.
 */
public final class SentNotification implements Serializable {
    /**
     * All fields are final and set once. Being Serializable lets the object travel in the
     * broadcast's Intent extras.
     */
    private final String id;
    private final String matchId;
    private final String data;
    private final long dateSent;
    private final long dateHandled;
    private final long dateOpened;

    /**
     * Values are stored as given; nothing is checked, so ids and data may be null.
     */
    public SentNotification(String id, String matchId, String data, long dateSent, long dateHandled, long dateOpened) {
        this.id = id;
        this.matchId = matchId;
        this.data = data;
        this.dateSent = dateSent;
        this.dateHandled = dateHandled;
        this.dateOpened = dateOpened;
    }

    public String getId() {
        return id;
    }

    public String getMatchId() {
        return matchId;
    }

    public String getData() {
        return data;
    }

    public long getDateSent() {
        return dateSent;
    }

    public long getDateHandled() {
        return dateHandled;
    }

    public long getDateOpened() {
        return dateOpened;
    }
}

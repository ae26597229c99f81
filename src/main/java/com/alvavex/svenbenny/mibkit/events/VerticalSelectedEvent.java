package com.alvavex.svenbenny.mibkit.events;

/**
 * Vertical was selected event.
 */
public class VerticalSelectedEvent {
    /** Vertical index of selected vertical. */
    public int mPosition;
    /** The issue GUID */
    public String mIssueGUID;

    public VerticalSelectedEvent() {
        mPosition = -1;
        mIssueGUID = null;
    }
}

package com.alvavex.svenbenny.mibkit.events;

/**
 * An issue was selected.
 */
public class IssueSelectedEvent {
    /** The issue GUID */
    public String mIssueGUID;

    public IssueSelectedEvent() { }
}

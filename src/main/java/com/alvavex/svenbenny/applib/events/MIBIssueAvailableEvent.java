/*
 * An empty marker type with no fields; instances carry only their type.
 */
package com.alvavex.svenbenny.applib.events;

public class MIBIssueAvailableEvent {
    public MIBIssueAvailableEvent() {
    }
}

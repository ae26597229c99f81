package com.alvavex.svenbenny.mibkit.events;

/**
 * An internal link (internal://...) was invoked.
 */
public class InternalLinkEvent {
    public String mDestination;

    public InternalLinkEvent() { }
}

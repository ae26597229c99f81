package com.alvavex.svenbenny.mibkit.events;

/**
 * Show, hide or toggle the scrubber.
 */
public class ScrubberEvent {
    public String mAction;

    public ScrubberEvent() { }
}

package com.alvavex.svenbenny.mibkit.events;

/**
 * A touch landed in one of the screen's hot zones.
 */
public class HotZoneEvent {
    public int mZone;

    public HotZoneEvent() { }
}

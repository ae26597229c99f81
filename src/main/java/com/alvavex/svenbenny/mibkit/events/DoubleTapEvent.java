package com.alvavex.svenbenny.mibkit.events;

/**
 * Double tap event.
 */
public class DoubleTapEvent {
    /** Position of the tapped item. */
    public int mPosition;

    public DoubleTapEvent() { }
}

package com.alvavex.svenbenny.mibkit.events;

/**
 * Scroll the vertical at a position to one of its blocks.
 */
public class ScrollToBlockEvent {
    public int mPosition;
    public String mBlockID;
    public String mAction;

    public ScrollToBlockEvent() { }
}

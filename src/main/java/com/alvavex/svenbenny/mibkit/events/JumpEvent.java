package com.alvavex.svenbenny.mibkit.events;

/**
 * Jump to a vertical (path) and, optionally, a position in it.
 */
public class JumpEvent {
    public String mPath;
    public int mVerticalPosition = -1;

    public JumpEvent() { }
}

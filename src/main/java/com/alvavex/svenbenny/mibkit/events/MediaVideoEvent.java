package com.alvavex.svenbenny.mibkit.events;

/**
 * A video of a media block started (1) or stopped (2).
 */
public class MediaVideoEvent {
    private int mState;

    public MediaVideoEvent(int state) {
        mState = state;
    }
}

package com.alvavex.svenbenny.mibkit.events;

import com.alvavex.svenbenny.mibkit.model.TransitionSpec;

/**
 * Indicates the start of a transition request.
 */
public class TransitionEvent {
    /** The page requesting the transition */
    public int mPosition;
    /** Transition spec for next transition */
    public TransitionSpec mTransition;

    public TransitionEvent() {
        mPosition = -1;
        mTransition = null;
    }
}

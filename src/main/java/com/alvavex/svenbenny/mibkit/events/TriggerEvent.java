package com.alvavex.svenbenny.mibkit.events;

/**
 * A trigger (trigger://...) was invoked.
 */
public class TriggerEvent {
    public String mTriggerId;

    public TriggerEvent() { }
}

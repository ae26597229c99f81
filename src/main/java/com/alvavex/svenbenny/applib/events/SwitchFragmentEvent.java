package com.alvavex.svenbenny.applib.events;

/**
 * Event to switch the displayed fragment
 */
public class SwitchFragmentEvent {

    /**
     * The fragment to switch to
     */
    public String fragment;
    
    public SwitchFragmentEvent(String sfrag) {
        this.fragment = sfrag;
    }
}

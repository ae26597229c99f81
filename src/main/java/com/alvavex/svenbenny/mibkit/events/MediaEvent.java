package com.alvavex.svenbenny.mibkit.events;

/**
 * An action on a media block (media://...).
 */
public class MediaEvent {
    public String mMediaId;
    public String mAction;

    public MediaEvent() { }
}

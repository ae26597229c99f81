package com.alvavex.svenbenny.mibkit.events;

import android.net.Uri;

/**
 * Asks the audio playlist player to act on a track (play, pause, stop ...).
 */
public class AudioPlaylistEvent {
    public Uri mUri;
    public String mAction;
    public boolean mLoop;

    public AudioPlaylistEvent() { }
}

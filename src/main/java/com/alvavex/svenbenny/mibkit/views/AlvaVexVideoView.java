/*
 * Wraps VideoView with a looping flag that is applied to the player when it is prepared, and with
 * a restart that seeks to zero and starts.
 */
package com.alvavex.svenbenny.mibkit.views;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.widget.VideoView;

/**
 * Inline video of a media block.
 */
public class AlvaVexVideoView extends VideoView {
    private boolean looping = false;

    public AlvaVexVideoView(Context context) {
        super(context);
        setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // Read only at prepare time, so setLooping takes effect at the next prepare and
                // leaves an already prepared player as it was.
                mp.setLooping(looping);
            }
        });
    }

    public void setSource(Uri uri) {
        setVideoURI(uri);
    }

    public void setLooping(boolean looping) {
        this.looping = looping;
    }

    /**
     * Rewinds to the start and plays again.
     */
    public void restartPlayback() {
        seekTo(0);
        start();
    }
}

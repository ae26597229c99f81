/*
 * Plays a media block's video full screen in a video view with standard playback controls. The
 * block arrives as a parcelable extra built by createExtras. onCreate sets the source, looping and
 * completion behaviour, restores any saved position and starts playback. The position is saved
 * whenever instance state is saved, and playback pauses when the activity leaves the foreground.
 */
package com.alvavex.svenbenny.mibkit.activities;

import android.app.Activity;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.widget.MediaController;

import com.alvavex.svenbenny.mibkit.model.MediaBlock;
import com.alvavex.svenbenny.mibkit.views.AlvaVexVideoView;

/**
 * Plays the video of a media block full screen.
 */
public class MediaActivity extends Activity {
    public static final String EXTRA_MEDIA = "media";
    private static final String STATE_POSITION = "position";

    private AlvaVexVideoView videoView;

    public static Bundle createExtras(MediaBlock block) {
        Bundle extras = new Bundle();
        extras.putParcelable(EXTRA_MEDIA, block);
        return extras;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The block must be present in the extras; it is final so that the completion listener
        // below can read it.
        final MediaBlock block = getIntent().getExtras().getParcelable(EXTRA_MEDIA);
        videoView = new AlvaVexVideoView(this);
        videoView.setSource(block.getUri());
        videoView.setLooping(block.isLooping());
        videoView.setMediaController(new MediaController(this));
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // Without hide-on-complete, the activity stays open after playback ends.
                if (block.isHideOnComplete()) {
                    finish();
                }
            }
        });
        setContentView(videoView);
        // The seek happens before start, so a recreated activity, such as after rotation, resumes
        // from the saved position instead of the beginning.
        if (savedInstanceState != null) {
            videoView.seekTo(savedInstanceState.getInt(STATE_POSITION));
        }
        videoView.start();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(STATE_POSITION, videoView.getCurrentPosition());
    }

    @Override
    protected void onPause() {
        videoView.pause();
        super.onPause();
    }
}

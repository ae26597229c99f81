/*
 * Hosts a panorama block full screen, switches it to live rendering, and ties its pause, resume
 * and release to the activity lifecycle.
 */
package com.alvavex.svenbenny.mibkit.activities;

import android.app.Activity;
import android.os.Bundle;

import com.alvavex.svenbenny.mibkit.model.PanoramaBlock;

/**
 * Shows the panorama of a panorama block full screen.
 */
public class PanoramaActivity extends Activity {
    public static final String EXTRA_PANORAMA = "panorama";

    /**
     * Kept as a field because every lifecycle method below forwards to this same block.
     */
    private PanoramaBlock block;

    public static Bundle createExtras(PanoramaBlock block) {
        Bundle extras = new Bundle();
        extras.putParcelable(EXTRA_PANORAMA, block);
        return extras;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        block = getIntent().getExtras().getParcelable(EXTRA_PANORAMA);
        // mode 0 renders the panorama itself rather than its snapshot
        block.setMode(0);
        setContentView(block.createView(this));
    }

    @Override
    protected void onPause() {
        block.pause();
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        block.resume();
    }

    @Override
    protected void onDestroy() {
        // Release runs once, when the activity is destroyed; the block is not touched after that.
        block.release();
        super.onDestroy();
    }
}

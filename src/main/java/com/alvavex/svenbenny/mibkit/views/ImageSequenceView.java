package com.alvavex.svenbenny.mibkit.views;

import android.content.Context;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * Shows the frames of an image sequence block, one at a time: a tap steps to the next frame, auto play
 * steps on by itself at the sequence's rate.
 */
public class ImageSequenceView extends ImageView {
    private final String[] frames;
    private final int frameRate;
    private final boolean pingPong;
    private final boolean looping;
    private final boolean animated;
    private int current = 0;
    private int step = 1;

    private final Runnable nextFrame = new Runnable() {
        @Override
        public void run() {
            if (showNextFrame() && animated) {
                postDelayed(this, 1000 / Math.max(frameRate, 1));
            }
        }
    };

    /**
     * @param frames     the frame image uris, in display order
     * @param frameWidth the frame rate (frames per second) of auto play
     * @param cropped    whether frames fill the view, cropped, or fit inside it
     * @param pingPong   whether the sequence runs back at its ends instead of stopping
     * @param looping    whether the sequence starts over after its last frame
     * @param frameHeight unused count of loops
     * @param autoPlay   whether the sequence starts playing when shown
     * @param animated   whether playing runs on through the frames
     */
    public ImageSequenceView(String[] frames, int frameWidth, Context context, boolean cropped, boolean pingPong,
                             boolean looping, int frameHeight, boolean autoPlay, boolean animated) {
        super(context);
        this.frames = frames;
        this.frameRate = frameWidth;
        this.pingPong = pingPong;
        this.looping = looping;
        this.animated = animated;
        setScaleType(cropped ? ScaleType.CENTER_CROP : ScaleType.FIT_CENTER);
        showFrame(0);
        if (autoPlay) {
            post(nextFrame);
        }
    }

    private void showFrame(int index) {
        current = index;
        if (index < frames.length) {
            ImageLoader.getInstance().displayImage(frames[index], this);
        }
    }

    /**
     * @return whether there was a next frame to show
     */
    boolean showNextFrame() {
        int next = current + step;
        if (next < 0 || next >= frames.length) {
            if (pingPong && frames.length > 1) {
                step = -step;
                next = current + step;
            } else if (looping) {
                next = 0;
            } else {
                return false;
            }
        }
        showFrame(next);
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP) {
            showNextFrame();
        }
        return true;
    }

    @Override
    protected void onDetachedFromWindow() {
        removeCallbacks(nextFrame);
        super.onDetachedFromWindow();
    }
}

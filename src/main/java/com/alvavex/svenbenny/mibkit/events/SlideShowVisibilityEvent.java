package com.alvavex.svenbenny.mibkit.events;

import android.view.View;

import com.alvavex.svenbenny.mibkit.model.SlideShowBlock;

/**
 * The visible slide of a slide show changed (-1: the slide show is no longer visible).
 */
public class SlideShowVisibilityEvent {
    private SlideShowBlock mSlideShowBlock;
    private int mVisibleItem;
    private View mContainer;

    public SlideShowVisibilityEvent(SlideShowBlock slideShowBlock, int visibleItem, View container) {
        mSlideShowBlock = slideShowBlock;
        mVisibleItem = visibleItem;
        mContainer = container;
    }

    public SlideShowBlock getSlideShowBlock() {
        return mSlideShowBlock;
    }

    public int getVisibleItem() {
        return mVisibleItem;
    }

    public View getContainer() {
        return mContainer;
    }
}

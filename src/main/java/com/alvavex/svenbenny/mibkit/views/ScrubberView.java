/*
 * A Gallery subclass, inflated from layout XML through its (Context, AttributeSet) constructor,
 * that adds no behaviour of its own.
 */
package com.alvavex.svenbenny.mibkit.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Gallery;

/**
 * The scrubber's strip of vertical thumbnails.
 */
public class ScrubberView extends Gallery {

    public ScrubberView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}

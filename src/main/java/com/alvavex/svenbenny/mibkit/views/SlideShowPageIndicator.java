package com.alvavex.svenbenny.mibkit.views;

import android.content.Context;
import android.util.AttributeSet;

import com.viewpagerindicator.CirclePageIndicator;

/**
 * The circles under a slide show, one per slide.
 */
public class SlideShowPageIndicator extends CirclePageIndicator {

    public SlideShowPageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}

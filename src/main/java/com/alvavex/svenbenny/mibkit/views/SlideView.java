package com.alvavex.svenbenny.mibkit.views;

import android.content.Context;
import android.widget.FrameLayout;

/**
 * One page of a deck: the views of a slide's blocks, laid out at their positions.
 */
public class SlideView extends FrameLayout {

    public SlideView(Context context) {
        super(context);
    }
}

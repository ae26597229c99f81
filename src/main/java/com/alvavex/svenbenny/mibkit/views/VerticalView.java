package com.alvavex.svenbenny.mibkit.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * Root of a vertical's layout: holds the deck pager, the tower and their overlays.
 */
public class VerticalView extends FrameLayout {

    public VerticalView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}

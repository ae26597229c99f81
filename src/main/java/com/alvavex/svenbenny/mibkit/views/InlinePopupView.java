package com.alvavex.svenbenny.mibkit.views;

import android.content.Context;
import android.widget.FrameLayout;

/**
 * Holds the views of a non-modal popup block in place; it stays hidden until the popup is opened.
 */
public class InlinePopupView extends FrameLayout {

    public InlinePopupView(Context context) {
        super(context);
    }
}

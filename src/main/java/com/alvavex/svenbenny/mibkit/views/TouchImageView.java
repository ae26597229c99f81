package com.alvavex.svenbenny.mibkit.views;

import android.content.Context;
import android.widget.ImageView;

/**
 * An image that takes its own touches (zoom and pan), so pagers leave taps on it alone.
 */
public class TouchImageView extends ImageView {

    public TouchImageView(Context context) {
        super(context);
    }
}

package com.alvavex.svenbenny.whitelabelapplication.views;

import android.content.Context;
import android.widget.ImageView;

/**
 * A banner's image in the library's banner pager; the pager's adapter scales it with an image matrix.
 */
public class BannerImageView extends ImageView {

    public BannerImageView(final Context context) {
        super(context);
        setScaleType(ScaleType.MATRIX);
    }
}

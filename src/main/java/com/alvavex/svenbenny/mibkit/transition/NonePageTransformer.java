package com.alvavex.svenbenny.mibkit.transition;

import android.support.v4.view.ViewPager;
import android.view.View;

/**
 * A page transition without fading: only the current page is shown.
 */
public class NonePageTransformer implements ViewPager.PageTransformer {

    @Override
    public void transformPage(View view, float position) {
        if (position >= 0 && position < 1) { // [0,1)
            // This page is to the right of the current page.
            view.setAlpha(1f);
            view.setTranslationX(view.getWidth() * -position);
        } else {
            view.setAlpha(0f);
        }
    }
}

package com.alvavex.svenbenny.mibkit.transition;

import android.support.v4.view.ViewPager;
import android.view.View;

/**
 * A fading page transition.
 */
public class FadePageTransformer implements ViewPager.PageTransformer {

    @Override
    public void transformPage(View view, float position) {
        int pageWidth = view.getWidth();

        if (position < -1) { // [-Infinity,-1)
            // This page is to the far left of the left page. Hide it.
            view.setAlpha(0f);
        } else if (position <= 0) { // [-1,0]
            // This page is to the left of the current page.
            // Set its fade value, to change the translucency.
            view.setAlpha(1f + position);
            // Keep the current page at the left edge.
            view.setTranslationX(pageWidth * -position);
        } else if (position <= 1) { // (0,1]
            // This page is to the right of the current page.
            // Fading when moving towards the right.
            view.setAlpha(1f - position);
            // Keep the current page at the left edge.
            view.setTranslationX(pageWidth * -position);
        } else { // (1,+Infinity]
            // This page is to the far right of the right page. Hide it.
            view.setAlpha(0f);
        }
    }
}

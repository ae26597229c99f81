/*
 * Computes top and left offsets, plus margins and content widths for each orientation, from the
 * display metrics and a given screen size. Offsets and margins are clamped to at least 0.
 */
package com.alvavex.svenbenny.mibkit.utils;

import android.content.res.Configuration;
import android.util.DisplayMetrics;

public class ViewportOffsets {
    public int topOffset = 0;
    public int leftOffset = 0;
    public int width = 0;
    public int height = 0;
    public int portraitMargin = 0;
    public int landscapeMargin = 0;
    public int portraitWidth = 0;
    public int landscapeWidth = 0;

    public ViewportOffsets(DisplayMetrics metrics, int orientation, int screenWidth, int screenHeight) {
        width = screenWidth;
        height = screenHeight;

        topOffset = (width - metrics.heightPixels) / 2;
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            // Example: width 1200, height 1920 and widthPixels 1080 give a min of 1080 and a left
            // offset of 60. In landscape the cap is the width instead of the height.
            leftOffset = (width - Math.min(metrics.widthPixels, height)) / 2;
        }
        else {
            leftOffset = (width - Math.min(metrics.widthPixels, width)) / 2;
        }

        if (topOffset < 0) topOffset = 0;
        if (leftOffset < 0) leftOffset = 0;

        // Horizontal margin and content width of the viewport in each orientation
        portraitMargin = Math.max(0, (width - Math.min(metrics.widthPixels, height)) / 2);
        landscapeMargin = Math.max(0, (width - Math.min(metrics.widthPixels, width)) / 2);
        // Each content width is the screen width minus both margins, so the example above gives
        // 1080.
        portraitWidth = width - 2 * portraitMargin;
        landscapeWidth = width - 2 * landscapeMargin;
    }
}

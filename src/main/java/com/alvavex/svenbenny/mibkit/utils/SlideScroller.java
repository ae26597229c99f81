package com.alvavex.svenbenny.mibkit.utils;

import android.content.Context;
import android.view.animation.Interpolator;
import android.widget.Scroller;

import com.pagesuite.umcdroid.R;

/**
 * 
 * Custom scroller for SlideShowActivities.
 */
public class SlideScroller extends Scroller {
	private int scrollDuration;
	
	public SlideScroller(Context context, Interpolator interpolator) {
		super(context, interpolator);
		scrollDuration = context.getResources().getInteger(R.integer.default_slideShow_pageTransition_scrollDuration);
	}

	/**
	 * Sets a fixed custom scroll duration for every page transition
	 * @param scrollDuration
	 */
	public void setScrollDuration(int scrollDuration) {
		this.scrollDuration = scrollDuration;
	}
	
	/**Start scrolling by providing a starting point, the distance to travel,
     * and the duration of the scroll.
     *
     * @param startX Starting horizontal scroll offset in pixels. Positive
     *        numbers will scroll the content to the left.
     * @param startY Starting vertical scroll offset in pixels. Positive numbers
     *        will scroll the content up.
     * @param dx Horizontal distance to travel. Positive numbers will scroll the
     *        content to the left.
     * @param dy Vertical distance to travel. Positive numbers will scroll the
     *        content up.
     * @param duration Ignored; the configured scroll duration is used instead.
     */
	@Override
    public void startScroll(int startX, int startY, int dx, int dy, int duration) {
        super.startScroll(startX, startY, dx, dy, scrollDuration);
    }
}

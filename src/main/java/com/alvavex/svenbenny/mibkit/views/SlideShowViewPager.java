/*
 * A ViewPager that can block user swiping and can move forward one page at a time on a timer.
 * Autoplay works through a Handler posting autoPlayRunnable; that runnable never reposts itself,
 * so the next step is scheduled when a page settles or a new page is selected. Automatic moves
 * install a fixed-speed scroller in ViewPager's private scroller field through reflection. A
 * touch-down, when swiping is allowed, puts the original scroller back and pauses the timer.
 * setAutoPlay(true) must come before startAutoPlay, or nothing is posted.
 */
package com.alvavex.svenbenny.mibkit.views;

import android.content.Context;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Interpolator;
import android.widget.Scroller;

import com.alvavex.svenbenny.mibkit.adapters.SlideShowPagerAdapter;
import com.alvavex.svenbenny.mibkit.events.SingleTapEvent;
import com.alvavex.svenbenny.mibkit.utils.Logger;
import com.alvavex.svenbenny.mibkit.utils.SlideScroller;

import de.greenrobot.event.EventBus;

import java.lang.reflect.Field;

public class SlideShowViewPager extends BaseViewPager {

    private static String TAG = SlideShowViewPager.class.getSimpleName();
    /**
     * Lower bound for autoPlayInterval, kept by setAutoPlayInterval: asking for 20 ms gives 50 ms.
     */
    private static int MIN_AUTO_PLAY_INTERVAL = 50; // ms

    private GestureDetector gestureDetector;

    /**
     * The no-argument Handler binds to the looper of the thread that builds the view, so
     * autoPlayRunnable runs on that thread.
     */
    private Handler handler = new Handler();
    private Runnable autoPlayRunnable = new Runnable() {
        @Override
        public void run() {
            int position = getCurrentItem();
            // Keeps position + 1 from overflowing to Integer.MIN_VALUE. For example, with a block
            // count of 4, 2147483647 % 4 = 3, so the pager moves to item 4.
            if (position == Integer.MAX_VALUE) {
                position = position % ((SlideShowPagerAdapter)getAdapter()).getBlockCount();
            }

            // A touch-down may have put the original scroller back, so the fixed-speed one is
            // reinstalled before every automatic move.
            if (currentScroller != fixedSpeedScroller) {
                setScroller(fixedSpeedScroller);
            }

            setCurrentItem(position + 1, smoothScroll);
        }
    };

    /**
     * Handle to ViewPager's private mScroller. originalScroller is the instance ViewPager created,
     * and currentScroller records which scroller is installed so setScroller is skipped when
     * nothing would change.
     */
    private Field scrollerField;
    private Scroller originalScroller;
    private Scroller currentScroller;
    private SlideScroller fixedSpeedScroller;

    private boolean userCanScroll = false;
    private com.viewpagerindicator.PageIndicator pageIndicator = null;
    private ViewPager.OnPageChangeListener pageChangeListener = null;

    private boolean smoothScroll = true;
    private int autoPlayInterval = MIN_AUTO_PLAY_INTERVAL;
    private boolean autoPlay = false;

    public SlideShowViewPager(Context context) {
        this(context, null);
    }

    public SlideShowViewPager(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        this.gestureDetector = new GestureDetector(context, new TouchGestureListener());
        try {
            // If a lookup or read fails, the stack trace is printed and construction goes on,
            // leaving every field assigned after the failing step null.
            scrollerField = ViewPager.class.getDeclaredField("mScroller");
            scrollerField.setAccessible(true);

            Field interpField = ViewPager.class.getDeclaredField("sInterpolator");
            interpField.setAccessible(true);

            // get(null) works because sInterpolator is static, so automatic moves keep ViewPager's
            // own easing curve.
            fixedSpeedScroller = new SlideScroller(getContext(),
                                                    (Interpolator)interpField.get(null));

            // Read after super() so ViewPager has already created its scroller.
            originalScroller = (Scroller)scrollerField.get(this);
            currentScroller = originalScroller;
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        }
    }

    // ############################### Private Methods ############################################

    private void setScroller(Scroller scroller) {
        try {
            scrollerField.set(this, scroller);
            // Updated only after the reflective write succeeds.
            currentScroller = scroller;
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
    }

    // ############################# Inherited Methods ############################################

    public void setPageIndicator(com.viewpagerindicator.PageIndicator pageIndicator) {
        this.pageIndicator = pageIndicator;
        if (pageIndicator != null) {
            // pageChangeListener stays null until setUserCanScroll has run.
            pageIndicator.setOnPageChangeListener(pageChangeListener);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (!userCanScroll) {
            // Returning false leaves swipes to parent views.
            return false;
        }

        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Runs before the userCanScroll check, so taps are still detected when swiping is blocked.
        gestureDetector.onTouchEvent(ev);

        if (!userCanScroll) {
            return false;
        }

        return super.onTouchEvent(ev);
    }

    @Override
    public boolean canScrollHorizontally(int direction) {
        if (!userCanScroll) {
            return false;
        }
        return super.canScrollHorizontally(direction);
    }

    @Override
    protected boolean canScroll(View view, boolean b, int i, int i2, int i3) {
        if (!userCanScroll) {
            return false;
        }
        return super.canScroll(view, b, i, i2, i3);
    }

    @Override
    protected void onPageScrolled(int position, float offset, int offsetPixels) {
        super.onPageScrolled(position, offset, offsetPixels);
        // An offset of 0 means the page has settled, so the next move fires autoPlayInterval ms
        // after the last one finishes.
        if (autoPlay && offset == 0.0f) {
            // Restart the autoplay timer
            handler.removeCallbacks(autoPlayRunnable);
            handler.postDelayed(autoPlayRunnable, autoPlayInterval);
        }
    }

    // ############################## Public Methods ##############################################

    public void setUserCanScroll(boolean canScroll) {
        this.userCanScroll = canScroll;

        // Each call replaces the previous listener. It goes to the indicator when one is set and
        // otherwise straight to the pager, and a later setPageIndicator reuses it.
        pageChangeListener = new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // If autoplay is turned on then restart the timer
                if (autoPlay) {
                    handler.removeCallbacks(autoPlayRunnable);
                    handler.postDelayed(autoPlayRunnable, autoPlayInterval);
                }
            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        };

        if (pageIndicator != null) {
            pageIndicator.setOnPageChangeListener(pageChangeListener);
        } else {
            setOnPageChangeListener(pageChangeListener);
        }
    }

    public void setAutoScrollDuration(int duration) {
        fixedSpeedScroller.setScrollDuration(duration);
    }

    public void setAutoPlayInterval(int interval) {
        autoPlayInterval = Math.max(interval, MIN_AUTO_PLAY_INTERVAL);
    }

    public void setAutoPlay(boolean autoPlay) {
        // Only sets the flag: setting it to false does not remove a runnable that is already
        // posted, which stopAutoPlay does.
        this.autoPlay = autoPlay;
    }

    public void setSmoothScroll(boolean smoothScroll) {
        this.smoothScroll = smoothScroll;
    }

    public void startAutoPlay() {
        if (autoPlay) {
            // Init time event
            handler.postDelayed(autoPlayRunnable, autoPlayInterval);
        }
    }

    public void stopAutoPlay() {
        // Stop autoplay now
        handler.removeCallbacks(autoPlayRunnable);
    }

    // ############################# Inner Classes ################################################

    private class TouchGestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onSingleTapConfirmed(MotionEvent ev) {
            Logger.log(TAG, "SingleTap detected!");
            if (autoPlay) {
                // The pending timed move is dropped first, so a tap advances once, at once, rather
                // than twice.
                handler.removeCallbacks(autoPlayRunnable);
                autoPlayRunnable.run();
            }

            // Posted on every confirmed single tap, whether or not autoplay is on.
            EventBus.getDefault().post(new SingleTapEvent());
            return true;
        }

        @Override
        public boolean onDown(MotionEvent e) {
            // Only when the finger can drag pages, the original scroller comes back for
            // user-driven motion. The timer stays stopped until a page settles or is selected
            // again.
            if (autoPlay && userCanScroll) {
                // Pause timer
                if (currentScroller == fixedSpeedScroller) {
                    setScroller(originalScroller);
                }
                handler.removeCallbacks(autoPlayRunnable);
            }
            return false;
        }
    }
}

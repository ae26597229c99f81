/*
 * Reports touches on a banner pager to a registered callback so that auto-scroll can stop while
 * the user handles it. A lift resumes auto-scroll, every other touch action pauses it, and the
 * event is still passed to the base pager. The pager keeps two pages off screen, and setHeight
 * fills in a height only when the layout left it as a negative match/wrap value.
 */
package com.alvavex.svenbenny.whitelabelapplication.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewGroup;

import com.alvavex.svenbenny.mibkit.utils.Logger;
import com.alvavex.svenbenny.mibkit.views.BaseViewPager;

public class BannerViewPager extends BaseViewPager {
    private final static String TAG = BannerViewPager.class.getSimpleName();
    private TouchCallback listener;
    public BannerViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOffscreenPageLimit(2);
    }

    public interface TouchCallback{
        void pauseAutoScroll();
        void resumeAutoScroll();

    }

    public void setListener(TouchCallback listener){
        this.listener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Only ACTION_UP resumes; ACTION_CANCEL takes the else branch and pauses, so a cancelled
        // gesture leaves auto-scroll paused until a later lift.
        if(ev.getAction()==MotionEvent.ACTION_UP){
            Logger.debug(TAG, "adding callback");
            if (listener!=null) listener.resumeAutoScroll();
        }else{
            Logger.debug(TAG, "removing callback");
            if (listener!=null) listener.pauseAutoScroll();
        }
        return super.onTouchEvent(ev);
    }

    public void setHeight(final int height) {
        ViewGroup.LayoutParams lp = getLayoutParams();
        // Negative heights are MATCH_PARENT or WRAP_CONTENT; a fixed height such as 300 stays 300,
        // while WRAP_CONTENT becomes the given value.
        if (lp.height < 0) {
            lp.height = height;
            setLayoutParams(lp);
        }
    }
}

/*
 * Hosts a ViewPager that shows neighbouring pages. The frame lets children draw outside its
 * bounds, forwards the touches it receives to the pager once one is set, and listens to the
 * pager's scrolling. Below API 18 it redraws itself on each scroll step while the pager is not
 * idle, and below API 16 it also renders in software.
 */
package com.alvavex.svenbenny.whitelabelapplication.views;

import android.content.Context;
import android.os.Build;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

public class IssuePreviewPageContainer extends FrameLayout implements ViewPager.OnPageChangeListener{

    private ViewPager viewPager;
    private boolean scrolling = false;

    public IssuePreviewPageContainer(Context context) {
        super(context);
        initView();
    }

    public IssuePreviewPageContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public IssuePreviewPageContainer(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView();
    }

    private void initView(){
        setClipChildren(false);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            setLayerType(LAYER_TYPE_SOFTWARE, null);
        }
    }

    public void setViewPager(ViewPager pager){
        this.viewPager = pager;
        // setOnPageChangeListener replaces any listener the pager already had.
        this.viewPager.setOnPageChangeListener(this);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // With no pager set, touches get the frame's default handling.
        return viewPager==null ? super.onTouchEvent(ev) : viewPager.dispatchTouchEvent(ev);
    }

    @Override
    public void onPageScrollStateChanged(int i) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            // Tracked only below API 18; on newer versions scrolling stays false and
            // onPageScrolled never invalidates.
            scrolling = i != ViewPager.SCROLL_STATE_IDLE;
        }
    }

    @Override
    public void onPageScrolled(int i, float v, int i2) {
        if (scrolling) {
            invalidate();
        }
    }

    @Override
    public void onPageSelected(int i) {

    }
}

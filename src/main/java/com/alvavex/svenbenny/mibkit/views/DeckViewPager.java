/*
 * A vertical slide pager that sends taps to interactive views on the current page, or posts
 * hot-zone, double-tap and long-press events on the EventBus. scrollToPage builds a transition
 * Scroller and starts a fake drag, and computeScroll feeds that scroller's progress into the drag
 * each frame. When the transition ends, computeScroll jumps to the target page and reports it to
 * the listener once. The awaitingInitialLayout flag is raised on attach and cleared after the
 * first layout, and requestedItem records any page set before then. Saved state also keeps the
 * view's alpha.
 */
package com.alvavex.svenbenny.mibkit.views;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.os.ParcelableCompat;
import android.support.v4.os.ParcelableCompatCreatorCallbacks;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.Scroller;

import com.alvavex.svenbenny.mibkit.transition.FadePageTransformer;
import com.alvavex.svenbenny.mibkit.adapters.SlideAdapter;
import com.alvavex.svenbenny.mibkit.events.DoubleTapEvent;
import com.alvavex.svenbenny.mibkit.events.HotZoneEvent;
import com.alvavex.svenbenny.mibkit.events.LongPressEvent;
import com.alvavex.svenbenny.mibkit.model.ClickableAreaBlock;
import com.alvavex.svenbenny.mibkit.model.Slide;
import com.alvavex.svenbenny.mibkit.model.TransitionSpec;
import com.alvavex.svenbenny.mibkit.overlays.ZoomableListView;
import com.alvavex.svenbenny.mibkit.utils.Logger;
import com.alvavex.svenbenny.mibkit.utils.MibUtils;
import com.alvavex.svenbenny.mibkit.utils.ViewportOffsets;
import de.greenrobot.event.EventBus;
import fr.castorflex.android.verticalviewpager.VerticalViewPager;

import java.lang.reflect.Field;

public class DeckViewPager extends VerticalViewPager {
    private static final String TAG = DeckViewPager.class.getSimpleName();
    private SlideAdapter adapter;
    private ViewPager.OnPageChangeListener pageChangeListener;
    /**
     * True from construction or attach until the first onLayout finishes; setCurrentItem calls
     * made while it is true are recorded in requestedItem.
     */
    private boolean awaitingInitialLayout = true;
    private boolean tocMode = false;
    /**
     * Sent as the position of each DoubleTapEvent; it stays -1 unless setVerticalPosition is
     * called.
     */
    private int verticalPosition = -1;
    private GestureDetector gestureDetector;
    private DisplayMetrics displayMetrics;
    private float hotZoneMargin;
    private ViewportOffsets issueBorder;
    private boolean compact;
    /**
     * The pager's own scroller, read by reflection in init so scrollToPage can abort its
     * animation; it stays null if the lookup fails.
     */
    private Scroller viewPagerScroller;
    /**
     * Non-null only while a scrollToPage transition is pending or running; computeScroll sets it
     * back to null when it finishes, and that is how isTransitioning tells.
     */
    private Scroller transitionScroller;
    private int transitionTarget;
    /**
     * Left at -1 until setCurrentItem runs before the first layout; onRestoreInstanceState then
     * rewrites the saved page position.
     */
    private int requestedItem = -1;
    /**
     * Raised only for the length of dispatchTouchEventDirect so that onTouchEvent skips the
     * pager's own paging.
     */
    private boolean dispatchingTouch = false;

    public DeckViewPager(Context context) {
        super(context);
        init();
    }

    public DeckViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    /**
     * Runs from both constructors. Tap hit-testing uses the resource display metrics until
     * setDisplayMetrics replaces them.
     */
    protected void init() {
        this.gestureDetector = new GestureDetector(getContext(),
                new GestureListener());
        this.displayMetrics = getContext().getResources().getDisplayMetrics();

        /*
         * Reflection is used here to access the value of a private field
         * holding the pager's own scroller, so that its animation can be
         * aborted when a transition starts.
         *
         * It changes the private field's accessibility, allowing access
         * to the private field. Then it retrieves the value and assigns it to
         * the viewPagerScroller variable
         */
        Field mScroller;
        // Each failure is only printed, so viewPagerScroller stays null and scrollToPage just
        // skips aborting the pager's scroll.
        try {
            mScroller = VerticalViewPager.class.getDeclaredField("mScroller");
            mScroller.setAccessible(true);
            this.viewPagerScroller = ((Scroller) mScroller.get(this));
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        }

        this.requestedItem = -1;
    }

    /**
     * Null is accepted and clears the cached adapter. Any other adapter type is rejected before
     * super.setAdapter runs, so getCurrentSlide and getCount can rely on SlideAdapter.
     */
    @Override
    public void setAdapter(PagerAdapter pagerAdapter) {
        if (pagerAdapter != null && !SlideAdapter.class.isInstance(pagerAdapter)) {
            throw new IllegalArgumentException("Adapter must be a " + SlideAdapter.class.getSimpleName());
        }
        super.setAdapter(pagerAdapter);
        this.adapter = (SlideAdapter) pagerAdapter;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Raised again on every attach, so the next layout reports page 0 again and setCurrentItem
        // records the request again.
        this.awaitingInitialLayout = true;
    }

    @Override
    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        super.setOnPageChangeListener(listener);
        this.pageChangeListener = listener;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // The listener gets onPageSelected(0) only if the pager is still on item 0. A first page
        // other than 0 is not reported here.
        if (awaitingInitialLayout) {
            // Report the initial page to the listener after the first layout.
            if (pageChangeListener != null && getCurrentItem() == 0) {
                pageChangeListener.onPageSelected(0);
            }
        }
        awaitingInitialLayout = false;

    }

    /**
     * The current page is found as the child whose view id equals getCurrentItem(). indexOfChild
     * gives -1 for views that are not direct children, so the pager steals the gesture only when
     * both views are direct children and the image comes later, meaning it is drawn over the
     * WebView. Otherwise it defers to VerticalViewPager.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        /*
         * Intercept the touch event if a WebView was hit and an ImageView
         * lies above it on the current page.
         */
        WebView webView = MibUtils.findTouchedView(this, ev, WebView.class, 0);
        if (webView != null) {
            ImageView imageView = MibUtils.findTouchedView(this, ev, ImageView.class, 0);
            ViewGroup pageContainer = (ViewGroup) this.findViewById(this.getCurrentItem());
            if (pageContainer != null && imageView != null) {
                int imageIndex = pageContainer.indexOfChild(imageView);
                int webviewIndex = pageContainer.indexOfChild(webView);
                if (imageIndex != -1 && webviewIndex != -1 && imageIndex > webviewIndex) {
                    return true;
                }
            }
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // The gesture detector sees every event before paging logic, so taps and long presses are
        // detected even for touches sent in through dispatchTouchEventDirect.
        gestureDetector.onTouchEvent(ev);
        if (dispatchingTouch) {
            return false;
        }
        return super.onTouchEvent(ev);
    }

    /**
     * Runs the normal dispatch, which can still reach child views, while onTouchEvent returns
     * false. The flag is reset afterwards so later touches page normally.
     */
    boolean dispatchTouchEventDirect(MotionEvent ev) {
        dispatchingTouch = true;
        boolean result = super.dispatchTouchEvent(ev);
        dispatchingTouch = false;
        return result;
    }

    /**
     * True only when the view's grandparent is a SlideShowViewPager. handleTap uses it so that
     * slide-show content does not take taps meant for the deck.
     */
    boolean isInSlideShow(View view) {
        ViewParent parent = view.getParent();
        if (parent != null) {
            ViewParent grandParent = parent.getParent();
            if (grandParent != null && SlideShowViewPager.class.isInstance(grandParent)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Checks the current page in a fixed order: a clickable area is clicked, then an inline popup
     * or an image sequence gets the event, then a video is clicked. The first hit wins and returns
     * true. Hits inside a slide show are skipped, except for the image sequence. Only when nothing
     * matched does it fall through to the TOC check and the hot-zone event.
     */
    public boolean handleTap(MotionEvent ev) {
        ViewGroup currentView = (ViewGroup) findViewById(getCurrentItem());
        ClickableAreaBlock.ClickableAreaView interactive = MibUtils.findTouchedView(currentView, ev,
                ClickableAreaBlock.ClickableAreaView.class, 0);
        if (interactive != null && !isInSlideShow(interactive)) {
            interactive.callOnClick();
            return true;
        } else {
            InlinePopupView popup = MibUtils.findTouchedView(currentView, ev, InlinePopupView.class, 0);
            if (popup != null && !isInSlideShow(popup)) {
                popup.dispatchTouchEvent(ev);
                return true;
            } else {
                ImageSequenceView is = MibUtils.findTouchedView(currentView, ev, ImageSequenceView.class, 0);
                if (is != null) {
                    is.dispatchTouchEvent(ev);
                    return true;
                } else {
                    AlvaVexVideoView video = MibUtils.findTouchedView(currentView, ev,
                            AlvaVexVideoView.class, 0);
                    if (video != null && !isInSlideShow(video)) {
                        video.callOnClick();
                        return true;
                    }
                }
            }
        }
        // In TOC mode, taps on empty space post no hot-zone event and report the tap as unhandled.
        if (this.tocMode) {
            return false;
        }
        // The zone comes from the tap position, the margin, the border offsets and the compact
        // flag set through the setters below. The event is always posted, and the tap counts as
        // handled.
        final int zone = MibUtils.getTouchZone(ev, displayMetrics, hotZoneMargin, issueBorder,
                compact);
        HotZoneEvent newEvent = new HotZoneEvent();
        newEvent.mZone = zone;
        EventBus.getDefault().post(newEvent);
        return true;
    }

    /**
     * Gives the gesture detector in onTouchEvent its callbacks. Results are turned into EventBus
     * events or handleTap calls, and tocMode holds back long-press and double-tap events.
     */
    private class GestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public void onLongPress(MotionEvent e) {
            if (!tocMode) {
                Logger.debug(TAG, "longPress!");
                LongPressEvent newEvent = new LongPressEvent();
                EventBus.getDefault().post(newEvent);
                super.onLongPress(e);
            }
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            if (tocMode) {
                return false;
            } else if (MibUtils.findTouchedView(DeckViewPager.this, e, TouchImageView.class, 0) != null) {
                return false;
            } else if (MibUtils.findTouchedView(DeckViewPager.this, e, ZoomableListView.class, 0) != null) {
                return false;
            } else {
                Logger.debug(TAG, "DoubleTap!");
                DoubleTapEvent newEvent = new DoubleTapEvent();
                newEvent.mPosition = verticalPosition;
                EventBus.getDefault().post(newEvent);
                return true;
            }
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            Logger.debug(TAG, "singletap!");
            // Uses the confirmed single tap, which waits until a double tap is ruled out, so a
            // double tap does not also trigger handleTap.
            if (MibUtils.findTouchedView(DeckViewPager.this, e, TouchImageView.class, 0) != null) {
                return false;
            } else if (MibUtils.findTouchedView(DeckViewPager.this, e, ZoomableListView.class, 0) != null) {
                return false;
            }
            return handleTap(e);
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            // Only mostly vertical scrolls are reported as handled.
            return Math.abs(distanceX) < Math.abs(distanceY);
        }
    }

    public Slide getCurrentSlide() {
        return adapter != null ? adapter.getSlide(getCurrentItem()) : null;
    }

    /**
     * Smooth scrolls to the specified page with the current set transitions if any. A current Transition will be aborted.
     *
     * @param page       The document page to scroll to
     * @param transition The {@link com.alvavex.svenbenny.mibkit.model.TransitionSpec} to be used, or null if none
     */
    public void scrollToPage(int page, TransitionSpec transition) {
        // Returning here only when no transition is running means that a call for the current page
        // during a transition still goes ahead and restarts the scroll.
        if (page == getCurrentItem() && (transitionScroller == null || transitionScroller.isFinished())) {
            // Don't attempt to scroll to same page
            return;
        }
        if (transitionScroller != null && !transitionScroller.isFinished()) {
            // abort any current transition
            transitionScroller.forceFinished(true);
        }
        if (viewPagerScroller != null && !viewPagerScroller.isFinished()) {
            // abort any current viewpager scroll
            viewPagerScroller.abortAnimation();
        }
        Context context = getContext();
        if (context == null) {
            Logger.error(TAG, "Unable to preform transition, context is null");
            return;
        }

        /*
         * We have two scrollers, the viewpager's and the transition one. The transition
         * one is set up here and drives the pager through a fake drag.
         */
        FadePageTransformer pageTransformer = null;
        if (transition != null) {
            // Setup the scroller with the desired easing
            switch (transition.getEasing()) {
                case 0:
                    transitionScroller = new Scroller(context, new LinearInterpolator());
                    break;
                case 1:
                    transitionScroller = new Scroller(context, new DecelerateInterpolator());
                    break;
                case 2:
                    transitionScroller = new Scroller(context, new AccelerateInterpolator());
                    break;
                default:
                    transitionScroller = new Scroller(context, new AccelerateDecelerateInterpolator());
                    break;
            }
            // Setup the page transformer effect for the transition
            switch (transition.getType()) {
                // Only type 1 installs a transformer (the fade). Other types keep the plain slide.
                case 1:
                    pageTransformer = new FadePageTransformer();
                    break;
                default:
                    break;
            }
        } else {
            // Default transition is an ease-in-ease-out
            transitionScroller = new Scroller(context, new AccelerateDecelerateInterpolator());
        }

        if (pageTransformer != null) {
            setPageTransformer(false, pageTransformer);
        }
        transitionTarget = page;

        int sx = getScrollX(), sy = getScrollY();
        // The page's top offset is (height + margin) × page, and dy is the distance from the
        // current scroll. For example, height 1000, margin 0, page 2 and scrollY 1000 give dy
        // 1000, so the scroll runs from 1000 to 2000 over 350 ms.
        int dy = (getHeight() + getPageMargin()) * page - sy; // Y destination

        // Start the scroller, and trigger the scroll mechanism
        transitionScroller.startScroll(sx, sy, sx, dy, 350);
        // The fake drag is what lets computeScroll move the pager with fakeDragBy; an active drag
        // is reused rather than started twice.
        if (!isFakeDragging()) {
            beginFakeDrag();
        }
        ViewCompat.postInvalidateOnAnimation(this); // Signal scroller to recalculate;
    }

    public boolean isTransitioning() {
        return transitionScroller != null && !transitionScroller.isFinished();
    }

    /**
     * While a transition scroller exists it replaces the superclass scroll step completely. Once
     * it finishes and is nulled, normal pager scrolling resumes on the next call.
     */
    @Override
    public void computeScroll() {
        if (transitionScroller != null) {
            if (transitionScroller.computeScrollOffset()) {
                if (isFakeDragging()) {
                    // Take over and hijack drag value
                    int oldY = getScrollY();
                    int newY = transitionScroller.getCurrY();
                    float delta = (float) (oldY - newY);
                    fakeDragBy(delta);
                }
                ViewCompat.postInvalidateOnAnimation(this); // Signal scroller to continue
            }
            // This is checked after the offset step, so the finish work runs in the same frame as
            // the last offset.
            if (transitionScroller.isFinished()) {
                Logger.debug(TAG, "transition is done");
                transitionScroller = null;
                if (isFakeDragging()) {
                    /*
                     * The listener is detached during the forced page change
                     * and notified once afterwards.
                     */
                    ViewPager.OnPageChangeListener listener = pageChangeListener;
                    setOnPageChangeListener(null);
                    // End the fake drag
                    endFakeDrag();
                    // Force a page change
                    setCurrentItem(transitionTarget, false);
                    // Clear transformers
                    setPageTransformer(false, null);
                    setOnPageChangeListener(listener);
                    if (listener != null) {
                        // Tell the listener what went down
                        listener.onPageSelected(transitionTarget);
                    }
                }
            }
        } else {
            super.computeScroll();
        }
    }

    /**
     * Gives 0 while no adapter is set, which makes an unbound indicator draw nothing.
     */
    public int getCount() {
        return adapter == null ? 0 : adapter.getCount();
    }

    /**
     * Checks whether the pager may scroll for the given touch: no clickable area,
     * opaque image or WebView may have been hit.
     *
     * @param event the touch event
     * @param index The expected index of the touched view
     */
    public boolean canScrollAt(MotionEvent event, int index) {
        // Any hit on a clickable area or a WebView blocks scrolling. An ImageView blocks it only
        // where isTouchOpaque holds for the touch point, so touches on see-through parts of an
        // image still scroll. The index is passed straight through to each lookup.
        ViewGroup container = (ViewGroup) this.findViewById(getCurrentItem());
        ClickableAreaBlock.ClickableAreaView clickableAreaView = MibUtils.findTouchedView(container, event,
                ClickableAreaBlock.ClickableAreaView.class, index);
        boolean canScroll = clickableAreaView == null;

        ImageView imageView = MibUtils.findTouchedView(container, event, ImageView.class, index);
        if (imageView != null && MibUtils.isTouchOpaque(imageView, event)) {
            // Touched down on an image. don't scroll
            canScroll = false;
        }
        WebView webView = MibUtils.findTouchedView(container, event, WebView.class, index);
        if (webView != null) {
            // touched down on a webview, don't scroll
            canScroll = false;
        }
        return canScroll;
    }

    /**
     * @param motionEvent
     * @return true if the touched item is a WebView, or a slide show, touch image,
     * zoomable list or image sequence view
     */
    public boolean isWebViewTouch(MotionEvent motionEvent) {
        // Returns true when any of the listed widget types lies under the touch on the current
        // page, and otherwise only for a WebView.
        ViewGroup currentView = (ViewGroup) this.findViewById(this.getCurrentItem());
        if (MibUtils.findTouchedView(currentView, motionEvent, SlideShowViewPager.class, 0) != null
                || MibUtils.findTouchedView(currentView, motionEvent, TouchImageView.class, 0) != null
                || MibUtils.findTouchedView(currentView, motionEvent, ZoomableListView.class, 0) != null
                || MibUtils.findTouchedView(currentView, motionEvent, ImageSequenceView.class, 0) != null
                || MibUtils.findTouchedView(currentView, motionEvent, ImageSequenceView.class, 0) != null) {
            return true;
        }
        WebView webView = MibUtils.findTouchedView(currentView, motionEvent, WebView.class, 0);
        return (webView != null);
    }

    public void setTOC(boolean tocMode) {
        this.tocMode = tocMode;
    }

    public void setVerticalPosition(int verticalPosition) {
        this.verticalPosition = verticalPosition;
    }

    public void setDisplayMetrics(DisplayMetrics displayMetrics) {
        this.displayMetrics = displayMetrics;
    }

    public void setHotZoneMargin(float hotZoneMargin) {
        this.hotZoneMargin = hotZoneMargin;
    }

    public void setIssueBorder(ViewportOffsets issueBorder) {
        this.issueBorder = issueBorder;
    }

    public void setCompact(boolean compact) {
        this.compact = compact;
    }

    @Override
    public Parcelable onSaveInstanceState() {
        // Custom state tracking for alpha
        Parcelable superState = super.onSaveInstanceState();
        SavedState ss = new SavedState(superState);
        ss.alpha = getAlpha();
        return ss;
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        if (!(state instanceof SavedState)) {
            super.onRestoreInstanceState(state);
        } else {
            SavedState ss = (SavedState) state;
            // The position is rewritten only if setCurrentItem ran before the first layout. It is
            // set by reflection to the current item, so the superclass restore keeps that page
            // instead of the saved one.
            if (requestedItem != -1) {
                VerticalViewPager.SavedState vpss = (VerticalViewPager.SavedState) ss.getSuperState();
                if (vpss != null) {
                    try { Field position = VerticalViewPager.SavedState.class.getDeclaredField("position"); position.setAccessible(true); position.setInt(vpss, getCurrentItem()); } catch (ReflectiveOperationException e) { e.printStackTrace(); }
                }
            }
            super.onRestoreInstanceState(ss.getSuperState());
            // Alpha is applied after the superclass restore, from the value written in
            // onSaveInstanceState.
            setAlpha(ss.alpha);
        }
    }

    @Override
    public void setCurrentItem(int item) {
        // Both overloads record the request before delegating, so a page chosen before the first
        // layout survives a later state restore.
        if (awaitingInitialLayout) {
            requestedItem = item;
        }
        super.setCurrentItem(item);
    }

    @Override
    public void setCurrentItem(int item, boolean smoothScroll) {
        if (awaitingInitialLayout) {
            requestedItem = item;
        }
        super.setCurrentItem(item, smoothScroll);
    }

    public boolean isInitialLayoutDone() {
        return !awaitingInitialLayout;
    }

    /**
     * Wraps the pager's own saved state and adds the view alpha.
     */
    public static class SavedState extends View.BaseSavedState {
        float alpha;

        public SavedState(Parcelable superState) {
            super(superState);
        }

        /**
         * Internal constructor for creating SavedState objects
         */
        SavedState(Parcel in, ClassLoader loader) {
            super(in, loader);
            // The alpha is read after the superclass fields, the same order writeToParcel writes
            // them, so the two must change together.
            alpha = in.readFloat();
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeFloat(alpha);
        }

        @Override
        public String toString() {
            return "DeckViewPager.SavedState{"
                    + Integer.toHexString(System.identityHashCode(this))
                    + " alpha=" + alpha + "}";
        }

        /**
         * Built with ParcelableCompat so that createFromParcel gets the class loader, which the
         * superclass constructor needs to read the nested pager state.
         */
        public static final Parcelable.Creator<SavedState> CREATOR =
                ParcelableCompat.newCreator(new ParcelableCompatCreatorCallbacks<SavedState>() {

                    @Override
                    public SavedState createFromParcel(Parcel in,
                                                       ClassLoader loader) {
                        return new SavedState(in, loader);
                    }

                    @Override
                    public SavedState[] newArray(int size) {
                        return new SavedState[size];
                    }
                });
    }
}

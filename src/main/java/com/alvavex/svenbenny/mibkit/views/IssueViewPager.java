/*
 * Hosts an issue's verticals in a swipeable pager and drives navigation from bus events. While
 * attached, its event handlers turn jump paths, hot-zone taps, popups, media and trigger events
 * into page changes or calls on the current VerticalFragment. Popup, media and trigger calls are
 * repeated on a visible overlay pager found beside this view. Page changes made through
 * setCurrentItem or by scrolling all pass through postVerticalSelected, which posts a sticky
 * VerticalSelectedEvent once selectedPosition has been seeded on attach. setMIBIssue must be
 * called before the pager is attached or navigated. Scrolling keeps the overlay pager aligned with
 * the vertical being shown, and detaching saves each selectable vertical's current slide id to
 * shared preferences.
 */
package com.alvavex.svenbenny.mibkit.views;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.pagesuite.umcdroid.R;
import com.alvavex.svenbenny.mibkit.adapters.IssuePagerAdapter;
import com.alvavex.svenbenny.mibkit.adapters.VerticalPagerAdapter;
import com.alvavex.svenbenny.mibkit.dialogs.VerticalFragment;
import com.alvavex.svenbenny.mibkit.events.FavoriteEvent;
import com.alvavex.svenbenny.mibkit.events.HotZoneEvent;
import com.alvavex.svenbenny.mibkit.events.IssueSelectedEvent;
import com.alvavex.svenbenny.mibkit.events.JumpEvent;
import com.alvavex.svenbenny.mibkit.events.MediaEvent;
import com.alvavex.svenbenny.mibkit.events.PopupEvent;
import com.alvavex.svenbenny.mibkit.events.ScrollToBlockEvent;
import com.alvavex.svenbenny.mibkit.events.SingleTapEvent;
import com.alvavex.svenbenny.mibkit.events.TriggerEvent;
import com.alvavex.svenbenny.mibkit.events.VerticalDownloadedEvent;
import com.alvavex.svenbenny.mibkit.events.VerticalSelectedEvent;
import com.alvavex.svenbenny.mibkit.model.MIBIssue;
import com.alvavex.svenbenny.mibkit.model.VerticalListElement;
import com.alvavex.svenbenny.mibkit.utils.Logger;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class IssueViewPager extends ViewPager {
    /**
     * Matches a whole path segment made of $slide- followed by digits and captures the digits; for
     * example $slide-3 yields group 1 equal to 3.
     */
    private Pattern slidePattern = Pattern.compile("^\\$slide-(\\d+)$");
    private MIBIssue issue;
    /**
     * -1 means the pager has not announced a vertical yet. postVerticalSelected ignores every
     * change until onAttachedToWindow seeds this from getCurrentItem with an issue set.
     */
    private int selectedPosition = -1;  // initial state
    /**
     * When false, both touch handlers return false, so the pager neither intercepts nor consumes
     * swipes and its children still receive the touches.
     */
    private boolean swipeEnabled = true;
    /**
     * The sum of position and positionOffset from the previous onPageScrolled call, compared with
     * the new sum to tell a forward scroll from a backward one.
     */
    private float lastOffset;
    /**
     * Set until the first onPageScrolled call with overlays, which aligns the overlay pager to the
     * starting vertical once and then clears it.
     */
    private boolean initialSyncPending = true;

    public IssueViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (swipeEnabled) {
            // Any IllegalArgumentException the superclass raises while deciding whether to
            // intercept is swallowed and treated as not intercepting.
            try {
                return super.onInterceptTouchEvent(ev);
            } catch (IllegalArgumentException e) {
                return false;
            }
        }

        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (swipeEnabled) {
            return super.onTouchEvent(ev);
        } else {
            return false;
        }
    }

    @Override
    protected void onAttachedToWindow() {
        // Pairs with the unregister in onDetachedFromWindow, so a pager that is attached again
        // receives events again.
        EventBus.getDefault().register(this);
        super.onAttachedToWindow();

        // plays jumpevent in sticky mode to allow for delayed ui initialization
        final JumpEvent jumpEvent = EventBus.getDefault().getStickyEvent(JumpEvent.class);
        // A sticky JumpEvent posted before this view was attached is replayed by a direct call.
        // getStickyEvent leaves the event stored, so every later attach replays the same jump.
        if(jumpEvent != null) {
            onEventMainThread(jumpEvent);
        }

        // Announces the current vertical once, the first time the pager is
        // attached with an issue set.
        if (selectedPosition < 0 && issue != null) {
            // Runs only while selectedPosition is still -1 and an issue is set. Seeding it enables
            // postVerticalSelected, and the sticky post lets later subscribers read the starting
            // vertical.
            selectedPosition = getCurrentItem();
            VerticalSelectedEvent event = new VerticalSelectedEvent();
            event.mPosition = selectedPosition;
            event.mIssueGUID = issue.getIssueGUID();
            EventBus.getDefault().postSticky(event);
        }
    }

    public void onEventMainThread(FavoriteEvent event) {
        VerticalPagerAdapter adapter = (VerticalPagerAdapter) getAdapter();
        // A null fragment is skipped. Otherwise the bookmark icon is fully opaque when mType is 1
        // and fully transparent for any other type.
        VerticalFragment vf = adapter.getFragmentAt(event.mVerticalPosition);
        if (vf != null) {
            vf.getView().findViewById(R.id.bookmarkIcon).setAlpha(event.mType == 1 ? 1.0f : 0.0f);
        }
    }

    public void onEventMainThread(PopupEvent event) {
        VerticalPagerAdapter adapter = (VerticalPagerAdapter) getAdapter();
        // The popup action goes first to the current vertical's fragment. When the issue has
        // overlays and the sibling overlay pager is visible, it also goes to that pager's current
        // fragment.
        final VerticalFragment vf = adapter.getFragmentAt(getCurrentItem());
        vf.performBlockAction(event.mPopup, event.mAction);


        if (issue.getOverlays() != null && issue.getOverlays().size() > 0) {
            final OverlayViewPager pager = (OverlayViewPager) ((View) getParent()).findViewById(R.id.overlay);
            if (pager != null && pager.getVisibility() == View.VISIBLE) {
                IssuePagerAdapter iAdapter = (IssuePagerAdapter) pager.getAdapter();
                final VerticalFragment af = iAdapter.getFragmentAt(pager.getCurrentItem());
                if (af != null) {
                    af.performBlockAction(event.mPopup, event.mAction);
                }
            }
        }
    }

    public void onEventMainThread(MediaEvent event) {
        VerticalPagerAdapter adapter = (VerticalPagerAdapter) getAdapter();
        // Uses the same two-step dispatch as popups: the current vertical first, then the visible
        // overlay's current fragment, which is skipped when null.
        VerticalFragment vf = adapter.getFragmentAt(getCurrentItem());
        vf.handleMediaEvent(event.mMediaId, event.mAction);

        if (issue.getOverlays() != null && issue.getOverlays().size() > 0) {
            final OverlayViewPager pager = (OverlayViewPager) ((View) getParent()).findViewById(R.id.overlay);
            if (pager != null && pager.getVisibility() == View.VISIBLE) {
                IssuePagerAdapter iAdapter = (IssuePagerAdapter) pager.getAdapter();
                final VerticalFragment af = iAdapter.getFragmentAt(pager.getCurrentItem());
                if (af != null) {
                    af.handleMediaEvent(event.mMediaId, event.mAction);
                }
            }
        }
    }

    public void onEventMainThread(JumpEvent event) {
        Logger.debug("JumpEvent", "path: " + event.mPath);

        // Handlers are tried in order and the first one that returns true ends the jump: a bare
        // index, a single slash for the top of the vertical, a slide in the current vertical, a
        // double-slash block id, and finally the page path below.
        if (tryJumpToIndex(event))
            return;
        if (tryJumpToTop(event))
            return;
        if (tryJumpToSlide(event))
            return;
        if (tryJumpToBlockById(event))
            return;

        // The empty check runs first, so substring is never called on an empty path. Paths that do
        // not start with a slash are ignored.
        if (TextUtils.isEmpty(event.mPath) || !event.mPath.substring(0, 1).equals("/"))
            return;
        // -1 means that neither a position token nor a vertical id matched the first segment.
        int position = resolvePagePosition(event);


        if (position < 0) { // search the overlays for the path
            ArrayList<VerticalListElement> overlays = issue.getOverlays();
            String[] split = event.mPath.split("/");
            String path = split[1];
            for (int i = 0; overlays != null && i < overlays.size(); ++i) {
                if (overlays != null && path != null && issue.getOverlays().size() > 0
                        && overlays.get(i).getId().equals(path)) {

                    break;
                }
            }
        } else {
            // Splitting /vertical/block/action gives an empty first element, so index 1 is the
            // vertical, 2 the block and 3 the optional action. For example /news/intro/play
            // selects the news page and posts block intro with action play.
            String[] split = event.mPath.split("/");
            setCurrentItem(position);
            if (split.length > 2 && split[2] != null) {
                ScrollToBlockEvent backgroundEvent = new ScrollToBlockEvent();
                backgroundEvent.mPosition = position;
                backgroundEvent.mBlockID = split[2];
                if (split.length > 3) {
                    backgroundEvent.mAction = split[3];
                }
                // Because it is sticky, the request stays on the bus and is also delivered to
                // subscribers that register after the page change.
                EventBus.getDefault().postSticky(backgroundEvent);

            }
        }
    }

    public void onEventMainThread(TriggerEvent event) {
        Logger.debug("TriggerEvent", "triggerId: " + event.mTriggerId);
        VerticalPagerAdapter adapter = (VerticalPagerAdapter) getAdapter();
        // The trigger runs on the current vertical's fragment. When the issue has overlays and the
        // overlay pager is visible, it also runs on that pager's current fragment.
        VerticalFragment fragment = adapter.getFragmentAt(getCurrentItem());
        fragment.runAction(event.mTriggerId);

        if (issue.getOverlays() != null && issue.getOverlays().size() > 0) {
            final OverlayViewPager pager = (OverlayViewPager) ((View) getParent()).findViewById(R.id.overlay);
            if (pager != null && pager.getVisibility() == View.VISIBLE) {
                IssuePagerAdapter iAdapter = (IssuePagerAdapter) pager.getAdapter();
                iAdapter.getFragmentAt(pager.getCurrentItem()).runAction(event.mTriggerId);
            }
        }
    }

    public void onEventMainThread(IssueSelectedEvent event) {
        // A matching GUID re-announces this pager's selectedPosition. Any other GUID gets -1, so
        // listeners see that issue in its initial state. Both are plain posts, not sticky ones.
        if (issue.getIssueGUID().equals(event.mIssueGUID)) {
            VerticalSelectedEvent vevent = new VerticalSelectedEvent();
            vevent.mPosition = selectedPosition;
            vevent.mIssueGUID = event.mIssueGUID;
            EventBus.getDefault().post(vevent);
        } else {
            VerticalSelectedEvent pevent = new VerticalSelectedEvent();
            pevent.mPosition = -1; // initial state
            pevent.mIssueGUID = event.mIssueGUID;
            EventBus.getDefault().post(pevent);
        }
    }

    public void onEventMainThread(HotZoneEvent event) {
        // only use the event if hot-zones are enabled for the issue
        if (issue.hasFlag(event.mZone)) {
            Logger.debug("HotZoneEvent", "got hot-zone event: " + event.mZone);
            // Bits are checked in the order 4, 1, 2, and a zone with several bits takes the first
            // match: 4 moves to selectedPosition + 1, 1 moves to selectedPosition - 1, and 2
            // scrolls the current vertical to its top. For example, zone 5 advances.
            if ((event.mZone & 4) != 0) {
                setCurrentItem(selectedPosition + 1);

            } else if ((event.mZone & 1) != 0) {
                setCurrentItem(selectedPosition - 1);

            } else if ((event.mZone & 2) != 0) {
                VerticalPagerAdapter adapter = (VerticalPagerAdapter) getAdapter();
                VerticalFragment vf = adapter.getFragmentAt(getCurrentItem());
                vf.scrollToBlock("$top");
            }
        } else { // propagate singletap
            EventBus.getDefault().post(new SingleTapEvent());
        }
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        EventBus.getDefault().unregister(this);

        // save current vertical slideid
        final SharedPreferences verticalPrefs = getContext().getSharedPreferences(
            "com.alvavex.svenbenny.mibkit.VerticalFragment", Context.MODE_PRIVATE);
        // clear drops every saved key before the puts below are applied, so a vertical with no
        // slide id leaves no stale entry behind.
        final SharedPreferences.Editor editor = verticalPrefs.edit();
        editor.clear();

        VerticalPagerAdapter adapter = (VerticalPagerAdapter) getAdapter();

        // Each selectable fragment with a non-empty slide id is stored under
        // vertical_<position>_currentSlideId, using the fragment's own getPosition; position 2,
        // for example, gives vertical_2_currentSlideId.
        int cnt = adapter.getCount();
        for (int i = 0; i < cnt; ++i) {
            VerticalFragment vf = adapter.getFragmentAt(i);

            if (vf != null && vf.isSelectable()) {
                final String currentSlideId = vf.getCurrentSlideId();
                if (currentSlideId != null && !currentSlideId.equals(""))
                    editor.putString("vertical_" + vf.getPosition() + "_currentSlideId", currentSlideId);
            }
        }

        // apply writes the batch asynchronously, so detaching does not block on disk.
        editor.apply();
    }

    /***
     * Resolves a pager index for a given path.
     *
     * @param event to be evaluated for the vertical position
     * @return position index for the path of the event or -1 if it can't be resolved
     */
    private int resolvePagePosition(JumpEvent event) {
        // A local variable that shadows the field; -1 stays the not-found result.
        int selectedPosition = -1;
        String[] split = event.mPath.split("/");
        // split[1] is the first segment after the leading slash, for example $next for
        // /$next/block.
        String path = split[1];

        if (path.equals("$current")) { // jump to current
            selectedPosition = getCurrentItem();

        } else if (path.equals("$next")) { // jump to next
            // Falls back to the current item when the adapter count is below current + 1; for
            // example, current 2 with count 2 stays at 2.
            selectedPosition = getCurrentItem() + 1;
            if (getAdapter().getCount() < selectedPosition) {
                selectedPosition = getCurrentItem();
            }

        } else if (path.equals("$previous")) { // jump to previous
            // Clamped so that $previous on the first page stays at 0.
            selectedPosition = getCurrentItem() - 1;
            if (selectedPosition < 0)
                selectedPosition = 0;

        } else if (path.equals("$first")) { // jump to first
            selectedPosition = 0;

        } else if (path.equals("$last")) { // jump to last
            selectedPosition = getAdapter().getCount();

        }

        // a position token was resolved
        if (-1 != selectedPosition)
            return selectedPosition;

        // try if it's one of the real verticals
        ArrayList<VerticalListElement> verticals = issue.getVerticals();
        // If no token matched, the segment is compared with each vertical id and the first equal
        // one gives its index.
        for (int i = 0; i < verticals.size(); i++) {
            if (verticals.get(i).getId().equals(path)) {
                selectedPosition = i;
                break;
            }
        }

        return selectedPosition;
    }

    protected void notifyPageSelected(int position) {
        postVerticalSelected(position, 0);
    }

    protected void postVerticalSelected(int position, float positionOffset) {
        // if the view isn't initialized we have nothing to do here
        if (selectedPosition == -1)
            return;

        // A change is posted only when the position is in range, differs from the last one, and
        // the page has settled with an offset of exactly 0. Scroll frames in the middle of a swipe
        // are therefore ignored until one lands on a whole page.
        if (position >= 0 && position < getAdapter().getCount() &&
            selectedPosition != position && positionOffset == 0) {

            selectedPosition = position;
            VerticalSelectedEvent event = new VerticalSelectedEvent();
            event.mPosition = position;
            event.mIssueGUID = issue.getIssueGUID();
            EventBus.getDefault().postSticky(event);
        }
    }

    @Override
    public void setCurrentItem(int index, boolean smoothScroll) {
        // Smooth scrolling is forced off for auto-advance issues. The change is then reported
        // through notifyPageSelected with an offset of 0.
        super.setCurrentItem(index, issue.isAutoAdvance() ? false : smoothScroll);
        notifyPageSelected(index);
    }

    @Override
    public void setCurrentItem(int index) {
        // No smooth scrolling in auto-advance mode
        if (issue.isAutoAdvance())
            super.setCurrentItem(index, false);
        else
            super.setCurrentItem(index);
        // notifyPageSelected runs after the switch and posts a VerticalSelectedEvent only if the
        // index actually changed.
        notifyPageSelected(index);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        super.onPageScrolled(position, positionOffset, positionOffsetPixels);
        // Called on every scroll frame; postVerticalSelected acts only on frames whose
        // positionOffset is 0.
        postVerticalSelected(position, positionOffset);

        if (issue.getOverlays() != null && issue.getOverlays().size() > 0) {
            // The overlay pager is a sibling found through the parent by the id overlay. Each
            // vertical's overlay id is mapped to an overlay page index by indexOfVerticalId.
            final OverlayViewPager overlayPager = (OverlayViewPager) ((View) getParent()).findViewById(R.id.overlay);
            final ArrayList<VerticalListElement> verticals = issue.getVerticals();
            ((IssuePagerAdapter) overlayPager.getAdapter()).getFragmentAt(overlayPager.getCurrentItem());

            // TODO remove the version number
            if (Float.valueOf(issue.getVersion()).compareTo(Float.valueOf("6.70")) == 1 || Float.valueOf(issue.getVersion()).compareTo(Float.valueOf("6.70")) == 0) {
                // Versions at or above the threshold compared as floats also hide the overlay
                // pager when the incoming vertical has no overlay id and show it otherwise. A
                // rising position plus offset means a forward swipe, and past halfway the overlay
                // of position + 1 is shown. For example, with lastOffset 2.3, a frame at 2 with
                // offset 0.6 picks vertical 3.
                if (position + positionOffset > lastOffset) {
                    if (position + 1 < verticals.size() && positionOffset > 0.5) {

                        if (verticals.get(position + 1).getOverlayId() == null) {
                            overlayPager.setVisibility(View.GONE);
                        } else {
                            overlayPager.setVisibility(View.VISIBLE);
                            overlayPager.setCurrentItem(indexOfVerticalId(verticals.get(position + 1).getOverlayId()), false);
                        }
                    }

                } else if (position + positionOffset < lastOffset) {
                    // On a backward swipe, once the offset drops below half, the overlay follows
                    // the vertical at position; going from 2.7 to 2 with 0.4, for example, shows
                    // vertical 2's overlay.
                    if (position >= 0) {
                        if (positionOffset < 0.5) {
                            if (verticals.get(position).getOverlayId() == null) {
                                overlayPager.setVisibility(View.GONE);
                            } else {
                                overlayPager.setVisibility(View.VISIBLE);
                                overlayPager.setCurrentItem(indexOfVerticalId(verticals.get(position).getOverlayId()), false);
                            }
                        }

                    }
                }


                // Stored after the direction checks, so the next frame is compared against this
                // one.
                lastOffset = position + positionOffset;

                if (initialSyncPending) {
                    // Runs only on the first scroll callback and aligns overlay visibility and
                    // page with the starting vertical even when no direction was detected.
                    if (verticals.get(position).getOverlayId() == null) {
                        overlayPager.setVisibility(View.GONE);
                    } else {
                        overlayPager.setVisibility(View.VISIBLE);
                        overlayPager.setCurrentItem(indexOfVerticalId(verticals.get(position).getOverlayId()), false);
                    }
                    initialSyncPending = false;
                }

            } else {
                // Lower versions only move the overlay pager and never change its visibility. A
                // null overlay id matches nothing in indexOfVerticalId, so overlay page 0 is
                // chosen.
                if (position + positionOffset > lastOffset) {
                    if (position + 1 < verticals.size() && positionOffset > 0.5) {
                        overlayPager.setCurrentItem(indexOfVerticalId(verticals.get(position + 1).getOverlayId()), false);
                    }
                } else if (position + positionOffset < lastOffset) {
                    if (position >= 0) {
                        if (positionOffset < 0.5) {
                            overlayPager.setCurrentItem(indexOfVerticalId(verticals.get(position).getOverlayId()), false);
                        }
                    }
                }
                lastOffset = position + positionOffset;

                if (initialSyncPending) {
                    overlayPager.setCurrentItem(indexOfVerticalId(verticals.get(position).getOverlayId()), false);
                    initialSyncPending = false;

                }
            }
        }
    }

    private int indexOfVerticalId(String id) {
        int index = 0;
        // A linear search over the overlays by id; when nothing matches, the result stays 0, the
        // first overlay.
        for (int i = 0; i < issue.getOverlays().size(); ++i) {
            if (issue.getOverlays().get(i).getId().equals(id)) {
                index = i;
                break;
            }
        }
        return index;
    }

    public void setUserCanSwipe(boolean status) {
        // Both touch handlers read this on each event, so a change takes effect on the next touch.
        swipeEnabled = status;
    }

    public void setMIBIssue(MIBIssue issue) {
        // Must be set before the pager is attached or navigated, because many handlers and both
        // setCurrentItem overrides read the issue directly.
        this.issue = issue;
    }

    @Override
    public void setAdapter(PagerAdapter adapter) {
        // Only VerticalPagerAdapter instances are accepted, because the handlers cast getAdapter
        // to that type. Anything else, including null, throws.
        if (VerticalPagerAdapter.class.isInstance(adapter)) {
            super.setAdapter(adapter);
        } else {
            throw new IllegalArgumentException("Adapter must be of type IssueViewerAdapter");
        }
    }

    public void onEventMainThread(VerticalDownloadedEvent event) {
        // Refreshes the pages after a vertical finishes downloading.
        getAdapter().notifyDataSetChanged();
    }

    private boolean tryJumpToIndex(JumpEvent event) {
        // simple index jump
        if (event.mPath == null && event.mVerticalPosition != -1) {
            // Used only when the path is null. An out-of-range index returns false and falls
            // through to the later handlers, which all return early for a null path.
            if (event.mVerticalPosition >= 0 && event.mVerticalPosition < getAdapter().getCount()) {
                setCurrentItem(event.mVerticalPosition);
                return true;
            }
        }
        return false;
    }

    private boolean tryJumpToTop(JumpEvent event) {
        // jump to beginning of current vertical
        if (event.mPath != null && event.mPath.equals("/")) {
            VerticalPagerAdapter adapter = (VerticalPagerAdapter) getAdapter();
            // A path of exactly one slash scrolls the current vertical to its $top block.
            VerticalFragment vf = adapter.getFragmentAt(getCurrentItem());
            vf.scrollToBlock("$top");
            return true;
        }
        return false;
    }

    private boolean tryJumpToSlide(JumpEvent event) {
        if (event.mPath != null && event.mPath.startsWith("/")) {
            final String[] split = event.mPath.split("/");
            final VerticalPagerAdapter adapter = (VerticalPagerAdapter) getAdapter();
            final VerticalFragment vf = adapter.getFragmentAt(getCurrentItem());
            assert vf != null;

            // Applies only when a second segment exists and the first segment is the current slide
            // id or $current; for example, /$current/$slide-3 selects slide index 2.
            if (vf != null && split.length > 2 && (split[1].equals(vf.getCurrentSlideId()) || "$current".equals(split[1]))) {
                final String path = split[2];
                final String currentSlideId = vf.getCurrentSlideId();
                final Matcher matcher = slidePattern.matcher(path);

                if (matcher.matches()) {
                    final String slide = matcher.group(1);
                    int index = -1;
                    try {
                        // Numbered slides are 1-based in the path. $slide-0, or a number too large
                        // for an int, leaves the index below 0, and the jump falls through.
                        index = Integer.parseInt(slide) - 1;
                    } catch (NumberFormatException e) {
                    }

                    if (0 <= index)
                        return vf.selectSlide(index);
                    else
                        return false;

                } else if (currentSlideId != null && currentSlideId.equals(path)) {
                    // don't jump, if slide already is on the current slide
                    return false;
                } else {
                    // Any other segment is treated as a slide id, and the result of
                    // navigateToSlide decides whether later handlers run.
                    return vf.navigateToSlide(path);
                }
            }
        }
        return false;
    }

    private boolean tryJumpToBlockById(JumpEvent event) {
        // jump to block
        if (event.mPath != null && event.mPath.startsWith("//")) {
            // Splitting //intro on // gives an empty first element followed by intro, which is
            // then scrolled to in the current vertical.
            final String[] split = event.mPath.split("//");
            final VerticalPagerAdapter adapter = (VerticalPagerAdapter) getAdapter();
            final VerticalFragment vf = adapter.getFragmentAt(getCurrentItem());
            vf.scrollToBlock(split[1]);
            return true;
        }
        return false;
    }
}

/*
 * Pages a ViewPager through an issue's overlays, building one VerticalFragment per overlay entry
 * and tracking the live fragment at each position so getFragmentAt can return it. instantiateItem
 * adds entries to that map, destroyItem drops them and restoreState rebuilds it from the saved
 * state, so the map follows the base class's own fragment lifecycle.
 */
package com.alvavex.svenbenny.mibkit.adapters;

import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.util.SparseArray;
import android.view.ViewGroup;

import com.alvavex.svenbenny.mibkit.dialogs.VerticalFragment;
import com.alvavex.svenbenny.mibkit.model.MIBIssue;
import com.alvavex.svenbenny.mibkit.model.VerticalListElement;
import com.alvavex.svenbenny.mibkit.utils.IssueSize;
import com.alvavex.svenbenny.mibkit.utils.Logger;

/**
 * Adapter paging through the overlay verticals of an issue.
 */
public class IssuePagerAdapter extends FragmentStatePagerAdapter {

    private static String tag = IssuePagerAdapter.class.getSimpleName();
    /**
     * Kept for restoreState, which reads saved fragments back through it.
     */
    private FragmentManager fragmentManager;
    private MIBIssue issue;
    /**
     * Live fragments keyed by page position; only fragments handed out by instantiateItem or found
     * in restored state appear here.
     */
    private SparseArray<VerticalFragment> fragments;

    public IssuePagerAdapter(FragmentManager fm, MIBIssue issue) {
        super(fm);
        this.fragmentManager = fm;
        this.issue = issue;
        fragments = new SparseArray<>();
    }

    @Override
    public Fragment getItem(int i) {
        Logger.debug(tag, "getItem: " + i);
        String id = ((VerticalListElement) issue.getOverlays().get(i)).getId();
        // Each fragment loads from the overlay's folder, e.g. id "abc" gives sourceUrl +
        // "/verticals/abc".
        String verticalsUrl = issue.getSourceUrl() + "/verticals/" + id;
        IssueSize size = new IssueSize(issue.getIssueHeight(), issue.getIssueWidth());
        VerticalFragment fragment = VerticalFragment.newInstance(i, verticalsUrl, null, issue.getIssueGUID(), issue.getSourceUrl(), 0.0f, issue.findVerticalContent(id),
                size, issue.isDeckViewSlideIndicatorsDisabled(), issue.isLocked(), false, issue.getVersion(), issue.getOrientation(), true, issue);
        return fragment;
    }

    @Override
    public int getCount() {
        // Zero when the issue or its overlay list is null or empty, so the pager shows no pages.
        return issue != null && issue.getOverlays() != null && issue.getOverlays().size() > 0 ? issue.getOverlays().size() : 0;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        super.destroyItem(container, position, object);
        fragments.remove(position);
        Logger.debug(tag, "destroyItem " + position);
    }

    public VerticalFragment getFragmentAt(int pos) {
        // Falls back to the last page's entry when pos has none; e.g. with 5 pages and pos 7
        // untracked it returns the entry at 4, which may itself be null.
        return fragments.get(pos) == null ? fragments.get(getCount() - 1) : fragments.get(pos);
    }

    @Override
    public int getItemPosition(Object object) {
        // Reports every page as gone on notifyDataSetChanged, making the pager destroy and
        // recreate all fragments.
        return PagerAdapter.POSITION_NONE;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        VerticalFragment fragment = (VerticalFragment) super.instantiateItem(container, position);

        if (fragment != null && fragment.getView() != null) {
        }

        Logger.debug(tag, "instantiateItem " + position);
        // The base class may return a fragment it already holds rather than a new one from
        // getItem; either way it is recorded here.
        fragments.put(position, fragment);
        return fragment;
    }

    @Override
    public void restoreState(Parcelable p, ClassLoader c) {
        super.restoreState(p, c);
        if (p != null) {
            Bundle b = (Bundle) p;
            fragments.clear();
            for (String key : b.keySet()) {
                // Keys starting with "f" hold saved fragments, the suffix being the page position,
                // e.g. "f3" maps to index 3.
                if (key.startsWith("f")) {
                    int index = Integer.parseInt(key.substring(1));
                    VerticalFragment frag = (VerticalFragment) fragmentManager.getFragment(b, key);
                    if (frag != null)
                        fragments.put(index, frag);
                }
            }
        }
    }
}

/*
 * Supplies a view pager with three fixed tabs built from string resources, followed by one tab per
 * category. All tabs live in one list of TitledTab, so count, titles, items and positions are read
 * from that list. Item ids combine each tab's position with its title's hash, so a position whose
 * title changes gets a new id. Pages whose fragment has left the list report POSITION_NONE, so the
 * pager drops them after notifyDataSetChanged. The category set is saved as JSON in saveState, and
 * restoreState rebuilds the category tabs from it through setCategories.
 */
package com.alvavex.svenbenny.whitelabelapplication.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.alvavex.fulfillmentkit.model.Categories;
import com.alvavex.fulfillmentkit.model.Category;
import com.alvavex.svenbenny.whitelabelapplication.fragments2.CategoryFragment;
import com.alvavex.svenbenny.whitelabelapplication.fragments2.IssuesListFragment;
import com.alvavex.svenbenny.whitelabelapplication.fragments2.OneColumnGridFragment;
import com.alvavex.svenbenny.whitelabelapplication.fragments2.ThreeColumnGridFragment;
import com.pagesuite.umcdroid.R;

import java.util.ArrayList;
import java.util.List;

public class IssuesPagerAdapter extends FragmentPagerAdapter
{
    public IssuesPagerAdapter(Context context, FragmentManager fragmentManager)
    {
        super(fragmentManager);

        // Start with a list of the base tabs.
        final Resources resources = context.getResources();
        // The three base tabs are added here and are never removed, so category tabs always start
        // at index 3.
        tabs.add(new IssuesListFragment(resources.getString(R.string.all_issues_title)));
        tabs.add(new OneColumnGridFragment(resources.getString(R.string.my_issues_title)));
        tabs.add(new ThreeColumnGridFragment(resources.getString(R.string.downloaded_issues_title)));
    }

    @Override
    public int getCount()
    {
        return tabs.size();
    }

    @Override
    public CharSequence getPageTitle(final int position)
    {
        return tabs.get(position).getTitle();
    }

    @Override
    public Fragment getItem(final int position)
    {
        // Every tab in the list must also be a Fragment, or this cast throws ClassCastException.
        return (Fragment) tabs.get(position);
    }

    @Override
    public long getItemId(final int position)
    {
        final String title = tabs.get(position).getTitle();
        // A null title counts as hash 0.
        final int titleHash = title == null ? 0 : title.hashCode();
        // The position fills the high 32 bits and the title hash the low 32; the mask stops a
        // negative hash from sign-extending over the position bits. For example, position 3 with
        // hash -1 gives 0x3FFFFFFFF.
        return ((long) position << 32) | (titleHash & 0xffffffffL);
    }

    @Override
    public int getItemPosition(final Object object)
    {
        final int index = tabs.indexOf(object);
        // Returning POSITION_NONE makes the pager destroy a page whose fragment is no longer in
        // the list.
        return index >= 0 ? index : POSITION_NONE;
    }

    /**
     * Remove the existing category tabs and add tabs for each category in the provided list.
     * Nothing changes if the categories equal the current ones.
     *
     * @param categories The categories to add to the adapter.
     */
    public void setCategories(final Categories categories)
    {
        if (this.categories != null)
        {
            // An equal category set returns without calling notifyDataSetChanged, so the existing
            // pages stay as they are.
            if (this.categories.equals(categories))
            {
                return;
            }
            else
            {
                // Walks backwards so each removal does not shift the indices still to be visited.
                for (int i = tabs.size() - 1; i >= 0; i--)
                {
                    TitledTab candidate = tabs.get(i);
                    if (candidate instanceof CategoryFragment)
                    {
                        tabs.remove(i);
                    }
                }
            }
        }

        this.categories = categories;
        // The argument must be non-null here, because getCategories is called on it. New category
        // tabs are appended after the base tabs in the order getCategories returns.
        for (Category category : this.categories.getCategories())
        {
            tabs.add(new CategoryFragment(category));
        }
        notifyDataSetChanged();
    }

    /**
     * A single Gson instance with default settings, used for both saving and restoring.
     */
    static final Gson GSON = new GsonBuilder().create();

    @Override
    public void restoreState(Parcelable state, ClassLoader loader)
    {
        super.restoreState(state, loader);
        if (state instanceof Bundle)
        {
            Bundle bundle = (Bundle) state;
            if (bundle.containsKey("categories"))
            {
                // Passes the restored categories through setCategories, which leaves the tabs
                // unchanged if they equal the current ones.
                setCategories(GSON.fromJson(bundle.getString("categories"), Categories.class));
            }
        }
    }

    @Override
    public Parcelable saveState()
    {
        // A Bundle is always returned; it is empty when no categories were set, so restoreState
        // then keeps only the base tabs.
        Bundle bundle = new Bundle();
        if (categories != null)
        {
            bundle.putString("categories", GSON.toJson(categories));
        }

        return bundle;
    }

    /**
     * A contract for obtaining a title, typically rendered on a tab.
     */
    public static interface TitledTab
    {
        /**
         * Get the title associated with this object.
         *
         * @return The title to render.
         */
        public String getTitle();
    }

    /**
     * Stays null until the first setCategories call; it is the value compared on later calls and
     * written by saveState.
     */
    private Categories categories;
    /**
     * Keeps the order the pager shows: the base tabs first, then the category tabs.
     */
    private final List<TitledTab> tabs = new ArrayList<TitledTab>();
}

/*
 * Base for list tabs that show the shared product catalogue through a filterable grid adapter.
 * onCreate builds the adapter from the manager's product list and subscribes to both list changes
 * and the event bus. onCreateView wires that adapter into a ListView with an empty view and an
 * optional header. onResume and every data change reapply the subclass's filter. The empty-list
 * text switches between a search message and a default message, first from the parent fragment's
 * search state and then from SearchEvent posts, and onDestroy undoes both subscriptions made in
 * onCreate.
 */
package com.alvavex.svenbenny.whitelabelapplication.fragments2;

import android.database.DataSetObserver;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.alvavex.svenbenny.whitelabelapplication.IssueManager;
import com.alvavex.svenbenny.whitelabelapplication.ProductList;
import com.alvavex.svenbenny.whitelabelapplication.adapters.IssuesPagerAdapter;
import com.alvavex.svenbenny.whitelabelapplication.adapters.ProductGridAdapter;
import com.alvavex.svenbenny.whitelabelapplication.events.SearchEvent;
import com.alvavex.svenbenny.whitelabelapplication.fragments.IssuesFragment;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;
import com.pagesuite.umcdroid.R;

import de.greenrobot.event.EventBus;

/**
 * FilterType is whatever value a subclass returns from getFilter and the adapter's product filter
 * consumes.
 */
public abstract class BaseListFragment<FilterType> extends android.support.v4.app.Fragment
        implements IssuesPagerAdapter.TitledTab {
    /**
     * Tab title returned by getTitle; it stays null unless a subclass sets it.
     */
    protected String name;
    protected ListView listView;
    protected ProductGridAdapter<FilterType> adapter;
    protected Handler handler;

    /**
     * Runs when the shared product list reports a change; the same instance is registered in
     * onCreate and unregistered in onDestroy, so it must not be replaced.
     */
    private DataSetObserver observer = new DataSetObserver() {
        @Override
        public void onChanged() {
            // refill the adapter with the currently visible products and reapply the filter;
            // run() executes on the calling thread
            Thread issueFilterThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    if (adapter != null) {
                        // Clearing first, then refilling with only the visible products, keeps the
                        // grid in step with the list; the filter is reapplied afterwards because
                        // the refill replaces the filtered set.
                        adapter.clearProducts();
                        ProductList products = IssueManager.getInstance().getProducts();
                        adapter.addProducts(products.getVisibleProducts());
                        adapter.getProductFilter().applyFilter(getFilter());
                    }
                }
            });
            issueFilterThread.run();
        }
    };

    @Override
    public void onCreate(Bundle savedState) {
        super.onCreate(savedState);
        // Bound to the main looper, so it targets the UI thread whichever thread creates it.
        handler = new Handler(Looper.getMainLooper());
        ProductList products = IssueManager.getInstance().getProducts();
        // Subclasses choose the adapter type and which of the shared products it starts with.
        adapter = createAdapter(products);
        // The column count comes from a resource integer, so it can differ per screen
        // configuration.
        adapter.setColumns(getResources().getInteger(R.integer.library_grid_items));

        // Registered only after the adapter exists, since the observer reads it on every change.
        products.registerObserver(observer);
        // Subscribes onEventMainThread to SearchEvent posts; paired with the unregister call in
        // onDestroy.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reapplied on every resume, so the grid reflects getFilter's current value each time the
        // tab returns.
        adapter.getProductFilter().applyFilter(getFilter());
    }

    /**
     * Value handed to the adapter's product filter on resume and after each data change.
     */
    abstract public FilterType getFilter();

    abstract protected ProductGridAdapter<FilterType> createAdapter(ProductList products);

    /**
     * Optional list header; the default returns null, which adds none.
     */
    protected View createHeaderView(LayoutInflater inflater, ViewGroup container) {
        return null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.issue_list_view, container, false);
        final View emptyView = view.findViewById(R.id.empty_view);
        listView = (ListView) view.findViewById(R.id.store_library_issues);
        // Keeps images loading during slow scrolling but pauses them during a fling.
        final PauseOnScrollListener listener = new PauseOnScrollListener(ImageLoader.getInstance(), false, true);
        listView.setOnScrollListener(listener);
        listView.setEmptyView(emptyView);
        final View headerView = createHeaderView(inflater, container);
        // The header goes in before setAdapter; on older Android versions, calling addHeaderView
        // after setAdapter throws.
        if (headerView != null) {
            listView.addHeaderView(headerView);
        }
        listView.setAdapter(adapter);
        // The initial empty text depends on whether the parent IssuesFragment has its search
        // expanded; later changes arrive through SearchEvent.
        if (emptyView != null) {
            final TextView emptyText = (TextView) emptyView.findViewById(R.id.empty_view_text);
            if (emptyText != null) {
                final Fragment parent = getParentFragment();
                if (parent != null && parent instanceof IssuesFragment && ((IssuesFragment) parent).isSearchExpanded()) {
                    emptyText.setText(R.string.issues_search_empty);
                } else {
                    emptyText.setText(R.string.issues_search_default);
                }
            }
        }
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
        ProductList products = IssueManager.getInstance().getProducts();
        // Without this, the shared product list would keep notifying, and holding, this destroyed
        // fragment's adapter.
        products.unregisterObserver(observer);
    }

    @Override
    public String getTitle() {
        return name;
    }

    /**
     * Delivered on the main thread; while there is no view, the change is ignored and onCreateView
     * sets the text afresh from the parent's state.
     */
    public void onEventMainThread(SearchEvent event) {
        final View view = getView();
        if (view != null) {
            final TextView emptyText = (TextView) view.findViewById(R.id.empty_view_text);
            if (event.searchIsOpen) {
                emptyText.setText(R.string.issues_search_empty);
            } else {
                emptyText.setText(R.string.issues_search_default);
            }
        }
    }
}

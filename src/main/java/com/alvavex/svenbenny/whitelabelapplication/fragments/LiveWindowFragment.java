/*
 * Shows one configured live window in a web view, picked by an index passed through the fragment
 * arguments. newInstance stores the index and title, and onCreateView reads them back before
 * calling loadContent. loadContent looks up that entry in the inherited appConfig, loads its URL,
 * and reveals the external-browser menu item when the entry allows it. onCreateOptionsMenu does
 * the same reveal, so the item appears whether the menu is built before or after the content
 * loads. Selecting the item opens the same URL in another app through an ACTION_VIEW intent, and
 * configureActionBar puts the title in a centred custom action bar view.
 */
package com.alvavex.svenbenny.whitelabelapplication.fragments;

import android.app.ActionBar;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.alvavex.svenbenny.applib.events.ToggleMenuItemVisibilityEvent;
import com.alvavex.svenbenny.applib.fragments.BaseWebFragment;
import com.pagesuite.umcdroid.R;

import de.greenrobot.event.EventBus;

public class LiveWindowFragment extends BaseWebFragment {

    private int windowIndex;
    private String title;

    /**
     * The index and title go into the arguments so onCreateView can read them back; the keys
     * "index" and "name" must match the reads there.
     */
    public static LiveWindowFragment newInstance(int windowIndex, String windowTitle) {
        LiveWindowFragment fragment = new LiveWindowFragment();

        Bundle arguments = new Bundle();
        arguments.putInt("index", windowIndex);
        arguments.putString("name", windowTitle);
        fragment.setArguments(arguments);

        return fragment;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        if (appConfig != null) {
            // windowIndex is used as a position in getLiveWindowData(), so it must be a valid
            // position in that list for this lookup to succeed.
            if (appConfig.getLiveWindowData().get(windowIndex).
                    getLiveWindowShowExternalBrowserButton()) {
                MenuItem browserItem =
                        menu.findItem(R.id.web_menu_external_browser_item);
                if (browserItem != null)  {
                    browserItem.setVisible(true);
                    browserItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                }
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean b;
        // The item is consumed (true) even when appConfig is null and nothing is opened; every
        // other item goes to the base class.
        if (item.getItemId() == R.id.web_menu_external_browser_item) {
            if (appConfig != null) {
                Intent intent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse(appConfig.getLiveWindowData().get(windowIndex).getLiveWindowUrl()));
                getActivity().startActivity(intent);
            }
            b = true;
        } else {
            b = super.onOptionsItemSelected(item);
        }
        return b;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View fragmentView = inflateLayout(R.layout.live_fragment, container, false);

        webView = (WebView) fragmentView.findViewById(R.id.live_webview);

        // These reads must come before loadContent, which uses windowIndex to pick the entry;
        // webView must also be assigned first because loadContent loads into it.
        windowIndex = getArguments().getInt("index");
        title = getArguments().getString("name");

        loadContent();
        configureActionBar(title);

        return fragmentView;
    }

    @Override
    protected void loadContent() {
        super.loadContent();
        if (appConfig != null) {
            // When the inherited menu is already set, the item is revealed here;
            // onCreateOptionsMenu does the same when the menu is built after this point.
            if (menu != null) {
                if (appConfig.getLiveWindowData().get(windowIndex).getLiveWindowShowExternalBrowserButton()) {
                    MenuItem browserItem = menu.findItem(R.id.web_menu_external_browser_item);
                    if (browserItem != null) {
                        browserItem.setVisible(true);
                        browserItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                    }
                }
            }
            webView.loadUrl(appConfig.getLiveWindowData().get(windowIndex).getLiveWindowUrl());
        }
    }

    private void configureActionBar(String title) {
        ActionBar actionBar = getActivity().getActionBar();
        ActionBar.LayoutParams params = new ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
        View actionBarTitleView = getActivity().getLayoutInflater().inflate(R.layout.actionbar_title_view, null);

        TextView tv = (TextView) actionBarTitleView.findViewById(android.support.design.R.id.action_bar_title);
        tv.setText(title);

        actionBar.setCustomView(actionBarTitleView, params);
        actionBar.setDisplayShowCustomEnabled(true);
        EventBus.getDefault().post(new ToggleMenuItemVisibilityEvent(View.GONE));
    }
}

/*
 * Hosts the issues screen: a tabbed ViewPager whose pages come from IssuesPagerAdapter, a search
 * action, an optional logout action and an optional banner ad. onCreateView wires up the pager,
 * subscribes to the service's categories on the main thread, reads the ad and logout settings from
 * the app configuration and registers with EventBus. Search text goes to the issue manager's
 * filter on every change. The last query is kept in a static field so a recreated menu can expand
 * the search and apply it again. Each IssuePreviewEvent opens an IssuePreviewFragment dialog whose
 * filter depends on the tab shown, and logout removes the loaded issues before showing the login
 * dialog.
 */
package com.alvavex.svenbenny.whitelabelapplication.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerTabStrip;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.SearchView;

import com.admarvel.android.ads.AdMarvelUtils;
import com.admarvel.android.ads.AdMarvelView;
import com.admarvel.android.ads.AdSize;
import com.alvavex.fulfillmentkit.model.Categories;
import com.alvavex.svenbenny.applib.fragments.BaseFragment;
import com.alvavex.svenbenny.applib.fragments.IssueFragment;
import com.alvavex.svenbenny.applib.util.AppSchedulers;
import com.alvavex.svenbenny.applib.util.ConnectivityUtil;
import com.alvavex.svenbenny.mibkit.events.AudioPlaylistEvent;
import com.alvavex.svenbenny.mibkit.utils.LoginPreferences;
import com.alvavex.svenbenny.mibkit.utils.MibUtils;
import com.alvavex.svenbenny.serviceplus.FulfillmentService;
import com.alvavex.svenbenny.whitelabelapplication.IssueManager;
import com.alvavex.svenbenny.whitelabelapplication.LoginDialogManager;
import com.alvavex.svenbenny.whitelabelapplication.ProductInfo;
import com.alvavex.svenbenny.whitelabelapplication.WhiteLabelActivity;
import com.alvavex.svenbenny.whitelabelapplication.adapters.IssuesPagerAdapter;
import com.alvavex.svenbenny.whitelabelapplication.events.IssuePreviewEvent;
import com.alvavex.svenbenny.whitelabelapplication.events.SearchEvent;
import com.alvavex.svenbenny.whitelabelapplication.fragments2.CategoryFragment;
import com.alvavex.svenbenny.whitelabelapplication.fragments2.IssuesListFragment;
import com.alvavex.svenbenny.whitelabelapplication.fragments2.OneColumnGridFragment;
import com.alvavex.svenbenny.whitelabelapplication.migration.IssueMigration;
import com.pagesuite.umcdroid.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import de.greenrobot.event.EventBus;

public class IssuesFragment extends BaseFragment {

    static final String TAG = IssuesFragment.class.getSimpleName();
    private ViewPager viewPager;
    private IssuesPagerAdapter adapter;
    private MenuItem searchMenuItem;
    private MenuItem logoutMenuItem;
    private SearchView searchView;
    /**
     * These are static, so every instance shares them, and they are reassigned on each
     * onCreateView; removeReadingIssues uses them and so needs a view to have been created first.
     */
    private static SharedPreferences searchPrefs;
    private static SharedPreferences.Editor searchPrefsEditor;
    private LoginPreferences contextHelper;
    private RelativeLayout adContainer;
    /**
     * Read from resources in onCreateView; it gates both loading the ad view and its pause, resume
     * and destroy calls.
     */
    boolean admarvelEnabled;
    private AdMarvelView adView;
    private Map<String, Object> adParams;
    /**
     * Taken from the app configuration in onCreateView; the logout item is shown only when this is
     * true and the type is 1.
     */
    private boolean logoutEnabled= false;
    private int logoutType = 0;
    /**
     * Fallback sent with ad requests when the package version cannot be read.
     */
    private String appVersion="1.0";

    /**
     * Static, so the query outlives this instance; it is set when state is saved or restored and
     * cleared when the search collapses.
     */
    private static String searchQuery = null;

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        inflater.inflate(R.menu.issues_menu, menu);

        searchMenuItem = menu.findItem(R.id.search);
        logoutMenuItem = menu.findItem(R.id.logout_user);

        // Search is visible only when the brand flag is on and the device is connected at the time
        // the menu is built; in every other case the item is hidden and disabled.
        if (searchMenuItem != null) {
            if (getResources().getBoolean(R.bool.brand_search_enabled) == true) {

                if (ConnectivityUtil.isConnected(getActivity())) {
                    searchView = (SearchView) searchMenuItem.getActionView();
                    if (searchView != null) {
                        // The listeners are attached before the possible expandActionView below,
                        // so restoring a query still posts SearchEvent(true).
                        searchMenuItem.setOnActionExpandListener(expandListener);
                        searchView.setOnQueryTextListener(queryListener);
                        searchView.setQueryHint(getResources().getText(R.string.issues_search_hint));

                        // Restores an earlier search: the query is set with submit true, which
                        // runs onQueryTextSubmit and refilters the issues, and then focus is taken
                        // off the field.
                        if ((searchQuery != null) && (!searchQuery.isEmpty())) {
                            searchMenuItem.expandActionView();
                            searchView.setQuery(searchQuery, true);
                            searchView.clearFocus();
                        }

                    }
                } else {
                    searchMenuItem.setVisible(false);
                    searchMenuItem.setEnabled(false);
                }
            } else {
                searchMenuItem.setVisible(false);
                searchMenuItem.setEnabled(false);
            }
        }
        
        // Hidden unless the configuration enables logout with type 1; for example, enabled with
        // type 2 still keeps it hidden.
        if(logoutMenuItem!=null){
            if(logoutEnabled == true && logoutType == 1 )
                logoutMenuItem.setVisible(true);
            else
                logoutMenuItem.setVisible(false);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;

        if (item.getItemId() == R.id.logout_user) {

            // When the initial page is disabled the logout item does nothing, yet the method still
            // returns true.
            if(getResources().getBoolean(R.bool.app_enable_initial_page)){
                // Removes every loaded issue, clears the stored session token and its key, then
                // shows the login dialog for a new sign-in.
                List<ProductInfo> productInfo = new ArrayList<>(IssueManager.getInstance().loadIssues());
                if((productInfo != null) & (productInfo.size() > 0))
                    removeReadingIssues(productInfo);
                contextHelper.clearSessionTokenKey();
                contextHelper.clearSessionToken();

                LoginDialogManager.getInstance().show(getActivity());
            }
        }
        else{
            // Any other item is passed to the base class, and its answer is returned.
            result = super.onOptionsItemSelected(item);
            return result;
        }
        
        return true;
    }

    private SearchView.OnQueryTextListener queryListener = new SearchView.OnQueryTextListener() {

        @Override
        public boolean onQueryTextSubmit(String query) {
            // filter2 gets the same text on submit and on each change, so the list follows typing;
            // submit also takes focus off the field.
            IssueManager.getInstance().filter2(query);

            if (searchView != null) {
                searchView.clearFocus();
            }
            return true;
        }

        @Override
        public boolean onQueryTextChange(String newText) {
            IssueManager.getInstance().filter2(newText);

            return true;
        }
    };

    private MenuItem.OnActionExpandListener expandListener = new MenuItem.OnActionExpandListener() {
        @Override
        public boolean onMenuItemActionExpand(MenuItem item) {
            // Returning true lets the expand go ahead; SearchEvent subscribers learn that search
            // mode has started.
            EventBus.getDefault().post(new SearchEvent(true));
            return true;
        }

        @Override
        public boolean onMenuItemActionCollapse(MenuItem item) {
            EventBus.getDefault().post(new SearchEvent(false));
            // The cast picks the CharSequence overload, and a null query clears the filter.
            // Resetting searchQuery keeps a later menu creation from re-expanding the search.
            IssueManager.getInstance().filter2((CharSequence) null);
            searchQuery = null;

            return true;
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        // Created once per fragment instance on the child fragment manager; page state saved under
        // adapter-state is restored with a null class loader.
        adapter = new IssuesPagerAdapter(getActivity(), getChildFragmentManager());
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey("adapter-state")) {
                adapter.restoreState(savedInstanceState.getParcelable("adapter-state"), null);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The current query is also copied into the static field and the bundle, so onCreateView
        // and the next menu can restore it.
        outState.putParcelable("adapter-state", adapter.saveState());
        if (searchView != null) {
            searchQuery = searchView.getQuery().toString();

            if (searchQuery != null) {
                outState.putString("search-string-state", searchQuery);
            }
        }
    }

    /**
     * Returns false until the options menu has been created.
     */
    public boolean isSearchExpanded() {
        if (searchMenuItem != null) {
            return searchMenuItem.isActionViewExpanded();
        }
        return false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setActionBarTitle(R.string.issues_title);

        contextHelper = new LoginPreferences(getActivity().getApplicationContext());

        // Reassigns the shared preferences and editor that removeReadingIssues uses when issues
        // are removed.
        searchPrefs = getActivity().getSharedPreferences("search_file",  Context.MODE_PRIVATE);
        searchPrefsEditor = searchPrefs.edit();
        // A saved state replaces the static query; if the key is missing, getString returns null
        // and the query is cleared.
        if (savedInstanceState != null) {
            searchQuery = savedInstanceState.getString("search-string-state");
        }

        View fragmentView = inflater.inflate(R.layout.issues_view, container, false);
        viewPager = (ViewPager) fragmentView.findViewById(R.id.viewPager);
        adContainer = (RelativeLayout)fragmentView.findViewById(R.id.ad_marvel_banner_layout);
        // Starts invisible and becomes visible only when the configuration has both a partner id
        // and a site id for this kind of device.
        adContainer.setVisibility(View.INVISIBLE);
        admarvelEnabled = getResources().getBoolean(R.bool.admarvel_enabled);

        viewPager.setAdapter(adapter);

        PagerTabStrip tabStrip = (PagerTabStrip) fragmentView.findViewById(R.id.tab_strip);
        tabStrip.setTabIndicatorColorResource(R.color.brand_color);
        FulfillmentService service = FulfillmentService.getInstance();
       // Without the service the tabs get no categories, no ad is loaded and logout stays
       // disabled.
       if (service != null) {
            // Categories arrive on the main thread at IssuesCategoriesHandler; failures go to
            // IssuesErrorLogger.
            service.getCategories()
                    .observeOn(AppSchedulers.mainThread())
                    .subscribe(IssuesCategoriesHandler.of(this), IssuesErrorLogger.getInstance());
           if (admarvelEnabled) {
               // Tablets and phones use different banner site ids from the configuration.
               if (MibUtils.isTablet(getActivity())) {
                   if ((service.getAppConfig() != null) && (service.getAppConfig().getAdMarvelPartnerId() != null)
                           && (service.getAppConfig().getAdMarvelTabBannerSiteId() !=null)) {
                       adContainer.setVisibility(View.VISIBLE);
                       loadAd(service.getAppConfig().getAdMarvelPartnerId(), service.getAppConfig().getAdMarvelTabBannerSiteId());
                   }
               }
               else{
                   if ((service.getAppConfig() != null) && (service.getAppConfig().getAdMarvelPartnerId() != null)
                           && (service.getAppConfig().getAdMarvelSmartPhoneBannerSiteId() !=null)) {
                       adContainer.setVisibility(View.VISIBLE);
                       loadAd(service.getAppConfig().getAdMarvelPartnerId(), service.getAppConfig().getAdMarvelSmartPhoneBannerSiteId());
                   }
               }
           }
           if (service.getAppConfig() != null) {
               logoutEnabled = service.getAppConfig().isLogoutEnabled();
               logoutType = service.getAppConfig().getLogoutType();
           }
        }

        // onCreateView can run several times for one fragment while onDestroy unregisters only
        // once, and EventBus rejects registering the same subscriber twice.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }

        return fragmentView;
    }

    /**
     * Passes the loaded categories to the pager adapter, which builds its tabs from them.
     */
    void onCategoriesLoaded(Categories categories) {
        adapter.setCategories(categories);
    }

    /**
     * Initialises the ad SDK with an empty network map, builds a styled banner view, requests an
     * ad with the app version as a parameter, and adds the view to the container once an ad
     * arrives.
     */
    private void loadAd(String partnerId, String siteId) {
        try {
            appVersion = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        HashMap<AdMarvelUtils.SDKAdNetwork, String> externalNetworkPrivateMap = new HashMap<AdMarvelUtils.SDKAdNetwork, String>();
        AdMarvelUtils.initialize(getActivity(), externalNetworkPrivateMap);


        adView = new AdMarvelView(getActivity(), AdSize.HEIGHT_AUTO);

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        adView.setLayoutParams(params);
        adView.setTextBorderColor(Color.parseColor("#000000"));
        adView.setBackgroundColor(Color.parseColor("#726D6D"));
        adView.setTextFontColor(Color.parseColor("#00FF00"));
        adView.setTextBackgroundColor(Color.parseColor("#726D6D"));

        try {
            appVersion = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        adParams = new HashMap<String, Object>();
        adParams.put("APP_VERSION", appVersion);

        adView.requestNewAd(adParams,partnerId,siteId);

        adView.setListener(new AdMarvelView.AdMarvelViewListener() {

            @Override
            public void onRequestAd(AdMarvelView view) {
            }

            @Override
            public void onReceiveAd(AdMarvelView view) {
                adContainer.clearFocus();
                view.focus();
                // Removing the view first means it is added only once even when several ads
                // arrive.
                adContainer.removeView(view);
                adContainer.addView(view);
            }

            @Override
            public void onFailedToReceiveAd(AdMarvelView view, int errorCode, AdMarvelUtils.ErrorReason errorReason) {
            }

            @Override
            public void onExpand(AdMarvelView view) {
            }

            @Override
            public void onClose(AdMarvelView view) {
            }

            @Override
            public void onAdUnloaded(AdMarvelView view) {
            }

            @Override
            public void onClickAd(AdMarvelView view, String url) {
            }

        });
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // A sticky event posted before this view existed is handled now; onEventMainThread removes
        // it so it is not handled again.
        IssuePreviewEvent previewEvent = EventBus.getDefault().getStickyEvent(IssuePreviewEvent.class);
        if (previewEvent != null) {
            onEventMainThread(previewEvent);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Progressive download is switched on each time this screen resumes, and the ad view
        // resumes with it.
        IssueManager.getInstance().setProgressiveDownloadEnabled(true);
        if(admarvelEnabled && adView!=null)adView.resume(getActivity());
    }

    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
        // The ad view is destroyed only if it was created while ads were enabled.
        if(admarvelEnabled && adView!=null)adView.destroy();
    }

    @Override
	public void onPause() {
		super.onPause();
        if(admarvelEnabled && adView!=null)adView.pause(getActivity());
	}

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        FulfillmentService service = FulfillmentService.getInstance();
        if (service != null) {
            // A migration over the service's issue directory starts on every attach while the
            // service exists.
            IssueMigration migration = new IssueMigration(context, 
            		service.getMyIssuesDir());
            migration.startMigration();
        }
    }

    /**
     * EventBus calls this on the main thread for each posted IssuePreviewEvent; onViewCreated also
     * calls it for a pending sticky event.
     */
    public void onEventMainThread(IssuePreviewEvent event) {
        EventBus.getDefault().removeStickyEvent(event);

        // Events without a product open nothing.
        if (event.mProduct != null) {
            IssuePreviewFragment preview = null;
            // mOnlyThisProduct selects filter 3. Otherwise the filter follows the tab type: 0 for
            // the list tab, 1 for the one-column grid, the tab's category for a category tab, and
            // the default 1 for any other tab. For example, tapping a product on a
            // CategoryFragment tab opens a preview limited to that category's issues.
            if (!event.mOnlyThisProduct) {
                Fragment currentFragment = adapter.getItem(viewPager.getCurrentItem());

                preview = IssuePreviewFragment.newInstanceForFilter(
                        1,
                        event.mProduct.getId(),
                        event.mProduct.getType());

                if (IssuesListFragment.class.isInstance(currentFragment)) {
                    preview = IssuePreviewFragment.newInstanceForFilter(
                            0,
                            event.mProduct.getId(),
                            event.mProduct.getType());
                } else if (OneColumnGridFragment.class.isInstance(currentFragment)) {
                    preview = IssuePreviewFragment.newInstanceForFilter(
                            1,
                            event.mProduct.getId(),
                            event.mProduct.getType());
                } else if (currentFragment instanceof CategoryFragment) {
                    preview = IssuePreviewFragment.newInstanceForCategory(
                            ((CategoryFragment) currentFragment).getCategory(),
                            event.mProduct.getId(),
                            event.mProduct.getType());
                }
            } else {
                preview = IssuePreviewFragment.newInstanceForFilter(
                        3,
                        event.mProduct.getId(),
                        event.mProduct.getType());
            }

            if (preview != null) {
                // Shown through the child fragment manager under the tag preview.
                preview.show(getChildFragmentManager(), "preview");
            }
        }
    }

    /**
     * Needs the host activity to be a WhiteLabelActivity and searchPrefs to have been set by
     * onCreateView.
     */
    public void removeReadingIssues(List<ProductInfo> productInfo) {

        for (ProductInfo product : productInfo) {
            // The now-reading fragment is looked up by its title string tag on each pass of the
            // loop.
            IssueFragment readingIssue = (IssueFragment) (getFragmentManager().findFragmentByTag(
                    getResources().getString(R.string.nowreading_title)));
            if (readingIssue != null && !readingIssue.isRemoving() && readingIssue.getProduct() != null) {
                if (product.getIssueDirectory() != null) {
                    // Audio is stopped only when the reading issue's source URL equals this
                    // product's issue directory.
                    if (product.getIssueDirectory().equals(readingIssue.getProduct().getSourceUrl())) {
                        // Stop the audio of the issue that is being removed
                        AudioPlaylistEvent event = new AudioPlaylistEvent();
                        event.mAction = "stop";
                        EventBus.getDefault().post(event);
                    }
                }
            }

            WhiteLabelActivity wlActivity = (WhiteLabelActivity) getActivity();
            // Removing the reading fragment does not depend on that match: it happens whenever the
            // fragment exists and help is not available.
            if(readingIssue != null && !wlActivity.helpAvailable){
                getFragmentManager().beginTransaction()
                        .remove(getFragmentManager().findFragmentByTag(
                                getResources().getString(R.string.nowreading_title))).commit();
            }

            // The manager drops the product, and any stored search data is then removed from the
            // preferences.
            IssueManager.getInstance().removeIssue(product);

            if(searchPrefs.contains("searched_data")) {
                searchPrefsEditor.remove("searched_data");
                searchPrefsEditor.commit();
            }
        }
    }
}

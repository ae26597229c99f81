/*
 * Runs the main screen of the reading app: it reads titles and feature flags from resources, binds
 * FulfillmentService when a network is available, and shows a non-cancelable spinner while the app
 * config is still missing. Once the config is loaded, onServiceConnected runs a fixed sequence:
 * retry pending download-complete notices, hand finished downloads to the decompressor, apply the
 * config, add live-window drawer rows, and pick the start screen. openVertical is the single place
 * that swaps the content fragment, and drawer clicks, internal links, SwitchFragmentEvent and the
 * launch logic all call it. State passes between runs through static flags and SharedPreferences
 * keys such as "LaunchFrom", "CheckConfigState" and "isFirstTime", which onPause and onDestroy
 * write and the next onCreate reads.
 */
package com.alvavex.svenbenny.whitelabelapplication;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.alvavex.svenbenny.applib.DrawerToggleListener;
import com.alvavex.svenbenny.applib.IssueActivity;
import com.alvavex.svenbenny.applib.analytics.AdobeTracker;
import com.alvavex.svenbenny.applib.analytics.AnalyticsDispatcher;
import com.alvavex.svenbenny.applib.analytics.AnalyticsListener;
import com.alvavex.svenbenny.applib.analytics.FacebookTracker;
import com.alvavex.svenbenny.applib.analytics.FlurryTracker;
import com.alvavex.svenbenny.applib.analytics.GoogleAnalyticsTracker;
import com.alvavex.svenbenny.applib.analytics.LocalyticsTracker;
import com.alvavex.svenbenny.applib.events.LoadNewMIBEvent;
import com.alvavex.svenbenny.applib.events.SwitchFragmentEvent;
import com.alvavex.svenbenny.applib.util.ConnectivityUtil;
import com.alvavex.svenbenny.mibkit.events.AnalyticsEvent;
import com.alvavex.svenbenny.mibkit.events.DecompressEvent;
import com.alvavex.svenbenny.mibkit.events.InternalLinkEvent;
import com.alvavex.svenbenny.mibkit.events.ScrubberEvent;
import com.alvavex.svenbenny.mibkit.utils.IntValueStore;
import com.alvavex.svenbenny.mibkit.utils.LoginPreferences;
import com.alvavex.svenbenny.mibkit.utils.LogoutPreferences;
import com.alvavex.svenbenny.mibkit.utils.Logger;
import com.alvavex.svenbenny.serviceplus.FulfillmentCallbacks;
import com.alvavex.svenbenny.serviceplus.FulfillmentService;
import com.alvavex.svenbenny.serviceplus.pojos.AppConfig;
import com.alvavex.svenbenny.whitelabelapplication.analytics.FirebaseTracker;
import com.alvavex.svenbenny.whitelabelapplication.events.DecompressIssueEvent;
import com.alvavex.svenbenny.whitelabelapplication.events.IssuePreviewEvent;
import com.alvavex.svenbenny.whitelabelapplication.events.ProductPurchasedEvent;
import com.alvavex.svenbenny.whitelabelapplication.events.SubscriptionPopupEvent;
import com.alvavex.svenbenny.whitelabelapplication.fragments.AboutFragment;
import com.alvavex.svenbenny.whitelabelapplication.fragments.FavoritesFragment;
import com.alvavex.svenbenny.whitelabelapplication.fragments.HelpFragment;
import com.alvavex.svenbenny.whitelabelapplication.fragments.IssuesFragment;
import com.alvavex.svenbenny.whitelabelapplication.fragments.LiveWindowFragment;
import com.alvavex.svenbenny.whitelabelapplication.fragments.MyAccountFragment;
import com.alvavex.svenbenny.whitelabelapplication.fragments.SubscriptionsFragment;
import com.alvavex.svenbenny.whitelabelapplication.fragments2.ArchiveListFragment;
import com.pagesuite.umcdroid.R;

import de.greenrobot.event.EventBus;
import io.fabric.sdk.android.Fabric;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kotlin.Triple;

public class WhiteLabelActivity extends IssueActivity
{
    /**
     * Filled from string resources in onCreate. They are public and static, so they keep the last
     * instance's values for as long as the process lives.
     */
    public static String issuesTitle;
    public static String favoritesTitle;
    public static String myAccountTitle;
    public static String helpTitle;
    public static String aboutTitle;
    public static String archiveTitle;

    /**
     * Names the screen the app should open in. onCreate sets it from brand_start_in,
     * checkLaunchState may overwrite it with "Library", and initAdMarvel compares it with the four
     * screen constants below.
     */
    private static String currentScreen;

    /**
     * Drawer row where applyAppConfig places My Account. That is right after Now Reading, Library
     * and Favorites, which is 3 with the drawer header excluded.
     */
    private int myAccountItemIndex;

    /**
     * openVertical treats a title as a live window only when the config's tag for that name equals
     * this value.
     */
    public static String liveWindowTag="Live";
    /**
     * First config live window with a non-empty name and URL, recorded by addLiveWindowItems.
     * Until the config loads it stays null, and the "live/open" internal link then does nothing.
     */
    private String firstLiveWindowName;
    private int firstLiveWindowIndex;

    /**
     * Log tag for every Logger call in this class.
     */
    static final String logTag2 = WhiteLabelActivity.class.getSimpleName();

    // boolean indicating whether this app should support the My Account section
    // of the app.
    public static boolean myAccountEnabled = false;

    // boolean indicating if Live is enabled
    public static boolean liveEnabled = false;

    // boolean indicating if Products only
    public static boolean productsOnly = false;

    // boolean indicating if Subscriptions only
    public static boolean subscriptionsOnly = false;

    // Indicates if we are using the omnitureKey
    public static boolean omnitureKeyEnabled = false;

    // String to indicate whether or not we are using the adobe config file
    public static boolean omnitureConfigEnabled = false;

    /**
     * True from onServiceConnected until onServiceDisconnected. It gates unbindService in
     * onDestroy and the direct server notice in openDemoIssue.
     */
    boolean serviceBound;

    /**
     * Null before the service connects and after it disconnects. applyAppConfig,
     * addLiveWindowItems, clearCacheFiles and the Live branch of initAdMarvel dereference it
     * without a check, so they must run only from the connection callbacks.
     */
    FulfillmentService.LocalBinder fulfillmentBinder;

    /**
     * Values that currentScreen may hold. The brand_start_in resource must equal one of these, or
     * "None", for initAdMarvel to open anything.
     */
    private static String libraryScreen = "Library";
    private static String myAccountScreen = "MyAccount";
    private static String liveScreen = "Live";
    private static String helpScreen = "Help";

    // preferences for storing information on the inclusive issue
    private static String inclusivePrefsName = "InclusiveIssuePreferences";
    /**
     * Defaults to true and is set to false the first time the inclusive-issue dialog is shown, so
     * the dialog appears at most once per preference file.
     */
    private static String inclusiveFirstKey = "InclusiveIssueFirst";

    /**
     * Maps a product id string to a MIB id for each download-complete notice that has not yet
     * reached the server. openDemoIssue and its callbacks add entries, and clearCacheFiles sends
     * them and removes each one that succeeds.
     */
    private static String downloadPrefsName = "DownloadCompletePreferences";

    /**
     * Cached so that reopening a section reuses the same instance. openVertical still recreates
     * issuesFragment when it must reload, and it builds a new LiveWindowFragment for each live
     * position.
     */
    Fragment favoritesFragment;
    Fragment myAccountFragment;
    Fragment liveFragment;
    Fragment aboutFragment;
    Fragment issuesFragment;
    Fragment archiveFragment;
    /**
     * helpAvailable is set in onCreate when a demo folder exists. The Help drawer row depends on
     * the same test.
     */
    public boolean facebookEnabled = false,helpAvailable = false;
    public String facebookApiKey = null;

    /**
     * Spinner shown by toggleActionBar while the config loads. It is dismissed when the config
     * arrives or fails, when the app starts offline, and in onPause and onDestroy.
     */
    private ProgressDialog loadingDialog;
    private LoginPreferences startupPrefs;
    private LogoutPreferences logoutManager;

    /**
     * Opens the section named by currentScreen. "Library" opens Issues. "MyAccount" opens only
     * when My Account is enabled. "Help" opens Help when a demo folder exists and otherwise falls
     * back to Issues. Any other value opens nothing.
     */
    public void initAdMarvel(){
        if(currentScreen.equals(libraryScreen)){
            openVertical(getResources().getString(R.string.issues_title),0);
        }else if(currentScreen.equals(liveScreen)){
            if(liveEnabled){
                // Opens the first live window with both a non-empty name and a non-empty URL.
                // Example: entries [no URL, valid] open entry 1 at position 1. A null or empty
                // list opens nothing at all.
                if(fulfillmentBinder.getService().getAppConfig().getLiveWindowData() != null && fulfillmentBinder.getService().getAppConfig().getLiveWindowData().size() > 0){
                    for (int i=0;i<fulfillmentBinder.getService().getAppConfig().getLiveWindowData().size();i++) {
                        String liveWindowName = fulfillmentBinder.getService().getAppConfig().getLiveWindowData().get(i).getLiveWindowName();
                        String liveWindowUrl = fulfillmentBinder.getService().getAppConfig().getLiveWindowData().get(i).getLiveWindowUrl();
                        if (liveWindowName != null && liveWindowName.length() > 0 && liveWindowUrl != null && liveWindowUrl.length() > 0) {
                            openVertical(liveWindowName,i);
                            break;
                        }else {
                            // Falls back to Issues only when the last entry has been checked and
                            // found invalid, so Issues opens only if no entry qualifies.
                            if(i+1 == fulfillmentBinder.getService().getAppConfig().getLiveWindowData().size())
                                openVertical(getResources().getString(R.string.issues_title),0);
                        }
                    }
                }
            }else{
                openVertical(getResources().getString(R.string.issues_title),0);
            }
        }else if(currentScreen.equals(myAccountScreen)){
            if(myAccountEnabled){
                openVertical(getResources().getString(R.string.myaccount_title),0);
            }
        }else if(currentScreen.equals(helpScreen)){
            if(getDemoFolderName() == null){
                openVertical(getResources().getString(R.string.issues_title),0);
            }else {
                // The value 1 is stored before Help opens, the same step the "help/open" internal
                // link takes.
                IntValueStore.getInstance().setValue(1);
                openVertical(getResources().getString(R.string.help_title),0);
            }
        }
    }

    /**
     * Decides whether to move to a start screen once the config is available or has failed. flag
     * is the saved issue path, except that the demo issue counts as no issue, so only a real issue
     * stops the redirect.
     */
    private void checkLaunchState() {
        String currentIssuePath = getSharedPreferences("com.alvavex.svenbenny.mibkit.ContentFragment", 0).getString("issue", null);
        String flag = null;
        if (currentIssuePath != null) {
            if (currentIssuePath.contains("/files/demo/demo"))
                flag = null;
            else
                flag = currentIssuePath;
        } else {
            flag = currentIssuePath;
        }
        File f = new File(flag + File.separator + "issue.xml");
        SharedPreferences prefs = getSharedPreferences("com.alvavex.svenbenny.whitelabelapplication.WhiteLabelActivity", 0);
        boolean firstTime1 = prefs.getBoolean("isFirstTime", false);
        // LaunchFrom is false when the last pause was a real exit and not a configuration change.
        // In that case CheckConfigState is forced to true so the Library redirect below is
        // allowed. After a rotation, onPause stores true and onDestroy stores CheckConfigState
        // false, which suppresses the redirect.
        boolean launchFrom = Boolean.valueOf(prefs.getBoolean("LaunchFrom", true));
        if (!launchFrom)
            prefs.edit().putBoolean("CheckConfigState", true).commit();

        // No real issue saved: after the first launch, go to Library when allowed. On the first
        // launch, use brand_start_in instead, where "None" means Library.
        if (flag == null) {
            if (firstTime1) {
                if (prefs.getBoolean("CheckConfigState", true)) {
                    currentScreen = "Library";
                    initAdMarvel();
                }
            } else {
                currentScreen = getResources().getString(R.string.brand_start_in);
                if (currentScreen.equalsIgnoreCase("None")) {
                    currentScreen = "Library";
                    initAdMarvel();
                }
            }
        } else if (!f.exists()) {
            if (prefs.getBoolean("CheckConfigState", true)) {
                currentScreen = "Library";
                initAdMarvel();
            }
        }

        // On the first launch initAdMarvel runs for currentScreen whatever the issue state is.
        // isFirstTime is then saved as true, so this branch runs only once per preference file.
        if (!firstTime1) {
            initAdMarvel();
            prefs.edit().putBoolean("isFirstTime", true).commit();
        }
    }

    /**
     * Inserts one drawer row per valid live window, right after Now Reading, Library, Favorites
     * and, when enabled, My Account. That is why the start is 3 or 4. It must run after
     * setupDrawerItems and after applyAppConfig has set myAccountEnabled.
     */
    private void addLiveWindowItems(){

        if(liveEnabled) {
            // The cast works because setupDrawerItems calls addHeaderView, so the ListView wraps
            // NavigationAdapter in a HeaderViewListAdapter.
            @SuppressWarnings("unchecked")
            ArrayAdapter<Triple<Integer, String, Integer>> drawerListAdapter = (ArrayAdapter<Triple<Integer, String, Integer>>) ((HeaderViewListAdapter) drawerList.getAdapter()).getWrappedAdapter();
            List<AppConfig.LiveWindow> liveWindowList = fulfillmentBinder.getService().getAppConfig().getLiveWindowData();
            int position = 3;
            if (!myAccountEnabled) {
                position = 3;
            }else
                position = 4;

            if (liveWindowList != null && liveWindowList.size() > 0) {
                for (int i = 0; i < liveWindowList.size(); i++) {
                    if(liveWindowList.get(i).getLiveWindowName() != null && liveWindowList.get(i).getLiveWindowName().length() > 0 && liveWindowList.get(i).getLiveWindowUrl() != null && liveWindowList.get(i).getLiveWindowUrl().length() > 0) {
                        int live = 0;
                        // Icons go by config index: live, second_live, third_live, fourth_live. A
                        // fifth entry or later gets 0, as does a missing drawable, because
                        // getIdentifier returns 0 for an unknown name.
                        if (i == 0) {
                            live = getResources().getIdentifier("live", "drawable", getPackageName());
                        } else if (i == 1) {
                            live = getResources().getIdentifier("second_live", "drawable", getPackageName());
                        }else if (i == 2) {
                            live = getResources().getIdentifier("third_live", "drawable", getPackageName());
                        }else if (i == 3) {
                            live = getResources().getIdentifier("fourth_live", "drawable", getPackageName());
                        }else {
                            live = 0;
                        }
                        // The third Triple value is the config index i, not the row position, and
                        // it is later passed to openVertical as livePosition.
                        drawerListAdapter.insert(new Triple<Integer, String, Integer>(live, liveWindowList.get(i).getLiveWindowName(), i), position);

                        // position advances only for inserted rows, so invalid entries leave no
                        // gap. Example: [valid, invalid, valid] with My Account off are inserted
                        // at rows 3 and 4 with indexes 0 and 2.
                        position += 1;
                    }
                }
                // Records the same first valid entry that initAdMarvel picks, for use by the
                // "live/open" link.
                for (int i = 0; i < liveWindowList.size(); i++) {
                    if (liveWindowList.get(i).getLiveWindowName() != null && liveWindowList.get(i).getLiveWindowName().length() > 0 && liveWindowList.get(i).getLiveWindowUrl() != null && liveWindowList.get(i).getLiveWindowUrl().length() > 0) {
                        firstLiveWindowName = liveWindowList.get(i).getLiveWindowName();
                        firstLiveWindowIndex = i;
                        break;
                    }
                }
            }
        }
    }

    /**
     * Scans every live window and returns the tag of the last one whose name equals liveWindow,
     * because later matches overwrite earlier ones. It returns null when nothing matches or no
     * config exists. A NullPointerException, such as one from a null binder, is printed and leaves
     * whatever tag was found so far.
     */
    private String findLiveWindowTag(String liveWindow){
        String tag = null;
        try {
            if (fulfillmentBinder.getService().getAppConfig() != null) {

                List<AppConfig.LiveWindow> liveWindowList = fulfillmentBinder.getService().getAppConfig().getLiveWindowData();
                if (liveWindowList != null && liveWindowList.size() > 0) {
                    for (int i = 0; i < liveWindowList.size(); i++) {
                        tag = liveWindowList.get(i).getLiveWindowName() != null && liveWindowList.get(i).getLiveWindowName().length() > 0 && liveWindowList.get(i).getLiveWindowName().equals(liveWindow) ? liveWindowList.get(i).getLiveWindowTag() : tag;
                    }
                }
            }
        }catch (NullPointerException e){
            e.printStackTrace();
        }
        return tag;
    }

    /**
     * Returns true only when the asset opens. A missing asset makes AssetManager.open throw
     * IOException, which is logged before false is returned. The stream is closed in finally on
     * both paths.
     */
    private boolean hasAdobeConfigAsset() {
        AssetManager am = getResources().getAssets();
        InputStream adbStream = null;
        try {
            adbStream = am.open("ADBMobileConfig.json");
            if (adbStream != null) {
               return true;
            }
        } catch (IOException e) {
            Logger.error(logTag2, "IO Exception: " + e.getMessage());
        } finally {
            try {
                if (adbStream != null) {
                    adbStream.close();
                }
            } catch (IOException e) {
                Logger.error(logTag2, "IO Exception: " + e.getMessage());
            }
        }

        return false;
    }

    /**
     * Scans the store-state preferences for keys containing "_downloadID" whose DownloadManager id
     * maps to a downloaded file. getUriForDownloadedFile returns null unless the download
     * succeeded. Each such file is decompressed and reported, and the server is told the download
     * completed.
     */
    protected void openDemoIssue() {
        SharedPreferences preferences = getSharedPreferences("AlvaVexStoreItemViewStates", MODE_PRIVATE);
        Map<String, ?> entries = preferences.getAll();

        for (String key : entries.keySet())
        {
            if (key.contains("_downloadID"))
            {
                long downloadId = preferences.getLong(key, 0);
                if (downloadId != 0)
                {
                    DownloadManager dm = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
                    Uri downloadUri;
                    if ((downloadUri = dm.getUriForDownloadedFile(downloadId)) != null)
                    {
                        // Example: key "1234_downloadID" gives issueKey "1234", which reads
                        // "1234_MibId" and gives productId 1234. A non-numeric prefix leaves
                        // productId at -1.
                        final String issueKey = key.substring(0, key.indexOf("_downloadID"));
                        final int mibId = preferences.getInt(issueKey + "_MibId", -1);
                        long productId = -1;

                        try
                        {
                            productId = Long.valueOf(issueKey);
                        }
                        catch (NumberFormatException ignored)
                        {

                        }

                        if (mibId != -1)
                        {
                            // Until the service is bound and its config loaded, the notice is
                            // stored in the download preferences for clearCacheFiles to send
                            // later.
                            if (serviceBound && fulfillmentBinder.getService().isConfigLoaded())
                            {
                                fulfillmentBinder.getService().notifyDownloadCompleteWithCallback(productId, mibId, new FulfillmentCallbacks.DownloadCallback() {
                                    @Override
                                    public void onSuccess() {
                                    }

                                    @Override
                                    public void onFailure() {
                                        // put the MibId back in shared preferences and retry next time the app is opened
                                        getSharedPreferences(downloadPrefsName, MODE_PRIVATE).edit().putInt(issueKey, mibId).apply();
                                    }
                                });
                            }
                            else
                            {
                                getSharedPreferences(downloadPrefsName, MODE_PRIVATE).edit().putInt(issueKey, mibId).apply();
                            }
                        }

                        String fileName = downloadUri.getPath();

                        // The file is decompressed and "Issue Delivered" is posted even when no
                        // MIB id was stored, in which case the analytics parameter is "-1".
                        decompressor.enqueue(fileName, null);
                        AnalyticsEvent ae = new AnalyticsEvent();
                        ae.mEventDescription = "Issue Delivered";
                        ae.mParameters.put("issue", String.valueOf(mibId));
                        EventBus.getDefault().post(ae);
                    }
                }
            }
        }
    }
    /**
     * Steps run in order: cache titles, show the spinner if no readable issue exists, bind the
     * service or fall back offline, start the purchase and issue managers, build the drawer, read
     * flags, register receivers, handle a launch link, then build the drawer rows. The service
     * callback arrives on the main thread after onCreate returns, so the flags read later are set
     * before it runs.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        startupPrefs = new LoginPreferences(getApplicationContext());
        logoutManager = new LogoutPreferences(getApplicationContext());
        Resources resources = getResources();
        nowReadingTitle = resources.getString(R.string.nowreading_title);
        issuesTitle = resources.getString(R.string.issues_title);
        favoritesTitle = resources.getString(R.string.favorites_title);
        myAccountTitle = resources.getString(R.string.myaccount_title);
        helpTitle = resources.getString(R.string.help_title);
        aboutTitle = resources.getString(R.string.about_title);
        archiveTitle = resources.getString(R.string.archive_title);

        String currentIssuePath = getSharedPreferences("com.alvavex.svenbenny.mibkit.ContentFragment", 0).getString("issue", null);
        String flag = null;
        if(currentIssuePath != null){
            if(currentIssuePath.contains("/files/demo/demo"))
                flag = null;
            else
                flag = currentIssuePath;
        }else{
            flag = currentIssuePath;
        }
        File f = new File(flag + File.separator + "issue.xml");

        // Demo content means Help is available and no spinner is shown. Otherwise the spinner
        // waits for the config whenever no real issue with an issue.xml exists.
        if(getDemoFolderName() != null){
            helpAvailable = true;
        }else {
            if (flag == null) {
                toggleActionBar();
            } else if (!f.exists()) {
                toggleActionBar();
            }
        }

        if(ConnectivityUtil.isNetworkAvailable(this)){
            bindService(new Intent(getApplicationContext(), FulfillmentService.class), fulfillmentConnection2,
                    Context.BIND_AUTO_CREATE);
        }
        else {
            // Offline, no service will deliver a config, so a spinner just shown by
            // toggleActionBar is dismissed here and the orientation is unlocked.
            if (loadingDialog != null && loadingDialog.isShowing()) {
                loadingDialog.dismiss();
                unlockOrientation();
            }

            SharedPreferences prefs = getSharedPreferences("com.alvavex.svenbenny.whitelabelapplication.WhiteLabelActivity", 0);
            // Same LaunchFrom and CheckConfigState rule as in checkLaunchState. Issues opens with
            // a config error toast unless this is a recreation after a configuration change.
            boolean launchFrom = Boolean.valueOf(prefs.getBoolean("LaunchFrom",true));
            if(!launchFrom)
                prefs.edit().putBoolean("CheckConfigState", true).commit();

            if(flag == null){
                if(prefs.getBoolean("CheckConfigState", true)){
                    openVertical(resources.getString(R.string.issues_title),0);
                    Toast.makeText(this, R.string.unable_to_fetch_appconfig, Toast.LENGTH_LONG).show();
                }
            } else if(!f.exists()){
                if(prefs.getBoolean("CheckConfigState", true)){
                    openVertical(resources.getString(R.string.issues_title),0);
                    Toast.makeText(this, R.string.unable_to_fetch_appconfig, Toast.LENGTH_LONG).show();
                }
            }
        }

        //check whether this app is a product only or subscriptions only.
        boolean mode = subscriptionsOnly || productsOnly;
        // Products-only and subscriptions-only builds skip the purchase lifecycle callbacks and
        // IssueManager. That is also why onStart and onStop check isStarted before binding.
        if(mode) {
            //Demo Issue
            restoreIssue(false);
        }
        else{
            getApplication().registerActivityLifecycleCallbacks(PurchaseManager.getInstance());

            //start the issue manager to handle downloads
            IssueManager.getInstance().start2(getApplicationContext());

            //Demo Issue
            restoreIssue(true);
        }

        //Custom Icon for ActionBar
        getActionBar().setIcon(R.drawable.app_icon);

        // While the drawer settles, the Library row's new-items badge is refreshed from "Badge
        // Count" in the "Badge New" preferences. The row is found by the view tag equal to the
        // issues title, and the badge is hidden when the count is 0.
        drawerToggle = new DrawerToggleListener(this, drawerLayout,
                R.drawable.ic_drawer, 0, 0, actionBarColor) {
            @Override
            public void onDrawerStateChanged(int state) {
                if (state == DrawerLayout.STATE_SETTLING) {
                    SharedPreferences mPrefs = getSharedPreferences("Badge New",
                            MODE_PRIVATE);
                    int count = mPrefs.getInt("Badge Count", 0);
                    View v = drawerLayout.findViewWithTag(resources.getString(R.string.issues_title));
                    if(v != null) {
                        TextView badgeNumber = (TextView) v.findViewById(R.id.nav_drawer_new_items);
                        badgeNumber.setText(String.valueOf(count));
                        badgeNumber.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
                    }
                }
            }
        };
        drawerLayout.setDrawerListener(drawerToggle);
        // Read after bindService but before any connection callback can run, so applyAppConfig and
        // initAnalytics see these values.
        omnitureKeyEnabled=resources.getBoolean(R.bool.omniture_key_enabled);
        omnitureConfigEnabled=resources.getBoolean(R.bool.omniture_config_enabled);
        liveEnabled = resources.getBoolean(R.bool.brand_live_enabled);
        facebookEnabled = resources.getBoolean(R.bool.use_fb);
        facebookApiKey = resources.getString(R.string.fb_api_key);
        currentScreen = resources.getString(R.string.brand_start_in);

        // Both receivers are unregistered in onDestroy. Register and unregister must stay paired.
        registerReceiver(downloadCompleteReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        registerReceiver(downloadNotificationReceiver, new IntentFilter("android.intent.action.DOWNLOAD_NOTIFICATION_CLICKED"));

        Intent intent = getIntent();
        if (intent != null) {
            // If the activity is launched from history, then
            // do not redeliver the intent
            if ((intent.getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) == 0) {
                if (handleInternalLink(intent)) {
                    // we don't want deep links to redeliver
                    setIntent(new Intent(Intent.ACTION_MAIN));
                }
            }
        }

        // Must run before the config callback, because applyAppConfig and addLiveWindowItems cast
        // and modify the adapter built here.
        setupDrawerItems();

        VersionMigrator.runVersionMigration(getApplicationContext());
    }

    /**
     * Locks the current orientation and shows a spinner that cannot be cancelled. The paths that
     * dismiss it once the config arrives or fails, or when starting offline, also call
     * unlockOrientation.
     */
    public void toggleActionBar(){
        lockCurrentOrientation();
        loadingDialog = new ProgressDialog(this);
        loadingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        loadingDialog.setMessage(getResources().getString(R.string.loading_data_dialog));
        loadingDialog.setCanceledOnTouchOutside(false);
        loadingDialog.setCancelable(false);
        loadingDialog.show();

    }
    /**
     * Anything other than portrait, including an undefined orientation, is locked as landscape.
     */
    private void lockCurrentOrientation(){

        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
    }

    /**
     * Hands orientation back to the sensor, which replaces the lock set by lockCurrentOrientation.
     */
    private void unlockOrientation() {
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
    }

    /**
     * Binds the IssueManager download service only if start2 ran in onCreate, and onStop unbinds
     * under the same test. Data consent is requested on every start, and Crashlytics starts only
     * on opt-in.
     */
    @Override
    protected void onStart() {
        super.onStart();

        if (IssueManager.getInstance().isStarted())
        {
            IssueManager.getInstance().bindDownloadService();
        }

        requestDataConsent().subscribe(this::initCrashlytics,
                throwable -> Logger.exception(logTag2, "Unable to get consent", throwable));
    }

    /**
     * Starts Fabric with Crashlytics and attaches build identification strings to crash reports,
     * but only when the user opted in.
     */
    void initCrashlytics(Boolean isOptedIn) {
        if (isOptedIn) {
            Fabric.with(this, new Crashlytics());
            Crashlytics.setString("manifest git sha", "0bd8404");
            Crashlytics.setString("flavor", "google");
            Crashlytics.setString("alvavex version", "7.1.3");
        }
    }

    /**
     * Rows in order: Now Reading, Library and Favorites (not in single-mode builds), My Account,
     * Help, About. myAccountEnabled is static, so an earlier instance in the same process may
     * already have set it. applyAppConfig's duplicate check then stops a second My Account row.
     */
    private void setupDrawerItems() {
        List<Triple<Integer, String, Integer>> objects = new ArrayList<>();
        objects.add(new Triple<>(R.drawable.now_reading, getResources().getString(R.string.nowreading_title), 0));
        boolean mode = subscriptionsOnly || productsOnly;
        if(!mode){
            objects.add(new Triple<>(R.drawable.library, getResources().getString(R.string.issues_title), 0));
            objects.add(new Triple<>(R.drawable.favorites, getResources().getString(R.string.favorites_title), 0));
        }
        if (myAccountEnabled) {
            objects.add(new Triple<>(R.drawable.my_account, getResources().getString(R.string.myaccount_title), 0));
        }
        if(getDemoFolderName() != null)
            objects.add(new Triple<>(R.drawable.help, getResources().getString(R.string.help_title), 0));
        objects.add(new Triple<>(R.drawable.about, getResources().getString(R.string.about_title), 0));

        // The header is inflated and added only once, so calling this again does not stack
        // headers. It is added before setAdapter so the list wraps the adapter.
        if (drawerContainer == null) {
            drawerContainer = getLayoutInflater().inflate(R.layout.navigation_drawer_header, null);
            ImageView logo = (ImageView) drawerContainer.findViewById(R.id.nav_drawer_logo);
            // The logo is optional: getIdentifier returns 0 when no menu_top_logo drawable exists,
            // and the layout default is kept.
            int logoId = getResources().getIdentifier("menu_top_logo", "drawable", getPackageName());
            if (logoId != 0)
            {
                logo.setImageResource(logoId);
            }

            drawerList.addHeaderView(drawerContainer);
        }

        navigationAdapter = new NavigationAdapter(this,0,objects);

        drawerList.setAdapter(navigationAdapter);
        drawerList.setOnItemClickListener(itemClickListener);
    }

    /**
     * Matches pagerTitle against the section titles in order: Issues, Favorites, My Account, live
     * window, Help, About, Archive. A section already in the FragmentManager under its tag is not
     * added again. Now Reading pops back to its stack entry and turns the scrubber off. Every
     * other title shows a grey action bar.
     */
    @Override
    protected void openVertical(String pagerTitle, int livePosition) {
        SharedPreferences prefs = getSharedPreferences("com.alvavex.svenbenny.whitelabelapplication.WhiteLabelActivity", 0);
        Fragment mainContent = null;
        String fragmentTag = null;
        FragmentManager fragmentManager = getSupportFragmentManager();
        if (getResources().getString(R.string.nowreading_title).equals(pagerTitle))
        {
            Logger.debug(logTag2, "Now Reading");
            // Flag 0 pops every entry above the one named Now Reading but keeps that entry.
            fragmentManager.popBackStack(getResources().getString(R.string.nowreading_title),0);

            ScrubberEvent scrubberEvent = new ScrubberEvent();
            scrubberEvent.mAction = "off";
            EventBus.getDefault().post(scrubberEvent);
        }
        else
        {
            int gray = getResources().getColor(R.color.solid_grey_40);
            if (actionBarColor.getColor() != gray)
            {
                actionBarColor.setColor(gray);
            }
            ActionBar ab = getActionBar();
            if (ab != null)
            {
                ab.show();
            }
        }
        if (getResources().getString(R.string.issues_title).equals(pagerTitle))
        {
            // Issues gets a new fragment whenever none is in the manager. When one exists but the
            // device is offline, it is removed and replaced so the list rebuilds in its offline
            // state.
            if(fragmentManager.findFragmentByTag(getResources().getString(R.string.issues_title)) == null) {
                //the container has been cleared.
                issuesFragment = new IssuesFragment();
                if(!ConnectivityUtil.isNetworkAvailable(this)){
                    Toast.makeText(this, R.string.unable_to_fetch_appconfig, Toast.LENGTH_LONG).show();
                }
                mainContent = issuesFragment;
                fragmentTag = pagerTitle;
            }else if(!ConnectivityUtil.isNetworkAvailable(this)){
                if(issuesFragment != null){
                    FragmentTransaction ft = fragmentManager.beginTransaction();
                    ft.remove(issuesFragment);
                    ft.commit();
                }
                issuesFragment = new IssuesFragment();
                mainContent = issuesFragment;
                if(!ConnectivityUtil.isNetworkAvailable(this))
                    Toast.makeText(this, R.string.unable_to_fetch_appconfig, Toast.LENGTH_LONG).show();
                fragmentTag = pagerTitle;
            }
        }
        else if (getResources().getString(R.string.favorites_title).equals(pagerTitle))
        {
            if(fragmentManager.findFragmentByTag(getResources().getString(R.string.favorites_title)) == null) {
                if (favoritesFragment == null)
                    favoritesFragment = new FavoritesFragment();
                mainContent = favoritesFragment;

                fragmentTag = pagerTitle;
            }
        }
        else if (getResources().getString(R.string.myaccount_title).equals(pagerTitle)) {
            if (fragmentManager.findFragmentByTag(getResources().getString(R.string.myaccount_title)) == null) {
                if (myAccountFragment == null)
                    myAccountFragment = new MyAccountFragment();
                mainContent = myAccountFragment;
                fragmentTag = pagerTitle;
            }
        }
        else if(liveWindowTag.equals(findLiveWindowTag(pagerTitle))){
            if (fragmentManager.findFragmentByTag(pagerTitle + livePosition) == null) {
                if (liveFragment == null)
                    liveFragment = new LiveWindowFragment();
                mainContent = liveFragment;
                fragmentTag = pagerTitle;
            }
        }
        else if (getResources().getString(R.string.help_title).equals(pagerTitle)){
            if(fragmentManager.findFragmentByTag(getResources().getString(R.string.help_title)) == null) {
                mainContent = new HelpFragment();
                fragmentTag = pagerTitle;
            }
        }
        else if (getResources().getString(R.string.about_title).equals(pagerTitle)){
            if(fragmentManager.findFragmentByTag(getResources().getString(R.string.about_title)) == null) {
                //the container has been cleared.
                if (aboutFragment == null)
                    aboutFragment = new AboutFragment();
                mainContent = aboutFragment;
                fragmentTag = pagerTitle;
            }
        }
        else if (getResources().getString(R.string.archive_title).equals(pagerTitle))
        {
            if(fragmentManager.findFragmentByTag(getResources().getString(R.string.archive_title)) == null) {
                //the container has been cleared.
                if (archiveFragment == null)
                    archiveFragment = new ArchiveListFragment();
                mainContent = archiveFragment;
                fragmentTag = pagerTitle;
            }
        }

        // If mainContent is not null, switch to it
        if(mainContent != null && fragmentTag != null) {
            // Before adding, the stack is popped back to Now Reading so sections replace each
            // other. Archive skips the pop and stacks on top of the current section.
            if(!getResources().getString(R.string.archive_title).equals(pagerTitle)){
                fragmentManager.popBackStack(getResources().getString(R.string.nowreading_title), 0);
            }
            FragmentTransaction ft = fragmentManager.beginTransaction();
            // live windows get a new fragment per position
            if(liveWindowTag.equals(findLiveWindowTag(pagerTitle)))
                ft.add(R.id.content_frame, LiveWindowFragment.newInstance(livePosition,pagerTitle),fragmentTag+livePosition);
            else
                ft.add(R.id.content_frame, mainContent, fragmentTag);

            // The back stack entry is named by the plain title, not the live title+position tag.
            ft.addToBackStack(fragmentTag);
            ft.commit();
        }
        // A screen-view analytics event is posted only when a fragment was actually added. The
        // drawer closes in every case.
        if(fragmentTag != null){
            AnalyticsEvent ae = new AnalyticsEvent();
            ae.mScreenTag = fragmentTag;
            EventBus.getDefault().post(ae);
        }
        drawerLayout.closeDrawer(drawerList);
    }


    /**
     * Event-driven switches always use live position 0.
     */
    @Override
    public void onEventMainThread(SwitchFragmentEvent event)
    {
        openVertical(event.fragment,0);
    }

    /**
     * Stores LaunchFrom false on a real exit and true on a configuration change, which is how the
     * next onCreate tells a fresh launch from a recreation. Dialogs and progress are closed before
     * the pause completes.
     */
    @Override
    protected void onPause() {
        super.onPause();

        SharedPreferences prefs = getSharedPreferences("com.alvavex.svenbenny.whitelabelapplication.WhiteLabelActivity", 0);
        if(!isChangingConfigurations())
            prefs.edit().putBoolean("LaunchFrom", false).commit();
        else
            prefs.edit().putBoolean("LaunchFrom", true).commit();

        if (loadingDialog != null && loadingDialog.isShowing())
        {
            loadingDialog.dismiss();
        }
        LoginDialogManager.getInstance().dismissDialogs();
        LoadingDialog.getInstance().hideProgress();
    }

    @Override
    protected void onResume() {
        // Skip the initial page once after an issue download was cancelled
        if (startupPrefs.isCancelDownloadingIssue()) {
            startupPrefs.setCancelDownloadingIssue(false);
        } else {
            showInitialPageIfNeeded();
        }

        super.onResume();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        super.onPrepareOptionsMenu(menu);


        // Returns true regardless of the superclass result, so the menu is always shown.
        return true;
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // If the drawer was restored open, the action bar starts black.
        if(drawerLayout.isDrawerOpen(drawerList))
            getActionBar().setBackgroundDrawable(new ColorDrawable(Color.BLACK));
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    //Bind the application service.
    ServiceConnection fulfillmentConnection2 = new ServiceConnection() {

        // When the config is already loaded, the setup sequence runs at once. Otherwise a listener
        // runs it when the config arrives and removes itself first, so it fires once.
        // applyAppConfig must come before addLiveWindowItems: My Account goes in at row 3, then
        // live rows start at 4.
        @Override
        public void onServiceConnected(ComponentName arg0, IBinder binder)
        {
            fulfillmentBinder = (FulfillmentService.LocalBinder) binder;
            serviceBound = true;
            if (fulfillmentBinder.getService().isConfigLoaded())
            {
                invalidateOptionsMenu();

                // post outstanding download complete callbacks
                clearCacheFiles();

                //open the demo issue
                openDemoIssue();

                //setup various uses of appconfig
                applyAppConfig();

                // if live enable
                addLiveWindowItems();

                // decide which screen the app opens in
                checkLaunchState();

                // Copies the logout settings from the config into LogoutPreferences.
                if(fulfillmentBinder.getService().getAppConfig() != null){
                    logoutManager.setLogoutEnabled(fulfillmentBinder.getService().getAppConfig().isLogoutEnabled());
                    logoutManager.setLogoutType(fulfillmentBinder.getService().getAppConfig().getLogoutType());
                }

                if (loadingDialog != null && loadingDialog.isShowing())
                {
                    loadingDialog.dismiss();
                    unlockOrientation();
                }
            }
            else
            {
                fulfillmentBinder.getService().addAppConfigListener(new FulfillmentCallbacks.AppConfigCallback() {
                    @Override
                    public void onAppConfig(AppConfig appConfig) {
                        fulfillmentBinder.getService().removeAppConfigListener(this);
                        // A null config means loading failed. The spinner is dismissed and the
                        // start screen chosen without applying any config or adding live rows.
                        if (appConfig == null)
                        {
                            if (loadingDialog != null && loadingDialog.isShowing())
                            {
                                loadingDialog.dismiss();
                                unlockOrientation();
                            }
                            Toast.makeText(getApplicationContext(), R.string.unable_to_fetch_appconfig, Toast.LENGTH_LONG).show();
                            // decide which screen the app opens in
                            checkLaunchState();
                        }
                        else
                        {
                            invalidateOptionsMenu();

                            // post outstanding download complete callbacks
                            clearCacheFiles();

                            //open the demo issue
                            openDemoIssue();

                            //setup various uses of appconfig
                            applyAppConfig();

                            // if live enable
                            addLiveWindowItems();

                            // decide which screen the app opens in
                            checkLaunchState();

                            if(fulfillmentBinder.getService().getAppConfig() != null){
                                logoutManager.setLogoutEnabled(fulfillmentBinder.getService().getAppConfig().isLogoutEnabled());
                                logoutManager.setLogoutType(fulfillmentBinder.getService().getAppConfig().getLogoutType());
                            }

                            if (loadingDialog != null && loadingDialog.isShowing())
                            {
                                loadingDialog.dismiss();
                                unlockOrientation();
                            }
                        }
                    }
                });
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0)
        {
            // Android calls this only when the service connection is lost unexpectedly, not after
            // unbindService.
            fulfillmentBinder = null;
            serviceBound = false;
        }
    };

    //Download receiver for the demo issue
    private final BroadcastReceiver downloadCompleteReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            DownloadManager manager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
            // A missing extra yields id 0.
            Long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID,0);
            DownloadManager.Query query = new DownloadManager.Query();
            query.setFilterById(downloadId);
            Cursor c = manager.query(query);
            while(c.moveToNext()){
                int status = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS));
                switch(status){
                    case DownloadManager.STATUS_PAUSED: Logger.debug(logTag2,"Download paused!");
                        break;
                    case DownloadManager.STATUS_PENDING: Logger.debug(logTag2,"Download pending!");
                        break;
                    case DownloadManager.STATUS_RUNNING: Logger.debug(logTag2,"Download in progress!");
                        break;
                    case DownloadManager.STATUS_SUCCESSFUL: Logger.debug(logTag2,"Download complete!");
                        openDemoIssue();
                        break;
                    case DownloadManager.STATUS_FAILED: Logger.debug(logTag2,"Download failed!");
                        Toast.makeText(getApplicationContext(), "Download Failed!", Toast.LENGTH_SHORT).show();
                        break;
                    default: Logger.debug(logTag2,"Download is nowhere in sight");
                        break;
                }
            }
        }
    };

    //Download notification receiver for the demo issue
    private final BroadcastReceiver downloadNotificationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    };

    /**
     * Pairs with onStart: the download service is unbound only when IssueManager was started.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (IssueManager.getInstance().isStarted())
        {
            IssueManager.getInstance().unbindDownloadService();
        }

    }

    /**
     * Unbinds the fulfillment service only if it is bound. On a real destroy IssueManager stops
     * and both launch flags reset to true for the next cold start. On a configuration change
     * CheckConfigState becomes false so the new instance skips the Library redirect.
     * super.onDestroy runs last.
     */
    @Override
    protected void onDestroy() {
        if (serviceBound)
        {
            unbindService(fulfillmentConnection2);
        }

        SharedPreferences prefs = getSharedPreferences("com.alvavex.svenbenny.whitelabelapplication.WhiteLabelActivity", 0);
        if(!isChangingConfigurations()) {
            IssueManager.getInstance().stop();
            prefs.edit().putBoolean("CheckConfigState", true).commit();
            prefs.edit().putBoolean("LaunchFrom", true).commit();
        }else
            prefs.edit().putBoolean("CheckConfigState", false).commit();
        unregisterReceiver(downloadCompleteReceiver);
        unregisterReceiver(downloadNotificationReceiver);
        if (loadingDialog != null && loadingDialog.isShowing())
        {
            loadingDialog.dismiss();
        }
        LoginDialogManager.getInstance().closeDialogs();
        PurchaseController.getInstance().stop(this);
        LoadingDialog.getInstance().hideProgress();

        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Handles links that arrive while the activity is running. The stored intent is not
        // replaced.
        handleInternalLink(intent);
    }

    protected boolean handleInternalLink(Intent intent)
    {
        boolean handled = false;
        Uri data = intent.getData();
        if (data != null)
        {
            if (data.getScheme() != null && data.getScheme().equals("internal"))
            {
                InternalLinkEvent ile = new InternalLinkEvent();
                ile.mDestination = data.getSchemeSpecificPart().substring(2);
                onEvent(ile);
                handled = true;
            }
        }
        return handled;
    }

    /**
     * Indicates an internal link. The {@link java.net.URI}'s scheme must be equal "internal"
     *
     * Link paths looks like this:<em>Scheme://list of Paths</em>
     * <br/><br/>
     * Where the forward slashes gather the paths.
     * <br/><br/>
     * For example: internal://paths/like/this
     */
    @Override
    public void onEvent(InternalLinkEvent event)
    {
        super.onEvent(event);

        String path = event.mDestination;
        // Segments come from splitting on "/". Links with fewer than two segments are ignored. The
        // blocks below are separate ifs, so "issue" and "subscriptions" links are still checked
        // against the "open" section block, where their first segment matches nothing.
        String[] paths = path.split("/");
        if (paths.length >= 2)
        {
            String first = paths[0];
            String second = paths[1];
            if ("issue".equalsIgnoreCase(first))
            {
                long id = -1;
                try
                {
                    // An id that does not parse stays -1, and the preview then goes out with id
                    // -1.
                    id = Long.valueOf(second);
                }
                catch (NumberFormatException e)
                {
                    Logger.exception(logTag2, "Unable to parse issue id", e);
                }

                // "issue/42" or "issue/42/open" previews product 42 on the Issues screen. The
                // event is sticky so a fragment that registers after openVertical still receives
                // it.
                if (paths.length <= 2 || "open".equalsIgnoreCase(paths[2]))
                {
                    ProductInfo pi = new ProductInfo(getApplicationContext());
                    pi.setId(id);
                    pi.setType(0);
                    IssuePreviewEvent ipe = new IssuePreviewEvent();
                    ipe.mProduct = pi;
                    ipe.mOnlyThisProduct = true;
                    openVertical(getResources().getString(R.string.issues_title), 0);
                    EventBus.getDefault().postSticky(ipe);
                }
                else
                {
                    // "issue/42/v7/b3" opens issue 42 at vertical "v7" and block "b3", but only if
                    // it has an issue directory and state 4. Otherwise it falls back to the
                    // preview. An unknown product shows a toast and stops.
                    if (id != -1)
                    {
                        ProductInfo pi = IssueManager.getInstance().getProducts().findProductByIdAndType(id, 0);
                        if (pi == null)
                        {
                            Toast.makeText(getApplicationContext(), "Unable to find issue", Toast.LENGTH_SHORT).show();
                            return;
                        }

                        if (TextUtils.isEmpty(pi.getIssueDirectory()) || pi.getState() != 4)
                        {
                            IssuePreviewEvent ipe = new IssuePreviewEvent();
                            ipe.mProduct = pi;
                            ipe.mOnlyThisProduct = true;
                            openVertical(getResources().getString(R.string.issues_title),0);
                            EventBus.getDefault().postSticky(ipe);
                            return;
                        }

                        LoadNewMIBEvent lme = new LoadNewMIBEvent();
                        lme.mMIBPath = pi.getIssueDirectory();
                        lme.mStartVerticalId = paths[2];
                        if (paths.length > 3)
                        {
                            lme.mStartBlockId = paths[3];
                        }
                        EventBus.getDefault().post(lme);
                    }
                }
            }

            // "subscriptions/open" shows the subscription popup. "subscriptions/<id>" previews
            // product type 1 with that id, or -1 if it does not parse.
            if ("subscriptions".equalsIgnoreCase(first))
            {
                if ("open".equalsIgnoreCase(second))
                {
                  EventBus.getDefault().post(new SubscriptionPopupEvent());
                }
                else
                {
                    IssuePreviewEvent ipe = new IssuePreviewEvent();
                    ipe.mProduct = new ProductInfo(getApplicationContext());
                    long id = -1;
                    try
                    {
                        id = Long.valueOf(second);
                    }
                    catch (NumberFormatException e)
                    {
                        Logger.exception(logTag2, "Unable to parse subscription id", e);
                    }
                    ipe.mProduct.setId(id);
                    ipe.mProduct.setType(1);
                    ipe.mOnlyThisProduct = true;
                    openVertical(getResources().getString(R.string.issues_title), 0);
                EventBus.getDefault().postSticky(ipe);
                }
            }


            // Links of the form "<section>/open" for library, help, my_account, live and
            // now_reading.
            if ("open".equalsIgnoreCase(second))
            {
                if ("library".equalsIgnoreCase(first))
                {
                    openVertical(getResources().getString(R.string.issues_title), 0);
                }
                if ("help".equalsIgnoreCase(first))
                {
                    IntValueStore.getInstance().setValue(1);
                    openVertical(getResources().getString(R.string.help_title), 0);
                }
                if("my_account".equalsIgnoreCase(first)) {

                    openVertical(getResources().getString(R.string.myaccount_title), 0);
                }

                if("live".equalsIgnoreCase(first)) {
                    if(firstLiveWindowName != null && firstLiveWindowName.length() > 0) {
                        openVertical(firstLiveWindowName,firstLiveWindowIndex);
                    }
                }

                // Now Reading opens only when a saved issue exists, is not the demo, and its
                // directory exists. Here the directory is checked, not issue.xml. Otherwise a
                // toast says no issue is downloaded.
                if ("now_reading".equalsIgnoreCase(first))
                {
                    String currentIssuePath = getBaseContext().getSharedPreferences("com.alvavex.svenbenny.mibkit.ContentFragment", 0).getString("issue", null);
                    if(currentIssuePath != null) {
                        if (currentIssuePath.contains("/files/demo/demo"))
                            Toast.makeText(this, getResources().getString(R.string.no_issue_downloaded), Toast.LENGTH_LONG).show();
                        else {
                            File issuePath = new File(currentIssuePath);
                            if (!issuePath.exists())
                                Toast.makeText(this, getResources().getString(R.string.no_issue_downloaded), Toast.LENGTH_LONG).show();
                            else
                                openVertical(getResources().getString(R.string.nowreading_title), 0);
                        }
                    }else{
                        Toast.makeText(this, getResources().getString(R.string.no_issue_downloaded), Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    }

    @Override
    public void onEventMainThread(DecompressEvent event) {
        super.onEventMainThread(event);

        // Acts only on finished, successful decompressions. The demo issue shows the action bar.
        // Any other path is sent to the favorites messenger as message 6 with that path as
        // "issueID" and "isAvailable" true. A RemoteException is ignored.
        if (event.isDone)
        {
            if(event.result && event.mDecompressPath.equals(getDemoIssuePath()))
            {
                getActionBar().show();
            }
            else if(event.result)
            {
                Message msg = Message.obtain();
                msg.what = 6;
                Bundle bundle = new Bundle();
                bundle.putString("issueID", event.mDecompressPath);
                bundle.putBoolean("isAvailable",true);
                msg.setData(bundle);
                try
                {
                    favoritesMessenger.send(msg);
                }
                catch (RemoteException e)
                {

                }
            }

        }
    }

    /**
     * Sends the download-complete notices left in the download preferences and removes each entry
     * only on success, so failures are retried on a later connection. Example: "1234"→56 calls
     * notify(1234, 56). A MIB id of 0 is skipped and stays stored.
     */
    void clearCacheFiles() {
        if (!subscriptionsOnly && productsOnly) {
        }
        // post any outstanding download complete callbacks to the server
        SharedPreferences prefs = getSharedPreferences(downloadPrefsName, MODE_PRIVATE);
        Map<String, ?> entries = prefs.getAll();
        for (final String key : entries.keySet()) {
            try {
                // Keys go through Integer.valueOf, so a key that is not numeric or does not fit in
                // an int throws NumberFormatException. It is logged and the entry stays.
                Integer integerKey = Integer.valueOf(key);
                final long productId = integerKey.intValue();
                final int mibId = prefs.getInt(key, 0);
                if (mibId != 0) {
                    fulfillmentBinder.getService().notifyDownloadCompleteWithCallback(productId, mibId, new FulfillmentCallbacks.DownloadCallback() {
                        @Override
                        public void onSuccess() {
                            getSharedPreferences(downloadPrefsName, MODE_PRIVATE).edit().remove(key).apply();
                        }

                        @Override
                        public void onFailure() {
                            // Nothing needed. The key will be in shared preferences and it will be attempted on
                            // next run
                        }
                    });
                }
            } catch (IllegalStateException e) {
                Logger.exception(logTag2, "Unable post download complete", e);
            } catch (NumberFormatException e) {
                Logger.exception(logTag2, "Unable post download complete", e);
            }
        }
    }

    /**
     * Applies the loaded config: analytics after consent, the one-time inclusive-issue dialog, My
     * Account enablement and its drawer row, and share visibility. Does nothing when the config is
     * null.
     */
    void applyAppConfig() {
        boolean mode = subscriptionsOnly || productsOnly;
        AppConfig appConfig = fulfillmentBinder.getService().getAppConfig();
        if (appConfig != null) {
            requestDataConsent().subscribe(isOptedIn -> initAnalytics(appConfig, isOptedIn),
                    throwable -> Logger.exception(logTag2, "Unable to get consent", throwable));

            SharedPreferences prefs = getSharedPreferences(inclusivePrefsName, MODE_PRIVATE);
            // The dialog appears only when the config names an inclusive issue (id not 0), the
            // build is not single-mode, and it has never been shown before.
            if(appConfig.getInclusiveIssueId()!=0 && !mode && prefs.getBoolean(inclusiveFirstKey, true)){
                prefs.edit().putBoolean(inclusiveFirstKey, false).apply();
                ConfirmDialogFragment.newInstance(R.string.inclusive_issue_download_dialog_title, R.string.inclusive_issue_download_dialog_text, appConfig.getInclusiveIssueId()).show(getSupportFragmentManager(), null);
            }

            // My Account Boolean set
            if(!mode) {
                // My Account is on for state "production", and for "test" only on a test device.
                // Example: a regular device with "test" gets false. Single-mode builds keep the
                // earlier value.
                String state = appConfig.getSubscriptionApiState();
                if (appConfig.isTestDevice() && "test".equalsIgnoreCase(state))
                    myAccountEnabled = true;
                else
                    myAccountEnabled = "production".equalsIgnoreCase(state);
            }
            //Correctly assign the appconfig values to NavList
            if (myAccountEnabled) {
                @SuppressWarnings("unchecked")
                ArrayAdapter<Triple<Integer, String, Integer>> drawerListAdapter = (ArrayAdapter<Triple<Integer, String, Integer>>) ((HeaderViewListAdapter) drawerList.getAdapter()).getWrappedAdapter();
                myAccountItemIndex = 3;
                Triple<Integer, String, Integer> myAccountItem = drawerListAdapter.getItem(myAccountItemIndex);

                //Doesn't allow the duplicate from occurring
                if (myAccountItem.getFirst() != R.drawable.my_account &&
                        !myAccountItem.getSecond().equals(getResources().getString(R.string.myaccount_title))) {
                    drawerListAdapter.insert(new Triple<>(R.drawable.my_account, getResources().getString(R.string.myaccount_title), 0), myAccountItemIndex);


                }
            }

            // update menu item to hide/show share button
            if (shareMenuItem != null) {
                // The menu is rebuilt only when the visibility actually changes.
                boolean featureEnabled = appConfig.isSharingEnabled();
                if (featureEnabled != shareMenuItem.isVisible()) {
                    shareMenuItem.setVisible(featureEnabled);
                    invalidateOptionsMenu();
                }
            }
        }
    }

    /**
     * Builds one tracker per analytics key in the config and hands the list to the shared
     * dispatcher, but only on opt-in. Adobe comes from the config key when no asset exists and the
     * config flag is off, or from the asset when both exist. With the asset present and the flag
     * off, no Adobe tracker is added.
     */
    void initAnalytics(AppConfig appConfig, Boolean isOptedIn) {
        if(isOptedIn) {
            List<AnalyticsListener> listeners = createAnalyticsList();
            if (appConfig.getLocalyticsKey() != null) {
                listeners.add(new LocalyticsTracker(getApplicationContext(), appConfig.getLocalyticsKey(),
                        appConfig.getLocalyticsSenderId(), appConfig.getLocalyticsPushEnabled()));
            }

            if (appConfig.getOmnitureKey() != null && !hasAdobeConfigAsset() && !omnitureConfigEnabled) {
                listeners.add(new AdobeTracker(getApplicationContext(), appConfig.getOmnitureKey(), appConfig.getOmnitureTrackingServer(), appConfig.isOmnitureOfflineReportingEnabled()));
            }

            if (appConfig.getFlurryKey() != null) {
                listeners.add(new FlurryTracker(getApplicationContext(), appConfig.getFlurryKey()));
            }

            if (appConfig.getGoogleAnalyticsKey() != null) {
                listeners.add(new GoogleAnalyticsTracker(getApplicationContext(), appConfig.getGoogleAnalyticsKey()));
                startGoogleAnalytics(appConfig.getGoogleAnalyticsKey());
            }

            //switch from the adobe method based on an asset file by using a boolean in values.xml for adobe analytics
            if (hasAdobeConfigAsset() && omnitureConfigEnabled) {
                listeners.add(new com.alvavex.svenbenny.whitelabelapplication.analytics.AdobeTracker(getApplicationContext()));
            }

            // Firebase is used only when the resource flag is on and none of the four keyed
            // services is configured.
            if (getResources().getBoolean(R.bool.fcm_json_enabled)
                    && appConfig.getLocalyticsKey() == null && appConfig.getOmnitureKey() == null && appConfig.getFlurryKey() == null && appConfig.getGoogleAnalyticsKey() == null) {
                listeners.add(new FirebaseTracker(this));
            }

            // Facebook needs both the use_fb resource and a non-empty API key string.
            if(facebookEnabled && facebookApiKey != null && facebookApiKey.length() > 0)
                listeners.add(new FacebookTracker(this,facebookApiKey));

            AnalyticsDispatcher dispatcher = AnalyticsDispatcher.getInstance();
            dispatcher.addListeners(listeners);
        }
    }

    private ArrayList<AnalyticsListener> createAnalyticsList() {
        return new ArrayList<>();
    }

    /**
     * Shows the subscription list as a dialog under the tag "SubscriptionsPopup". Each event adds
     * a new dialog.
     */
    public void onEventMainThread(SubscriptionPopupEvent event) {
        SubscriptionsFragment fragment = SubscriptionsFragment.newInstance();
        fragment.show(getSupportFragmentManager(), "SubscriptionsPopup");
    }


    /**
     * Runs on a background thread and reports only purchases with result 1 and a known currency.
     * Price is micro-units divided by one million, so 1990000 gives "1.99".
     */
    public void onEventBackgroundThread(ProductPurchasedEvent event) {
        if (event.mResult == 1 && event.mProduct != null && event.mProduct.getCurrencyCode() != null) {
            String title = event.mProduct.getTitle();
            String currencySymbol = event.mProduct.getCurrencyCode();
            String price = String.valueOf(event.mProduct.getPriceMicroUnits() / 1000000f);
            AnalyticsEvent ae = new AnalyticsEvent();
            ae.mEventDescription = "Item purchased";
            HashMap<String, String> params = new HashMap<>();
            params.put("issue", event.mProduct.getProductIdentifier());
            params.put("price", price);
            params.put("currency", event.mProduct.getCurrencyCode());
            ae.mParameters = params;
            EventBus.getDefault().post(ae);
        }
    }

    public void onEvent(DecompressIssueEvent event)
    {
        // The request is dropped when no decompressor exists yet.
        if (decompressor!=null)
        {
            decompressor.enqueue(event.mMIBFilePath, event.mDestinationDirectory);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Purchase results go to PurchaseManager before the default handling.
        PurchaseManager.getInstance().handleActivityResult(requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Back is always consumed. It navigates only when no real issue is saved or its issue.xml is
     * missing, so with a readable issue open Back does nothing here. Other keys return false
     * without calling super.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean success = false;
        switch (keyCode)
        {

            case KeyEvent.KEYCODE_BACK:
                String currentIssuePath = getSharedPreferences("com.alvavex.svenbenny.mibkit.ContentFragment", 0).getString("issue", null);
                String flag = null;
                if (currentIssuePath != null) {
                    if (currentIssuePath.contains("/files/demo/demo"))
                        flag = null;
                    else
                        flag = currentIssuePath;
                } else {
                    flag = currentIssuePath;
                }
                File f = new File(flag + File.separator + "issue.xml");
                if (flag == null)
                    super.onBackPressed();
                else if (!f.exists())
                    super.onBackPressed();

                success = true;
                break;
        }
        return success;
    }

    /**
     * Sends the stored install referrer as campaign data once. A store URL is built so
     * setCampaignParamsFromUrl can read the referrer parameter, and the referrer is then cleared
     * so later calls send nothing.
     */
    private void startGoogleAnalytics(String trackingId){
        ReferrerPrefs.init(getApplicationContext());
        if(ReferrerPrefs.getReferrerName() != null && ReferrerPrefs.getReferrerName().length() > 0) {
            Tracker mTracker;
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(getApplicationContext());
            mTracker = analytics.newTracker(trackingId);
            String name = "https://play.google.com/store/apps/details?id=" + getPackageName() + "&referrer=" + ReferrerPrefs.getReferrerName();
            mTracker.send(((HitBuilders.ScreenViewBuilder)new HitBuilders.ScreenViewBuilder().setCampaignParamsFromUrl(name)).build());
            ReferrerPrefs.removeReferrerName();
            ReferrerPrefs.clearAll();
        }
    }

    private void showInitialPageIfNeeded()
    {
        // When the initial-page resource is on, the login dialog appears whenever no non-empty
        // session token is stored.
        if (getResources().getBoolean(R.bool.app_enable_initial_page))
        {
            if (startupPrefs.getSessionToken() == null || startupPrefs.getSessionToken().length() <= 0)
            {
                LoginDialogManager.getInstance().show(WhiteLabelActivity.this);
            }
        }
    }

    /**
     * String events other than "revokeIssues" are ignored. A revoke switches to Issues through a
     * SwitchFragmentEvent, but not in single-mode builds.
     */
    public void onEventMainThread(String event) {
        if(event.equals("revokeIssues")){
            boolean mode = subscriptionsOnly || productsOnly;
            if (!mode) {
               EventBus.getDefault().post(new SwitchFragmentEvent(getResources().getString(R.string.issues_title)));
            }
        }
    }

    /**
     * Yes/no dialog that offers to download the inclusive issue. Title, message and issue id
     * travel in the arguments bundle, so they survive when the fragment is recreated.
     */
    public static class ConfirmDialogFragment extends DialogFragment
    {
        public static ConfirmDialogFragment newInstance(int title, int message, int id){
            Bundle args = new Bundle();
            args.putInt("title", title);
            args.putInt("msg", message);
            args.putInt("id", id);
            ConfirmDialogFragment frag = new ConfirmDialogFragment();
            frag.setArguments(args);
            return frag;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            int title = getArguments().getInt("title");
            int message = getArguments().getInt("msg");
            final int id = getArguments().getInt("id");

            return new AlertDialog.Builder(getActivity())
                    .setTitle(title)
                    .setMessage(message)
                    .setPositiveButton(android.R.string.yes,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // Yes starts the download by id and switches the host activity
                                    // to Now Reading. No only cancels the dialog.
                                    IssueManager.getInstance().downloadById(id);
                                    ((WhiteLabelActivity)getActivity()).openVertical(getResources().getString(R.string.nowreading_title),0);

                                }
                            }
                    )
                    .setNegativeButton(android.R.string.no,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.cancel();
                                }
                            }
                    ).create();
        }
    }
}

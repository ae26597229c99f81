/*
 * Runs the main reading screen: it hosts the current issue in a fragment tagged with the
 * now-reading title, a navigation drawer, an action bar with share, contents, playlist and
 * bookmark items, and a bottom scrubber. Most behaviour is driven by EventBus events, which this
 * activity registers for in onCreate and drops in onDestroy; loadIssue is the common path that
 * swaps in a new IssueFragment and posts the jump and scrubber state. Decompression, compression
 * and the audio playlist player live in retained fragments so they survive configuration changes.
 * Two bound services feed it: the fulfillment service supplies the app config that enables sharing
 * and sets up interstitial ads, and the favorites service receives bookmark messages. Ad
 * frequency, the last opened issue, starting positions and data-collection consent are kept in
 * SharedPreferences.
 */
package com.alvavex.svenbenny.applib;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.FileProvider;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.adcolony.sdk.AdColony;
import com.adcolony.sdk.AdColonyInterstitial;
import com.adcolony.sdk.AdColonyInterstitialListener;
import com.adcolony.sdk.AdColonyZone;
import com.admarvel.android.ads.AdMarvelActivity;
import com.admarvel.android.ads.AdMarvelAd;
import com.admarvel.android.ads.AdMarvelInterstitialAds;
import com.admarvel.android.ads.AdMarvelUtils;
import com.localytics.android.Localytics;
import com.alvavex.svenbenny.applib.events.LoadDemoMIBEvent;
import com.alvavex.svenbenny.applib.events.LoadNewMIBEvent;
import com.alvavex.svenbenny.applib.events.MIBIssueAvailableEvent;
import com.alvavex.svenbenny.applib.events.NetworkConnectivityEvent;
import com.alvavex.svenbenny.applib.events.SwitchFragmentEvent;
import com.alvavex.svenbenny.applib.events.ToggleMenuItemVisibilityEvent;
import com.alvavex.svenbenny.applib.events.UpdateShareEvent;
import com.alvavex.svenbenny.applib.favorites.FavoritesDialogFragment;
import com.alvavex.svenbenny.applib.firebase.FirebaseRegistrar;
import com.alvavex.svenbenny.applib.fragments.CompressProgressDialog;
import com.alvavex.svenbenny.applib.fragments.IssueFragment;
import com.alvavex.svenbenny.applib.fragments.PlaylistFragment;
import com.alvavex.svenbenny.applib.fragments.RetainedFragment;
import com.alvavex.svenbenny.applib.gcm.GcmRegistrar;
import com.alvavex.svenbenny.applib.hacks.AlvaVexShareActionProvider;
import com.alvavex.svenbenny.applib.screen.ResourceNameComparator;
import com.alvavex.svenbenny.applib.services.FavoritesService;
import com.alvavex.svenbenny.applib.util.ConnectivityUtil;
import com.alvavex.svenbenny.applib.util.SystemUiHider;
import com.alvavex.svenbenny.applib.views.PlaylistDialog;
import com.alvavex.svenbenny.mibkit.dialogs.TocDialogFragment;
import com.alvavex.svenbenny.mibkit.dialogs.VerticalFragment;
import com.alvavex.svenbenny.mibkit.events.AnalyticsEvent;
import com.alvavex.svenbenny.mibkit.events.AudioPlaylistEvent;
import com.alvavex.svenbenny.mibkit.events.CompressEvent;
import com.alvavex.svenbenny.mibkit.events.DecompressEvent;
import com.alvavex.svenbenny.mibkit.events.InternalLinkEvent;
import com.alvavex.svenbenny.mibkit.events.JumpEvent;
import com.alvavex.svenbenny.mibkit.events.LongPressEvent;
import com.alvavex.svenbenny.mibkit.events.ScrubberEvent;
import com.alvavex.svenbenny.mibkit.events.SingleTapEvent;
import com.alvavex.svenbenny.mibkit.events.VerticalSelectedEvent;
import com.alvavex.svenbenny.mibkit.interfaces.DownloadCallback;
import com.alvavex.svenbenny.mibkit.model.MIBIssue;
import com.alvavex.svenbenny.mibkit.model.Vertical;
import com.alvavex.svenbenny.mibkit.model.VerticalListElement;
import com.alvavex.svenbenny.mibkit.parser.VerticalParser;
import com.alvavex.svenbenny.mibkit.utils.ClickableAreaPrefs;
import com.alvavex.svenbenny.mibkit.utils.DecompressQueue;
import com.alvavex.svenbenny.mibkit.utils.FileCompressor;
import com.alvavex.svenbenny.mibkit.utils.IntValueStore;
import com.alvavex.svenbenny.mibkit.utils.IssueSize;
import com.alvavex.svenbenny.mibkit.utils.Logger;
import com.alvavex.svenbenny.mibkit.utils.AlvavexMediaPlayer;
import com.alvavex.svenbenny.mibkit.utils.MibUtils;
import com.alvavex.svenbenny.mibkit.utils.PlaylistPlayer;
import com.alvavex.svenbenny.mibkit.utils.RenderUtils;
import com.alvavex.svenbenny.mibkit.views.ScrubberDrawer;
import com.alvavex.svenbenny.mibkit.views.ScrubberView;
import com.alvavex.svenbenny.serviceplus.FulfillmentCallbacks;
import com.alvavex.svenbenny.serviceplus.FulfillmentService;
import com.alvavex.svenbenny.serviceplus.pojos.AppConfig;
import com.nostra13.universalimageloader.core.ImageLoader;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kotlin.Triple;

import org.xml.sax.SAXException;

import rx.Observable;

/**
 * Subclasses supply openVertical and the SwitchFragmentEvent handler. The activity itself serves
 * as the share provider's start listener and as the DownloadCallback that forwards bookmark data
 * to the favorites service.
 */
public abstract class IssueActivity extends FragmentActivity
    implements AlvaVexShareActionProvider.OnShareStartedListener, DownloadCallback {


  /**
   * Set in onCreate and read by the static recordArticleRead and the AdColony fallback, which have
   * no activity instance to ask.
   */
  public static Context appContext;
  /*
   * Position of the selected vertical, used when sharing. It stays -1 while no vertical
   * has been selected.
   */
  private int selectedVertical = -1;

  /**
   * Holds the same string used as the IssueFragment tag and the back stack entry name in
   * loadIssue.
   */
  public static String nowReadingTitle;
  /**
   * Set in onCreate from either of two brand flags; when true, the GCM lifecycle callbacks are
   * registered.
   */
  public static boolean pushEnabled;
  /**
   * Set in onCreate from either of two brand flags; when true, the Firebase lifecycle callbacks
   * are registered.
   */
  public static boolean firebasePushEnabled;

  /**
   * Set by onEvent(NetworkConnectivityEvent) and cleared by the receiver itself or by onDestroy,
   * so neither path unregisters a receiver that is not registered.
   */
  private boolean receiverRegistered = false;

  /**
   * Rebuilt by prepareShareIntent from the summary file and the vertical snapshot.
   */
  private ArrayList<File> shareFiles = null;

  /**
   * Content URIs for the share intent's EXTRA_STREAM, rebuilt alongside the share files.
   */
  private ArrayList<android.net.Uri> shareUris = null;

  private static final String logTag = IssueActivity.class.getSimpleName();
  /**
   * Filled from the app config in the fulfillment callback; with the site id, it gates the
   * AdMarvel request in recordArticleRead.
   */
  private static String adMarvelPartnerId = "";
  private static String adMarvelSiteId = "";
  /**
   * Number of article reads between interstitials; 0 leaves ads off because recordArticleRead
   * tests it before comparing.
   */
  private static int interstitialFrequency = 0;
  /**
   * Mirror of the persisted read counter, reloaded from preferences on every recordArticleRead
   * call.
   */
  private static int adReadCount;
  /**
   * Opened in onCreate; recordArticleRead dereferences it, so that call needs onCreate to have run
   * first.
   */
  private static SharedPreferences adPreferences;
  private static SharedPreferences.Editor adPreferencesEditor;

  /**
   * Shared by initAdColony and recordArticleRead so a request made from static code reports back
   * to the same listener.
   */
  private static AdColonyInterstitialListener adColonyListener;
  /**
   * Stored only after initAdColony ran, so recordArticleRead uses AdColony only once its SDK is
   * configured.
   */
  private static String adColonyAppId;
  private static String adColonyZoneId;

  /**
   * Built in initAdMarvel; also the fallback when an AdColony request is not filled.
   */
  private static AdMarvelInterstitialAds adMarvelInterstitial;
  /**
   * Request parameters for AdMarvel, holding the app version under APP_VERSION.
   */
  private static Map <String, Object> adMarvelParams;

  /**
   * The full-screen activity AdMarvel reports as launched, kept so it can be finished when the
   * interstitial closes.
   */
  private AdMarvelActivity adMarvelActivity = null;

  /**
   * Falls back to this default when the package info lookup fails in initAdMarvel.
   */
  private String appVersionName = "1.0";

  protected ActionBarDrawerToggle drawerToggle;
  protected DrawerLayout drawerLayout;
  protected ListView drawerList;
  protected View drawerContainer;
  protected NavigationAdapter navigationAdapter;
  protected ColorDrawable actionBarColor;
  protected MenuItem shareMenuItem;
  protected AlvaVexShareActionProvider shareActionProvider;
  protected Intent shareIntent;

  /**
   * Reused across recreation by looking up the "compress_progress" tag in onCreate; onStart and
   * the CompressEvent handler drive it.
   */
  private CompressProgressDialog compressProgressDialog;

  /**
   * When true, bookmarks open as a back-stack fragment instead of a dialog.
   */
  private boolean bookmarksFullscreen;
  /**
   * When true, the playlist opens as a fragment in the content frame instead of a dialog.
   */
  private boolean playlistFullscreen;

  // Visibility of the content menu items, as a View visibility value.
  private int menuItemVisibility;

  /**
   * Held by the "decompressor" retained fragment; cancelled in onDestroy when the activity is
   * really finishing.
   */
  protected DecompressQueue decompressor;
  /**
   * Held by the "compressor" retained fragment; its running state decides whether onStart keeps
   * the progress dialog.
   */
  protected FileCompressor compressor;
  /**
   * Held by the "audioPlaylistPlayer" retained fragment; released and nulled when the back key
   * closes the app.
   */
  protected PlaylistPlayer audioPlaylistPlayer;

  /**
   * Set in onServiceConnected and nulled on disconnect; readers check fulfillmentBound or null
   * before use.
   */
  protected FulfillmentService.LocalBinder fulfillmentService;
  protected boolean fulfillmentBound;

  /**
   * Shows and hides the system UI in step with the action bar.
   */
  protected SystemUiHider fullscreenHelper;
  /**
   * Created on the first requestDataConsent call that needs the prompt; later calls return the
   * same subject, which finishes through onConsentAccepted or onConsentDismissed.
   */
  private rx.subjects.AsyncSubject<Boolean> consentSubject;
  /**
   * Kept so onPause and onDestroy can dismiss the consent prompt.
   */
  AlertDialog consentDialog;

  /**
   * Client side of the favorites service binder, set while bound between onStart and onStop.
   */
  protected Messenger favoritesMessenger;
  boolean favoritesBound;
  // Fragment references kept so they can be removed manually when an issue is replaced.
  private ArrayList<WeakReference<Fragment>> fragmentReferences;

  /**
   * Read from resources in onCreate; gates AdMarvel setup and read counting.
   */
  boolean adMarvelEnabled;
  /**
   * Read from resources in onCreate; gates AdColony setup and read counting.
   */
  boolean adColonyEnabled;

  /**
   * Configures the SDK for the zone and builds the one listener used for every interstitial
   * request. A filled request is shown at once, so requests are made only at the moment an ad
   * should appear.
   */
  private void initAdColony(final String appId, final String zoneId) {
    AdColony.configure(this, appId, zoneId);
    adColonyListener = new AdColonyInterstitialListener() {
      @Override
      public void onExpiring(AdColonyInterstitial interstitial) {
        // An expiring interstitial triggers a new request for the same zone with the same
        // listener.
        AdColony.requestInterstitial(zoneId, adColonyListener);
      }

      @Override
      public void onRequestFilled(AdColonyInterstitial interstitial) {
        interstitial.show();
      }

      @Override
      public void onOpened(AdColonyInterstitial interstitial) {
      }

      @Override
      public void onRequestNotFilled(AdColonyZone zone) {
        // When AdColony has nothing to show, the same moment falls back to an AdMarvel request,
        // provided AdMarvel was set up.
        if (adMarvelEnabled && adMarvelPartnerId != null && adMarvelSiteId != null
            && adMarvelInterstitial != null) {
          adMarvelInterstitial.requestNewInterstitialAd(appContext, adMarvelParams,
              adMarvelPartnerId, adMarvelSiteId);
        }
      }
    };
  }

  /**
   * Reads the app version for the request parameters, initialises the SDK and creates the
   * interstitial object with a listener that displays an ad as soon as one is received.
   */
  private void initAdMarvel() {

    try {
      // On lookup failure the stack trace is printed and the "1.0" default stays in place.
      appVersionName = getPackageManager().getPackageInfo(this.getPackageName(), 0).versionName;
    } catch (PackageManager.NameNotFoundException e1) {
      e1.printStackTrace();
    }

    //initializes AdMarvel
    HashMap <String, Object> admarvelStoreParams = new HashMap <>();
    // The SDK is initialised with an empty parameter map.
    AdMarvelUtils.initialize(this, admarvelStoreParams);

    adMarvelInterstitial = new AdMarvelInterstitialAds(this, 0, 7499117, 65280, 0);

    adMarvelParams = new HashMap <>();
    // Sent with every request so the ad server sees the running version.
    adMarvelParams.put("APP_VERSION", appVersionName);

    adMarvelInterstitial.setListener(new AdMarvelInterstitialAds.AdMarvelInterstitialAdListener() {
      @Override
      public void onRequestInterstitialAd(
          AdMarvelInterstitialAds interstitialAds) {
      }

      @Override
      public void onReceiveInterstitialAd(AdMarvelUtils.SDKAdNetwork sdkAdNetwork,
          AdMarvelInterstitialAds interstitialAds, AdMarvelAd adMarvelAd) {
          // Only an ad that reports itself available is displayed, on this activity.
          if (interstitialAds.isInterstitialAdAvailable()) {
            interstitialAds.displayInterstitial(IssueActivity.this, sdkAdNetwork,
                adMarvelAd);
        	}
      }

      @Override
      public void onFailedToReceiveInterstitialAd(
          AdMarvelUtils.SDKAdNetwork sdkAdNetwork,
          AdMarvelInterstitialAds interstitialAds, int errorCode,
          AdMarvelUtils.ErrorReason errorReason) {
      }

      @Override
      public void onCloseInterstitialAd(
          AdMarvelInterstitialAds interstitialAds) {
        // Finishes the AdMarvel activity captured in onAdmarvelActivityLaunched; nothing happens
        // if none was launched.
        if (adMarvelActivity != null) {
          adMarvelActivity.finish();
        }
      }

      @Override
      public void onClickInterstitialAd(String urlToOpen,
          AdMarvelInterstitialAds interstitialAds) {
      }

      @Override
      public void onAdmarvelActivityLaunched(
          AdMarvelActivity admarvelActivity,
          AdMarvelInterstitialAds interstitialAds) {
        // Remembered here so onCloseInterstitialAd can finish it.
        adMarvelActivity = admarvelActivity;
      }

      @Override
      public void onInterstitialDisplayed(AdMarvelInterstitialAds interstitialAds) {
      }

      @Override
      public void onInterstitialAdUnloaded(AdMarvelInterstitialAds interstitialAds) {
      }

    });
  }

  /**
   * Counts one article read in preferences and, when the count reaches interstitialFrequency,
   * resets it and requests an interstitial. Example with frequency 3: the reads store 1, 2, 3; the
   * third meets the limit, stores 0 and requests an ad, so every third read shows one. With
   * frequency 0 the counter grows and no ad is requested.
   */
  public static void recordArticleRead() {
    adReadCount = adPreferences.getInt("ad_frequency_ad_read", 0);
    adReadCount += 1;
    adPreferencesEditor.putInt("ad_frequency_ad_read", adReadCount);
    adPreferencesEditor.apply();
    adPreferencesEditor.commit();

    // Uses <= rather than ==, so a counter already above a lowered frequency still triggers on the
    // next read.
    boolean limitReached = (interstitialFrequency != 0 && interstitialFrequency <= adReadCount);
    if (limitReached) {
      adPreferencesEditor.putInt("ad_frequency_ad_read", 0);
      adPreferencesEditor.apply();
      adPreferencesEditor.commit();
      // AdColony is preferred whenever its ids were stored; AdMarvel is tried only when they were
      // not.
      if(adColonyAppId != null && adColonyZoneId != null) {
        AdColony.requestInterstitial(adColonyZoneId, adColonyListener);
      }else if(adMarvelPartnerId != null && adMarvelSiteId != null
              && adMarvelInterstitial != null) {
        adMarvelInterstitial.requestNewInterstitialAd(appContext, adMarvelParams,
                adMarvelPartnerId, adMarvelSiteId);
      }
    }
  }

  /**
   * Binding is made in onCreate when the device is online. When the config is not yet loaded, a
   * one-shot listener sets up the ad SDKs and the interstitial frequency from it; in both cases
   * the options menu is rebuilt so the share item reflects the config.
   */
  private ServiceConnection fulfillmentConnection = new ServiceConnection() {
    @Override public void onServiceConnected(ComponentName className, IBinder service) {
      fulfillmentService = (FulfillmentService.LocalBinder) service;
      fulfillmentBound = true;
      // With the config already loaded, only the menu is refreshed; the ad setup below runs on the
      // listener branch.
      if (fulfillmentService.getService().isConfigLoaded()) {
        invalidateOptionsMenu();
      } else {
        fulfillmentService.getService().addAppConfigListener(new FulfillmentCallbacks.AppConfigCallback() {
          @Override public void onAppConfig(AppConfig appConfig) {
            // Removes itself first so the setup below runs once for this connection.
            fulfillmentService.getService().removeAppConfigListener(this);
            if (appConfig == null) {
              // A null config leaves ads unconfigured and keeps the share item's current
              // visibility.
              Toast.makeText(getApplicationContext(), R.string.unable_to_fetch_appconfig,
                  Toast.LENGTH_LONG).show();
            } else {

              if(adColonyEnabled) {
                // Both ids must be present; the SDK is configured before the ids are stored, so
                // recordArticleRead never requests from an unconfigured SDK.
                if (appConfig.getAdColonyAppId() != null && appConfig.getAdColonyZoneId() != null) {
                  initAdColony(appConfig.getAdColonyAppId(), appConfig.getAdColonyZoneId());
                  adColonyAppId = appConfig.getAdColonyAppId();
                  adColonyZoneId = appConfig.getAdColonyZoneId();
                }
              }
              if(adMarvelEnabled) {
                if (appConfig.getAdMarvelPartnerId() != null
                        && appConfig.getAdMarvelInterstitialSiteId() != null) {
                  // The same rule holds here: initAdMarvel runs before the ids that
                  // recordArticleRead checks are stored.
                  initAdMarvel();
                  adMarvelPartnerId = appConfig.getAdMarvelPartnerId();
                  adMarvelSiteId = appConfig.getAdMarvelInterstitialSiteId();
                }
              }

              if ((adColonyEnabled || adMarvelEnabled) && appConfig.getInterstitialFrequency() != null) {
                // The config value must be a decimal integer string; for example "3" shows an
                // interstitial every third article read.
                interstitialFrequency = Integer.parseInt(appConfig.getInterstitialFrequency());
              }
              // Rebuilds the menu so onPrepareOptionsMenu applies the config's sharing flag.
              invalidateOptionsMenu();
            }
          }
        });
      }
    }

    @Override public void onServiceDisconnected(ComponentName arg0) {
      // Clearing both fields makes onPrepareOptionsMenu and prepareShareIntent stop reading the
      // service.
      fulfillmentService = null;
      fulfillmentBound = false;
    }
  };

  /**
   * A progress dialog restored from saved state is dismissed when compression is no longer
   * running, since no CompressEvent will arrive to close it. The favorites binding made here is
   * undone in onStop.
   */
  @Override protected void onStart() {
    super.onStart();
    Dialog myDialog = compressProgressDialog.getDialog();
    if (myDialog != null && myDialog.isShowing()) {
      if (!compressor.isRunning()) {
        compressProgressDialog.dismissAllowingStateLoss();
      }
    }
    // Bind to the favorites service
    Intent intent = new Intent(getApplicationContext(), FavoritesService.class);
    bindService(intent, favoritesConnection, BIND_AUTO_CREATE);
  }

  /**
   * Passes start vertical 0, so loadIssue also records 0 as the demo's starting position.
   */
  private void openDemoIssue() {
    getDemoFolderName();
    loadIssue(getDemoIssuePath(), 0, null, null, null);
  }

  /**
   * @return Path of the demo .mib
   */
  protected String getDemoIssuePath() {
    // The demo name is "demo/" plus the first asset name, and the last four characters are cut
    // off. For example "<files>/demo/sample.mib" becomes "<files>/demo/sample", the folder it was
    // decompressed into.
    String demoName = getDemoFolderName();
    String demoPath = getFilesDir() + File.separator + demoName;
    File demoIssue = new File(demoPath.substring(0, demoPath.length() - 4));
    String demoIssuePath;
    // A missing folder shows a toast and yields null, which loadIssue passes on as the issue path.
    if (!demoIssue.exists()) {
      Toast.makeText(getApplicationContext(), R.string.failLoadDemoIssue,
          Toast.LENGTH_SHORT).show();
      demoIssuePath = null;
    } else {
      demoIssuePath = demoIssue.getAbsolutePath();
    }
    return demoIssuePath;
  }

  /**
   * Load the last issue (from SharePreferences) unless an issue is already shown. If there is
   * no usable previous issue, the demo is opened instead when requested.
   *
   * @param openDemo if true, then the demo will be loaded if there is no previous issue
   */
  protected void restoreIssue(boolean openDemo) {
    // Same preferences file as the content fragment, read for the keys "issue" and "MIBUrl".
    SharedPreferences prefs =
        getSharedPreferences("com.alvavex.svenbenny.mibkit.ContentFragment", Context.MODE_PRIVATE);
    String issue = prefs.getString("issue", null);
    /**
     * Ignore issue if it's a demo.
     * Check if issue from prefs still exists
     */
    if (issue != null && issue.contains("/files/demo/demo")) {
      // A stored demo path is dropped so the demo is not treated as the last real issue.
      issue = null;
    }
    // A folder without issue.xml counts as no issue, for example after its files were deleted.
    if (issue != null && !(new File(issue + File.separator + "issue.xml")).exists()) {
      issue = null;
    }
    String issueTitle = getResources().getString(R.string.nowreading_title);
    Fragment currentFragment = getSupportFragmentManager().findFragmentByTag(issueTitle);
    // Share snapshots from an earlier session are removed before anything is opened.
    clearCacheFiles();

    // Nothing is reloaded while a now-reading fragment exists, for example after a configuration
    // change. Without a usable issue and with openDemo false, openIssueWithMib still runs with a
    // null path.
    if (currentFragment == null) {
      if (issue == null && openDemo) {
        openDemoIssue();
      } else {
        openIssueWithMib(issue, prefs.getString("MIBUrl", null));
      }
    }
  }

  @Override public void onWindowFocusChanged(boolean hasFocus) {
    super.onWindowFocusChanged(hasFocus);
    if (hasFocus) {
      // Keep the scrubber and the system UI in sync with the action bar state.
      ActionBar bar = getActionBar();
      // With no action bar, the scrubber is sent the "off" action, which the ScrubberEvent handler
      // ignores.
      if (bar == null) {
        ScrubberEvent action = new ScrubberEvent();
        action.mAction = "off";
        onEvent(action);
      }

      // The system UI follows the action bar's visibility each time the window regains focus.
      if (fullscreenHelper != null) {
        if (bar.isShowing()) {
          fullscreenHelper.show();
        } else {
          fullscreenHelper.hide();
        }
      }
    }
  }

  /**
   * Sets up state in a required order: ad preferences before any read is counted, EventBus
   * registration before events can arrive, and the retained workers before handlers use them.
   * Saved state restores action bar visibility and colour; a fresh start hides both bars.
   */
  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_main);
    // Stored statically so recordArticleRead and the ad listeners can reach a Context.
    appContext = getApplicationContext();
    adMarvelEnabled = getResources().getBoolean(R.bool.admarvel_enabled);
    adColonyEnabled = getResources().getBoolean(R.bool.adcolony_enabled);
    // Mode 0 is MODE_PRIVATE; the editor is kept for the static counter updates.
    adPreferences = getSharedPreferences("ad_preference_file", 0);
    adPreferencesEditor = adPreferences.edit();

    // Bind to the Fulfillment service when connected
    if (ConnectivityUtil.isConnected(this)) {
      // Binding is skipped offline, so the app config and the ads that depend on it are not loaded
      // in that session.
      if (fulfillmentService == null) {
        Intent intent = new Intent(getApplicationContext(), FulfillmentService.class);
        bindService(intent, fulfillmentConnection, BIND_AUTO_CREATE);
      }
    }

    nowReadingTitle = getResources().getString(R.string.nowreading_title);
    // One drawable shared by the action bar, the drawer toggle and the saved state, so setColor on
    // it recolours the bar directly.
    actionBarColor =
        new ColorDrawable(getResources().getColor(R.color.custom_actionbar_background_color));
    ActionBar actionBar = getActionBar();
    //noinspection deprecation
    actionBar.setBackgroundDrawable(actionBarColor);
    drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
    // The drawer starts locked closed and cannot be opened by swiping.
    drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
    drawerList = (ListView) findViewById(R.id.left_drawer);

    drawerToggle =
        new DrawerToggleListener(this, drawerLayout, R.drawable.ic_drawer, 0, 0, actionBarColor);

    drawerLayout.setDrawerListener(drawerToggle);

    // Registers every onEvent and onEventMainThread handler of this class.
    EventBus.getDefault().register(this);
    // Full-screen window flags; the SystemUiHider then shows or hides the system bars together
    // with the action bar.
    getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
        WindowManager.LayoutParams.FLAG_FULLSCREEN);
    fullscreenHelper = SystemUiHider.getInstance(this, getWindow().getDecorView(), 0);
    fullscreenHelper.setup();
    // Clearing the window background avoids drawing a layer the content frame covers.
    getWindow().setBackgroundDrawable(null);

    // Restores the visibility and colour written by onSaveInstanceState; 0 means no colour was
    // stored, and the resource colour stays.
    if (savedInstanceState != null) {
      if (savedInstanceState.getBoolean("actionBarVisible")) {
        fullscreenHelper.show();
      }
      int storedColor = savedInstanceState.getInt("actionBarBackgroundColor");
      if (storedColor != 0) {
        actionBarColor.setColor(storedColor);
      }
    } else {
      fullscreenHelper.hide();
    }

    FragmentManager fm = getSupportFragmentManager();

    // Get retained fragment containing the decompressor.
    RetainedFragment decompressFragment = RetainedFragment.findOrCreate(getSupportFragmentManager(), "decompressor");
    decompressor = (DecompressQueue) decompressFragment.getData();
    // A queue that was shut down is replaced, because shutdown work cannot be restarted.
    if (decompressor == null || decompressor.isShutdown()) {
      decompressor = new DecompressQueue(getApplicationContext());
      decompressFragment.setData(decompressor);
    }

    // Get retained fragment containing the compressor.
    RetainedFragment compressFragment = RetainedFragment.findOrCreate(getSupportFragmentManager(), "compressor");
    // The compressor is reused as long as it exists, so a running compression continues across
    // rotation.
    compressor = (FileCompressor) compressFragment.getData();
    if (compressor == null) {
      compressor = new FileCompressor(getApplicationContext());
      compressFragment.setData(compressor);
    }

    // After recreation the framework restores the dialog fragment under this tag; reusing it lets
    // later events update the dialog on screen.
    compressProgressDialog = (CompressProgressDialog) fm.findFragmentByTag("compress_progress");
    if (compressProgressDialog == null) {
      compressProgressDialog = new CompressProgressDialog();
    }

    // Get retained fragment containing the playlist player.
    RetainedFragment audioPlaylistFragment =
        RetainedFragment.findOrCreate(getSupportFragmentManager(), "audioPlaylistPlayer");
    // Reusing the retained player keeps audio going across configuration changes.
    audioPlaylistPlayer = (PlaylistPlayer) audioPlaylistFragment.getData();
    if (audioPlaylistPlayer == null) {
      audioPlaylistPlayer = new PlaylistPlayer(getApplicationContext(), AlvavexMediaPlayer.DEFAULT_ID);
      audioPlaylistFragment.setData(audioPlaylistPlayer);
    }

    if (actionBar != null) {
      actionBar.setHomeButtonEnabled(true);
      actionBar.setDisplayHomeAsUpEnabled(true);
      // Mirrors the fullscreenHelper decision above so both bars start in the same state.
      if (savedInstanceState != null && savedInstanceState.getBoolean("actionBarVisible")) {
        actionBar.show();
      } else {
        actionBar.hide();
      }
    }

    // Sets up the image loader before any issue content is displayed.
    RenderUtils.initImageLoader(getApplicationContext());

    bookmarksFullscreen = getResources().getBoolean(R.bool.bookmarks_fullscreen);
    playlistFullscreen = getResources().getBoolean(R.bool.playlist_fullscreen);
    // Either push flag turns on the GCM path.
    pushEnabled = getResources().getBoolean(R.bool.brand_push_enabled)
            || getResources().getBoolean(R.bool.brand_localytics_push_enabled);
    firebasePushEnabled = getResources().getBoolean(R.bool.brand_firebase_push_enabled)
        || getResources().getBoolean(R.bool.brand_fcm_localytics_push_enabled);

    // Register the push lifecycle callbacks, except on Amazon devices.
    if (pushEnabled && !isAmazonDevice()) {
      getApplication().registerActivityLifecycleCallbacks(GcmRegistrar.getInstance());
    }
    if (firebasePushEnabled && !isAmazonDevice()) {
      getApplication().registerActivityLifecycleCallbacks(FirebaseRegistrar.getInstance());
    }
  }

  /**
   * The toggle's indicator is synced once the drawer has restored its state.
   */
  @Override protected void onPostCreate(Bundle savedInstanceState) {
    super.onPostCreate(savedInstanceState);
    drawerToggle.syncState();
  }

  /**
   * Lets the toggle adjust its indicator after a rotation.
   */
  @Override public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    //noinspection deprecation
    drawerToggle.onConfigurationChanged(newConfig);
  }

  /**
   * Leaving the screen dismisses the consent prompt; on API 17 and later the dismiss listener then
   * completes the consent subject without a value.
   */
  @Override protected void onPause() {
    super.onPause();
    if (consentDialog != null && consentDialog.isShowing()) {
      consentDialog.dismiss();
    }
  }

  /**
   * Rebuilds the menu on return so item visibility reflects changes made while paused.
   */
  @Override protected void onResume() {
    super.onResume();
    invalidateOptionsMenu();
  }

  /**
   * Ends the favorites binding made in onStart.
   */
  @Override protected void onStop() {
    super.onStop();
    unbindService(favoritesConnection);
  }

  /**
   * Called with a drawer item's title and third Triple value, and with the now-reading title and 0
   * on each back key up.
   */
  protected abstract void openVertical(String article, int pageNumber);

  /**
   * Work that must outlive a rotation is cancelled only when the activity is finishing, which
   * isChangingConfigurations tells apart.
   */
  @Override protected void onDestroy() {
    super.onDestroy();
    if (fulfillmentBound) {
      unbindService(fulfillmentConnection);
    }
    EventBus.getDefault().unregister(this);

    // The flag prevents unregistering a receiver that already removed itself.
    if (receiverRegistered) {
      unregisterReceiver(connectivityReceiver);
      receiverRegistered = false;
    }

    // Cancel all decompression and compression tasks if the activity is finishing (vs a config
    // change).
    if (!isChangingConfigurations()) {
      if (decompressor != null) {
        decompressor.cancelAll();
        decompressor = null;
      }
      if (compressor != null) {
        compressor.cancel();
        compressor = null;
      }
    }

    if (!isChangingConfigurations()) {
      // Clickable-area trigger values are cleared when the activity finishes, so the next session
      // starts with none.
      ClickableAreaPrefs.init(getApplicationContext());
      ClickableAreaPrefs.clearTriggerActionName();
      ClickableAreaPrefs.clearTriggerActionValue();
      ClickableAreaPrefs.clearTriggerActionRead();
      ClickableAreaPrefs.clearAll();
    }

    // Dismissing here as well covers destruction without a prior onPause dismissal.
    if (consentDialog != null && consentDialog.isShowing()) {
      consentDialog.dismiss();
    }

  }

  /**
   * Stores the two values onCreate reads back to restore the bars.
   */
  @Override protected void onSaveInstanceState(Bundle outState) {
    outState.putBoolean("actionBarVisible", getActionBar().isShowing());
    outState.putInt("actionBarBackgroundColor", actionBarColor.getColor());
    super.onSaveInstanceState(outState);
  }

  /**
   * Inflates the menu and connects the share provider to the shared intent and to this activity as
   * its start listener.
   */
  @Override public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.main_menu, menu);
    shareMenuItem = menu.findItem(R.id.shareActionItem);
    // Link share action provider.
    shareActionProvider = (AlvaVexShareActionProvider) shareMenuItem.getActionProvider();
    // The intent is created once and kept across menu rebuilds, so extras set by
    // prepareShareIntent survive them.
    if (shareIntent == null) {
      shareIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
      shareIntent.setType("*/*");
    }
    shareActionProvider.setShareIntent(shareIntent);
    shareActionProvider.setOnShareStartedListener(this);
    return true;
  }

  /**
   * Item visibility comes from three inputs: whether the drawer is open, the menuItemVisibility
   * set by ToggleMenuItemVisibilityEvent, and the loaded issue's features.
   */
  @Override public boolean onPrepareOptionsMenu(Menu menu) {


    Logger.log(logTag, "onPrepareOptionsMenu mMenuItemVisibility:" + menuItemVisibility);
    // If the nav drawer is open, hide action items related to the content view
    boolean drawerOpen = drawerLayout.isDrawerOpen(drawerList);
    if (drawerOpen) {
      menu.setGroupVisible(R.id.menuItemGroup, false);
      return super.onPrepareOptionsMenu(menu);
    }

    // One value decides the whole content group; only 0 (View.VISIBLE) shows it.
    menu.setGroupVisible(R.id.menuItemGroup, menuItemVisibility == 0);

    if (menuItemVisibility == 0) {  //which means View.VISIBLE
      MIBIssue current = null;
      boolean hasToc = false;
      boolean hasPlaylist = false;
      boolean hasFavorites = false;


      // Without a now-reading fragment or issue, the contents, playlist and bookmark items are
      // hidden.
      IssueFragment contentFragment =
          (IssueFragment) getSupportFragmentManager().findFragmentByTag(getResources().getString(R.string.nowreading_title));
      if (contentFragment != null) {
        current = contentFragment.getIssue();
      }

      if (current != null) {
        hasToc = current.hasCoverElement();
        hasPlaylist = current.hasPlaylistItems();
        // The bookmarks item follows the issue's isVisible flag.
        hasFavorites = current.isVisible();
      }

      MenuItem tocItem = menu.findItem(R.id.tocActionItem);
      if (tocItem != null) {
        tocItem.setVisible(hasToc);
      }
      MenuItem playlistItem = menu.findItem(R.id.playlistActionItem);
      if (playlistItem != null) {
        playlistItem.setVisible(hasPlaylist);
      }

      MenuItem bookmarkItem = menu.findItem(R.id.bookmarksActionItem);
      if (bookmarkItem != null) {
        bookmarkItem.setVisible(hasFavorites);
      }

      // Sharing follows the app config's flag; without a bound service or loaded config, the share
      // item keeps its current visibility.
      if (fulfillmentBound && fulfillmentService.getService().isConfigLoaded()) {
        AppConfig appConfig = fulfillmentService.getService().getAppConfig();
        if (appConfig != null) {
          shareMenuItem.setVisible(appConfig.isSharingEnabled());
        }
      }
    }
    return super.onPrepareOptionsMenu(menu);
  }

  /**
   * The drawer toggle is checked first so a home-button press is consumed before the item ids are
   * compared.
   */
  @Override public boolean onOptionsItemSelected(MenuItem item) {
    // Pass the event to ActionBarDrawerToggle, if it returns true, the click was consumed.
    if (drawerToggle.onOptionsItemSelected(item)) {
      return true;
    }

    // Handle other actions.
    int id = item.getItemId();
    if (id == R.id.bookmarksActionItem) {
      FavoritesDialogFragment favoritesFragment = FavoritesDialogFragment.newInstance();

      // Full-screen bookmarks go on the back stack, so back removes them; otherwise they show as a
      // dialog.
      if (bookmarksFullscreen) {
        getSupportFragmentManager().beginTransaction().add(favoritesFragment, "bookmarks").addToBackStack(null).commit();
      } else {
        favoritesFragment.show(getSupportFragmentManager(), "bookmarks");
      }
      return true;
    } else if (id == R.id.tocActionItem) {
      // The contents item is shown only when the issue has a cover element, so a now-reading
      // fragment with an issue is present here.
      IssueFragment fragment =
          (IssueFragment) getSupportFragmentManager().findFragmentByTag(getResources().getString(R.string.nowreading_title));
      MIBIssue issue = fragment.getIssue();
      if (issue.getCoverElement() != null) {
        TocDialogFragment tocFragment = TocDialogFragment.newInstance(issue);
        tocFragment.show(getSupportFragmentManager(), "toc");
      }
      return true;
    } else if (id == R.id.playlistActionItem) {
      // The player is passed in explicitly because both views drive the retained player rather
      // than their own.
      if (playlistFullscreen) {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        PlaylistFragment f = PlaylistFragment.newInstance();
        f.setPlayer(audioPlaylistPlayer);
        ft.add(R.id.content_frame, f, "playlist").addToBackStack("playlist").commit();
      } else {
        PlaylistDialog mPlaylistDialog = PlaylistDialog.newInstance();
        mPlaylistDialog.setPlayer(audioPlaylistPlayer);
        mPlaylistDialog.show(getSupportFragmentManager(), "playlist");
      }
      return true;
    } else {
      return super.onOptionsItemSelected(item);
    }
  }

  /**
   * Back presses come in layers: open chrome is closed first, then a deeper back stack is left
   * unconsumed, and only at the bottom is audio released, an exit analytics event posted and the
   * activity finished.
   */
  @Override public boolean onKeyUp(int keyCode, KeyEvent event) {
    // The back key first closes the scrubber or the action bar; on the last back stack entry
    // it closes the app.
    if (keyCode == KeyEvent.KEYCODE_BACK) {
      FragmentManager fm = getSupportFragmentManager();
      String nowReading = getResources().getString(R.string.nowreading_title);
      // Runs on each back key up, before any of the checks below.
      openVertical(nowReading, 0);
      // Check for the scrubber state
      ScrubberDrawer bottombar = (ScrubberDrawer) findViewById(R.id.scrubber_drawer);
      if (bottombar != null && bottombar.isOpened()) {
        // Scrubber is open, so close it and hide the action bar
        bottombar.close();
        getActionBar().hide();
        // Resets the bar colour along with hiding it, undoing any colour the content set.
        actionBarColor
            .setColor(getResources().getColor(R.color.custom_actionbar_background_color));
        return true;
      } else if (getActionBar().isShowing()) {
        getActionBar().hide();
        actionBarColor
            .setColor(getResources().getColor(R.color.custom_actionbar_background_color));
        return true;
      }

      // With more than one back stack entry the key is reported as not handled and the activity
      // stays open.
      if (fm.getBackStackEntryCount() > 1) {
        return false;
      }
      // If we got here, then the back key will close the app.

      // Release audio in case the audio is still playing from the playlist.
      if (audioPlaylistPlayer != null) {
        audioPlaylistPlayer.release();
        audioPlaylistPlayer = null;
      }

      // Send an Analytics notification that the app has been closed.
      AnalyticsEvent analytics = new AnalyticsEvent();
      IssueFragment fragment = (IssueFragment) fm.findFragmentByTag(nowReading);
      if (fragment != null && fragment.getIssue() != null
          && fragment.getIssue().getIssueGUID() != null) {
        analytics.mParameters.put("issue", fragment.getIssue().getIssueGUID());
        List<VerticalListElement> elements = fragment.getIssue().getVerticals();
        VerticalListElement selectedElement = null;
        // Guards the index; selectedVertical is -1 until a VerticalSelectedEvent arrives.
        if (selectedVertical >= 0 && selectedVertical < elements.size()) {
          selectedElement = elements.get(selectedVertical);
        }
        if (selectedElement != null) {
          String article = selectedElement.getTitle();
          analytics.mParameters.put("article", article);
        }
        analytics.mEventDescription = "App Exit";
        EventBus.getDefault().post(analytics);
      }
      // Finish the activity
      finish();
      return true;
    }
    return super.onKeyUp(keyCode, event);
  }

  /**
   * Each Triple holds an icon resource, a title and an int that the click listener passes to
   * openVertical.
   */
  public class NavigationAdapter extends ArrayAdapter<Triple<Integer, String, Integer>> {
    public NavigationAdapter(Context context, int resources,
        List<Triple<Integer, String, Integer>> items) {
      super(context, resources, items);
    }

    @Override public View getView(int position, View convertView, ViewGroup parent) {
      View v = convertView;

      // A recycled row is reused; otherwise a new row is inflated without a parent.
      if (v == null) {
        LayoutInflater vi;
        vi = IssueActivity.this.getLayoutInflater();
        v = vi.inflate(R.layout.nav_drawer_item, null);
      }

      Triple<Integer, String, Integer> item = getItem(position);

      TextView title = (TextView) v.findViewById(R.id.navigation_drawer_item_title);
      ImageView icon = (ImageView) v.findViewById(R.id.navigation_drawer_item_icon);

      icon.setImageResource(item.getFirst());
      title.setText(item.getSecond());
      // The title is also the row's tag.
      v.setTag(item.getSecond());

      return v;
    }
  }

  /**
   * Counts the read for ads, maps the clicked list position to its Triple, and opens the vertical.
   * The now-reading entry opens only when a real issue folder with issue.xml exists; other entries
   * open directly, each also recording trigger values in ClickableAreaPrefs.
   */
  protected final AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
    @Override public void onItemClick(AdapterView <?> parent, View view, int position, long id) {
      if (adColonyEnabled || adMarvelEnabled) {
        recordArticleRead();
      }
      // The list's adapter must be a HeaderViewListAdapter, meaning the list has a header or
      // footer view.
      @SuppressWarnings("unchecked") ArrayAdapter <Triple <Integer, String, Integer>> adapter =
          (ArrayAdapter <Triple <Integer, String, Integer>>) ((HeaderViewListAdapter) parent
              .getAdapter()).getWrappedAdapter();

      // Decrement the position in order to access the Triple data. Ignore header items.
      if (position > 0 && position <= adapter.getCount()) {
        // Example: with one header row at position 0, clicking position 1 reads Triple index 0.
        Triple <Integer, String, Integer> item = adapter.getItem(position - 1);

        if (item.getSecond().equals(getResources().getString(R.string.nowreading_title))) {
          // Ignore a stored demo path so that the "no issue" message is shown
          SharedPreferences prefs =
              getBaseContext().getSharedPreferences("com.alvavex.svenbenny.mibkit.ContentFragment",
                  Context.MODE_PRIVATE);
          String issue = prefs.getString("issue", null);
          if (issue != null && issue.contains("/files/demo/demo")) {
            issue = null;
          }
          File issueDir = new File(issue + File.separator + "issue.xml");
          // Both a missing and a demo-only issue land here, closing the drawer and showing the
          // no-issue message.
          if (issue == null) {
            drawerLayout.closeDrawer(Gravity.LEFT);
            Toast.makeText(IssueActivity.this,
                getResources().getString(R.string.no_issue_downloaded), Toast.LENGTH_LONG).show();
          } else if (issueDir.exists()) {
            // The checked row is set only when a vertical is actually opened.
            openVertical(item.getSecond(), item.getThird());
            drawerList.setItemChecked(position, true);
            ClickableAreaPrefs.init(getApplicationContext());
            ClickableAreaPrefs.setTriggerActionName(getResources().getString(R.string.nowreading_title).trim());
            ClickableAreaPrefs.setTriggerActionValue(item.getSecond().trim());
            ClickableAreaPrefs.setTriggerActionRead(0);
            IntValueStore.getInstance().setValue(0);
          } else {
            drawerLayout.closeDrawer(Gravity.LEFT);
            Toast.makeText(IssueActivity.this,
                getResources().getString(R.string.no_issue_downloaded), Toast.LENGTH_LONG).show();
          }
        } else if (item.getSecond().equals(getResources().getString(R.string.help_title))) {
          openVertical(item.getSecond(), item.getThird());
          drawerList.setItemChecked(position, true);
          ClickableAreaPrefs.init(getApplicationContext());
          ClickableAreaPrefs.setTriggerActionName(getResources().getString(R.string.nowreading_title).trim());
          ClickableAreaPrefs.setTriggerActionValue(item.getSecond().trim());
          ClickableAreaPrefs.setTriggerActionRead(0);
          // The help entry stores 1 in IntValueStore; the other entries store 0.
          IntValueStore.getInstance().setValue(1);
        } else {
          openVertical(item.getSecond(), item.getThird());
          drawerList.setItemChecked(position, true);
          ClickableAreaPrefs.init(getApplicationContext());
          ClickableAreaPrefs.setTriggerActionName(getResources().getString(R.string.nowreading_title).trim());
          ClickableAreaPrefs.setTriggerActionValue(item.getSecond().trim());
          ClickableAreaPrefs.setTriggerActionRead(0);
          IntValueStore.getInstance().setValue(0);
        }
      }
    }
  };

  // --------------------------------------------------------------------------------------------
  // EventBus Listeners
  // --------------------------------------------------------------------------------------------

  public abstract void onEventMainThread(SwitchFragmentEvent event);

  /**
   * Shows the progress dialog when compression starts, updates its progress while running, and on
   * completion closes it and reports success or failure; a failed or unnamed output file is
   * deleted.
   */
  public void onEventMainThread(CompressEvent event) {
    // The exact class match excludes subclasses of CompressEvent.
    if (event != null && event.getClass().equals(CompressEvent.class)) {
      if (event.isStarted) {
        // Display the Compress progress dialog
        Bundle args = new Bundle();
        // The entry count becomes the dialog's maximum, the scale for later setProgress values.
        args.putInt("max", event.mNumOfEntries);
        compressProgressDialog.setArguments(args);
        compressProgressDialog.show(getSupportFragmentManager(), "compress_progress");
      }

      // Because a done event skips setProgress, a final progress value sent with it is not shown.
      if (event.isDone) {
        if (compressProgressDialog != null) {
          if (compressProgressDialog.isAdded()) {
            compressProgressDialog.dismiss();

          } else {
            // When the fragment is not added, dismissal is still attempted, and a
            // NullPointerException from it is ignored.
            try {
              compressProgressDialog.dismissAllowingStateLoss();
            } catch (NullPointerException e) { }
          }
        }
        // Success needs both the result flag and a path; otherwise partial output is removed.
        if (event.result && event.mMIBPath != null) {
          Toast.makeText(getApplicationContext(), R.string.compress_notification_message,
              Toast.LENGTH_SHORT).show();
        } else {
          // Delete what was written of the .mib
          if (event.mMIBPath != null) {
            File mibPath = new File(event.mMIBPath);
            if (mibPath.exists()) {
              MibUtils.deleteRecursively(mibPath);
            }
          }
          Toast.makeText(getApplicationContext(), R.string.compress_error_notification_message,
              Toast.LENGTH_SHORT).show();
        }
      } else {
        compressProgressDialog.setProgress(event.mProgress);
      }
    }
  }

  /**
   * A non-zero start vertical goes through openIssueAt, which stores it as the starting position.
   * A zero goes through loadIssue with -1, so nothing is stored, and the vertical and block ids
   * schedule a jump.
   */
  public void onEventMainThread(LoadNewMIBEvent event) {
    if (event.mMIBPath != null) {
      if (event.mStartVertical != 0) {
        openIssueAt(event.mMIBPath, event.mStartVertical, event.mUrl);
      } else {
        loadIssue(event.mMIBPath, -1, event.mStartVerticalId, event.mStartBlockId, event.mUrl);
      }
    }
  }

  public void onEventMainThread(LoadDemoMIBEvent event) {
    // isDestroyed exists only from API 17, so older devices check isFinishing alone.
    if (!isFinishing() && (Build.VERSION.SDK_INT < 17 || !isDestroyed())) {
      openDemoIssue();
    }
  }

  /**
   * Ignored once the player was released on app exit.
   */
  public void onEventMainThread(AudioPlaylistEvent event) {
    // Audio Playlist controls
    if (audioPlaylistPlayer != null) {
      audioPlaylistPlayer.onPlaylistEvent(event);
    }
  }

  /**
   * The selection is recorded, and the share intent is rebuilt only when the event comes from the
   * issue that is currently open.
   */
  public void onEvent(VerticalSelectedEvent event) {
    selectedVertical = event.mPosition;
    IssueFragment reading = (IssueFragment) getSupportFragmentManager().findFragmentByTag(getResources().getString(R.string.nowreading_title));
    if (reading != null && reading.getIssue() != null && reading.getIssue().getIssueGUID().equals(event.mIssueGUID)) {
      EventBus.getDefault().post(new UpdateShareEvent()); // the share intent follows the vertical read
    }
  }

  /**
   * The stored value is applied to the menu group in onPrepareOptionsMenu.
   */
  public void onEventMainThread(ToggleMenuItemVisibilityEvent event) {
    menuItemVisibility = event.visibility;
    invalidateOptionsMenu();
  }

  /**
   * Only the "on" action has an effect: it opens the scrubber and shows the action bar and system
   * UI. Other actions, such as "off", change nothing.
   */
  public void onEvent(ScrubberEvent event) {
    ActionBar actionBar = getActionBar();
    ScrubberDrawer bottombar = (ScrubberDrawer) findViewById(R.id.scrubber_drawer);

    if (event.mAction.equalsIgnoreCase("on")) {
      if (bottombar != null) {
        if (!bottombar.isOpened()) {
          bottombar.open();
        }
      }
      if (actionBar != null && !actionBar.isShowing()) {
        actionBar.show();
      }
      if (!fullscreenHelper.isVisible()) {
        fullscreenHelper.show();
      }
    }
  }

  /**
   * Acts only when the top back stack entry is the now-reading issue, so taps on other fragments
   * are ignored. At least one back stack entry must exist.
   */
  public void onEvent(SingleTapEvent event) {
    // Ignore single taps in LinksNoChrome issues
    if (isLinksNoChromeIssue()) {
      return;
    }
    FragmentManager fm = getSupportFragmentManager();
    int stackCount = fm.getBackStackEntryCount();
    String tag = fm.getBackStackEntryAt(stackCount - 1).getName();
    String nowReading = getResources().getString(R.string.nowreading_title);
    if (tag.equals(nowReading)) {
      IssueFragment fragment = (IssueFragment) fm.findFragmentByTag(nowReading);
      ActionBar actionBar = getActionBar();
      ScrubberDrawer bottomBar = (ScrubberDrawer) findViewById(R.id.scrubber_drawer);
      //Check if the scrubber is shown (open vs closed, not on-screen vs off-screen).
      boolean scrubberShown = (bottomBar != null &&
          (actionBar.isShowing() || bottomBar.isOpened()));

      // When the issue disables the tap toggle, a tap may only hide chrome that is shown.
      if (!fragment.getIssue().isLongPressOnly() || scrubberShown) {
        toggleActionBar();
      }
    }
  }

  /**
   * A long press toggles the chrome whatever the issue's long-press-only setting.
   */
  public void onEvent(LongPressEvent event) {
    // Ignore long presses in LinksNoChrome issues
    if (!isLinksNoChromeIssue()) {
      toggleActionBar();
    }
  }

  // If both the scrubber and the ActionBar are shown, hide them. Otherwise show both and
  // select the current vertical on the scrubber. Without a scrubber, toggle the ActionBar's
  // show and hide.
  private void toggleActionBar() {
    // Both bars are hidden only when both are showing, so a half-shown state is completed instead.
    ActionBar actionBar = getActionBar();
    ScrubberDrawer bottombar = (ScrubberDrawer) findViewById(R.id.scrubber_drawer);
    if (bottombar != null) {
      if (actionBar.isShowing() && bottombar.isOpened()) {
        actionBar.hide();
        bottombar.close();
        fullscreenHelper.hide();
      } else {
        actionBar.show();
        bottombar.open();
        fullscreenHelper.show();
        //Select the current vertical in case the user moved in the Scrubber
        ViewPager mPager = (ViewPager) findViewById(R.id.pager);
        // Resyncs the scrubber with the page in view, since the user may have scrolled the
        // scrubber without changing pages.
        if (mPager != null) {
          ((ScrubberView) findViewById(
              R.id.scrubber)).setSelection(mPager.getCurrentItem());
        }
      }
    } else {
      if (actionBar.isShowing()) {
        actionBar.hide();
        fullscreenHelper.hide();
      } else {
        actionBar.show();
        fullscreenHelper.show();
      }
    }
  }

  /**
   * The provider keeps the same intent object; prepareShareIntent replaces its extras before it is
   * set again.
   */
  public void onEvent(UpdateShareEvent event) {
    if (shareActionProvider != null) {
      prepareShareIntent();
      shareActionProvider.setShareIntent(shareIntent);
    }
  }

  /**
   * Reports the issue, the selected article title (empty when none) and the chosen target
   * component as analytics. A now-reading fragment with an issue must exist, and the intent must
   * name a component.
   */
  @Override public boolean onShareStarted(AlvaVexShareActionProvider source, Intent shareIntent) {
    IssueFragment fragment = (IssueFragment) getSupportFragmentManager().findFragmentByTag(getResources().getString(R.string.nowreading_title));
    String article = "";
    // Report that the vertical has been shared through Analytics.
    AnalyticsEvent analytics = new AnalyticsEvent();
    analytics.mEventDescription = "Article Shared";
    analytics.mParameters.put("issue", fragment.getIssue().getIssueGUID());
    List<VerticalListElement> elements = fragment.getIssue().getVerticals();
    VerticalListElement selectedElement = null;
    if (selectedVertical >= 0 && selectedVertical < elements.size()) {
      selectedElement = elements.get(selectedVertical);
    }
    if (selectedElement != null) {
      article = selectedElement.getTitle();
    }
    analytics.mParameters.put("article", article);
    analytics.mParameters.put("method", shareIntent.getComponent().flattenToShortString());
    EventBus.getDefault().post(analytics);
    //Return false so that we get a chance to open the chooser dialog.
    return false;
  }

  /**
   * Fills the shared intent's extras for the selected vertical: a JPEG snapshot of the issue view,
   * the summary file if the vertical has one, a subject line and a link. It returns early without
   * changes when no vertical is selected or the snapshot cannot be made.
   */
  protected void prepareShareIntent() {
    MIBIssue issue = ((IssueFragment) getSupportFragmentManager()
        .findFragmentByTag(getResources().getString(R.string.nowreading_title))).getIssue();
    // Accepts 0 through size-1; with three verticals, 3 or -1 returns at once.
    if (selectedVertical < 0 || selectedVertical > issue.getVerticals().size() - 1) {
      // Do nothing.
      return;
    }
    // Snapshots are cached per vertical index, for example vertical_2.jpg, and reused until
    // clearCacheFiles empties the cache.
    File sharedBitmap = new File(
        getExternalCacheDir() + File.separator + "vertical_" + selectedVertical
            + ".jpg");
    Bundle data = new Bundle();
    if (!sharedBitmap.exists()) {
      FileOutputStream imageStream = null;
      try {
        View v1 = findViewById(R.id.issueViewFrame);
        if (v1 == null) {
          return;
        }
        // The view is drawn at its current size into an ARGB_8888 bitmap and compressed at JPEG
        // quality 70; a zero width or height throws IllegalArgumentException, caught below.
        Bitmap b = Bitmap.createBitmap(v1.getWidth(), v1.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        // Lays the view out at its own bounds before drawing, then requests a new layout and
        // redraw afterwards.
        v1.layout(0, 0, v1.getWidth(), v1.getHeight());
        v1.draw(c);
        imageStream = new FileOutputStream(sharedBitmap);
        b.compress(Bitmap.CompressFormat.JPEG, 70, imageStream);
        v1.requestLayout();
        v1.invalidate();
      } catch (IllegalArgumentException e) {
        // The bitmap could not be created for the view size; leave the intent unchanged.
        return;
      } catch (FileNotFoundException e) {
        // A file that cannot be opened switches the type to plain text and goes on without the
        // image.
        shareIntent.setType("plain/text");
      } catch (OutOfMemoryError err) {
        // Leave the intent unchanged.
        return;
      } finally {
        try {
          if (imageStream != null) {
            imageStream.flush();
            imageStream.close();
          }
        } catch (IOException e) {
          shareIntent.setType("plain/text");
        }
      }
    }
    // The scale factor from the screen metrics and issue size is needed to parse the vertical the
    // same way it is displayed.
    IssueSize issueSize = new IssueSize(issue.getIssueHeight(), issue.getIssueWidth());
    DisplayMetrics metrics = getResources().getDisplayMetrics();
    float scaleFactor = RenderUtils.getScaleFactor(metrics, issueSize);
    Vertical verticalData = null;
    String issuePath = issue.getSourceUrl();
    VerticalListElement verticalListElement = (VerticalListElement) issue.getVerticals().get(selectedVertical);
    // Example: source URL "/data/x/issue" and id "v3" give
    // "/data/x/issue/verticals/v3/vertical.xml".
    String verticalPath = issuePath + "/verticals/" + verticalListElement.getId();
    String verticalFilePath = verticalPath + "/vertical.xml";
    // On a parse failure the message is logged and verticalData stays null, which selects the
    // image-only or no-stream branches below.
    try {
      verticalData =
          VerticalParser.parseVertical(verticalFilePath,
              getResources().getConfiguration().orientation, true, scaleFactor,
              issuePath, issue.getIssueGUID());
    } catch (SAXException e) {
      Logger.log(logTag, e.getMessage());
    }
    // The summary is treated as a file path; that file is sent along with the snapshot when the
    // snapshot exists.
    if (verticalData != null && verticalData.getSummary() != null && !TextUtils.isEmpty(verticalData.getSummary())
        && verticalData.getSummary().length() > 0) {
      File wordTxtFile = new File(verticalData.getSummary());
      shareFiles = new ArrayList <>();
      shareFiles.add(wordTxtFile);
      if (sharedBitmap.exists()) {
        shareFiles.add(sharedBitmap);
      }
      shareUris = new ArrayList <>();
      for (File wordFile : shareFiles) {
        android.net.Uri uri;
        // From Android N, file URIs cannot be passed to other apps, so FileProvider content URIs
        // with authority packageName + ".provider" are used.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
          uri = FileProvider.getUriForFile(this, getPackageName() + ".provider", wordFile);
        } else {
          uri = android.net.Uri.fromFile(wordFile);
        }
        shareUris.add(uri);
      }
      data.putParcelableArrayList(Intent.EXTRA_STREAM, shareUris);
    } else if (sharedBitmap.exists()) {
      shareUris = new ArrayList <>();
      android.net.Uri uri;
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
        uri = FileProvider.getUriForFile(this, getPackageName() + ".provider", sharedBitmap);
      } else {
        uri = android.net.Uri.fromFile(sharedBitmap);
      }
      shareUris.add(uri);
      data.putParcelableArrayList(Intent.EXTRA_STREAM, shareUris);
    }
    String title = ((VerticalListElement) issue.getVerticals().get(selectedVertical)).getTitle();
    String brand = issue.getBrand();
    String released = issue.getReleasedAt();
    // Example: title "Cover Story", brand "Mag" and release "Spring" give "Cover Story from Mag,
    // Spring"; without a release the part after the brand is left off.
    String shareSubject = title + " from " + brand + (released != null ? ", " + released : "");
    data.putString(Intent.EXTRA_SUBJECT, shareSubject);

    AppConfig appConfig = fulfillmentService != null ? fulfillmentService.getService().getAppConfig() : null;
    // The link text falls back in order: the vertical's cover URL, the app config's sharing URL,
    // then a store listing built from the package name.
    if (verticalData != null && verticalData.getCoverUrl() != null && verticalData.getCoverUrl().toString().length() > 0) {
      data.putString(Intent.EXTRA_TEXT, verticalData.getCoverUrl().toString());
    } else if (appConfig != null && !TextUtils.isEmpty(appConfig.getSharingUrl())
        && appConfig.getSharingUrl().length() > 0) {
      data.putString(Intent.EXTRA_TEXT, appConfig.getSharingUrl());
    } else {
      if (MibUtils.isKindleFire()) {
        data.putString(Intent.EXTRA_TEXT,
            "http://www.amazon.com/gp/mas/dl/android?p=" + getPackageName());
      } else {
        data.putString(Intent.EXTRA_TEXT,
            "http://play.google.com/store/apps/details?id=" + getPackageName());
      }
    }
    // Replaces every extra on the intent, so nothing from an earlier vertical is left behind.
    shareIntent.replaceExtras(data);
  }

  /**
   * Deletes the direct children of the external cache directory; File.delete cannot remove a
   * non-empty subdirectory. Nothing happens when external storage has no cache directory.
   */
  private void clearCacheFiles() {
    File fromPath = getExternalCacheDir();
    if (fromPath != null) {
      if (fromPath.exists()) {
        if (fromPath.listFiles().length > 0) {
          File[] extract = fromPath.listFiles();
          for (File element : extract) {
            element.delete();
          }
        }
      }
    }
  }

  /**
   * Registers the connectivity receiver at most once until it unregisters itself; a false flag
   * does nothing.
   */
  public void onEvent(NetworkConnectivityEvent event) {
    if (event.startBroadcastReceiver) {
      if (!receiverRegistered) {
        IntentFilter intentFilter = new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE");
        registerReceiver(connectivityReceiver, intentFilter);
        receiverRegistered = true;
      }
    }
  }

  /**
   * Refreshes menu items that depend on the issue's features once it is available.
   */
  public void onEventMainThread(MIBIssueAvailableEvent event) {
    invalidateOptionsMenu();
  }

  /**
   * On a successful decompress, the new issue is either offered through a read-now dialog or
   * opened at once. On failure, partial output is deleted and an error toast shown.
   */
  public void onEventMainThread(DecompressEvent event) {
    if (event != null && event.getClass().equals(DecompressEvent.class)) {
      if (event.isDone) {
        if (event.result && event.mDecompressPath != null) {
          // Only a resource flag decides whether the user is asked before reading.
          boolean notifyDecompressEnd = getResources().getBoolean(R.bool.notify_decompress_complete);
          // Demo decompresses are never notified.
          if (notifyDecompressEnd && !event.mDecompressPath.equals(getDemoIssuePath())) {
            ReadNowDialogFragment dialog =
                ReadNowDialogFragment.newInstance(R.string.read_now_title,
                    R.string.read_now_message, event.mDecompressPath);
            dialog.show(getSupportFragmentManager(), null);
          } else {
            // Opening here replaces whatever issue is shown without asking.
            this.openIssue(event.mDecompressPath);
          }
        } else {
          // Failed output is removed so a half-extracted folder is not later mistaken for an
          // issue.
          if (event.mDecompressPath != null) {
            File mibPath = new File(event.mDecompressPath);
            if (mibPath.exists()) {
              MibUtils.deleteRecursively(mibPath);
            }
          }
          Toast.makeText(getApplicationContext(), R.string.decompress_error_notification_message,
              Toast.LENGTH_SHORT).show();
        }
      }
    }
  }

  /**
   * @return "demo/" plus the first asset of the demo folder, or null if it holds no demo
   */
  public String getDemoFolderName() {
    String[] demoFiles;
    try {
      demoFiles = getAssets().list("demo");
    } catch (IOException e) {
      Logger.log(logTag, e.getMessage());
      demoFiles = null;
    }
    List<String> demoList = Arrays.asList(demoFiles);
    Collections.sort(demoList, new ResourceNameComparator(getResources()));
    boolean hasDemo = false;
    for (int i = 0; i < demoList.size(); i++) {
      if (demoList.get(i).contains("demo")) {
        hasDemo = true;
      }
    }
    return hasDemo ? "demo/" + demoList.get(0) : null;
  }

  /**
   * Compares the manufacturer string without regard to case; used to skip the push lifecycle
   * callbacks.
   */
  public static boolean isAmazonDevice() {
    return android.os.Build.MANUFACTURER.equalsIgnoreCase("amazon");
  }

  /**
   * Opens at no stored starting vertical, with no jump and no URL.
   */
  protected void openIssue(String mibPath) {
    openIssueAtVertical(mibPath, -1, null, null);
  }

  /**
   * Passes the URL stored with the issue, as used by restoreIssue.
   */
  protected void openIssueWithMib(String mibPath, String url) {
    loadIssue(mibPath, -1, null, null, url);
  }

  /**
   * Stores startVertical as the starting position unless it is -1.
   */
  protected void openIssueAt(String mibPath, int startVertical, String url) {
    loadIssue(mibPath, startVertical, null, null, url);
  }

  /**
   * Routes to loadIssue without a URL; the vertical and block ids, when given, cause a sticky
   * jump.
   */
  protected void openIssueAtVertical(String mibPath, int startVertical, String startVerticalId,
      String startBlockId) {
    loadIssue(mibPath, startVertical, startVerticalId, startBlockId, null);
  }

  // Set the data for the IssueFragment so that it opens to the correct vertical.
  protected void loadIssue(String mibPath, int startVertical, String startVerticalId,
      String startBlockId, String url) {
    FragmentManager fm = getSupportFragmentManager();
    FragmentTransaction ft = fm.beginTransaction();
    IssueFragment fragment =
        (IssueFragment) fm.findFragmentByTag(getResources().getString(R.string.nowreading_title));
    if (fragment != null) {
      ft.remove(fragment);
      // Remove the tracked vertical fragments as well.
      for (WeakReference<Fragment> fr : fragmentReferences) {
        Fragment frag = fr.get();
        if (frag != null) {
          ft.remove(frag);
        }
      }
      fragmentReferences.clear();

      // Clear the Universal Image Loader before adding the new fragment.
      ImageLoader.getInstance().clearMemoryCache();
      ft.commit();
    }

    // Delete the cached share files after removing the fragments.
    clearCacheFiles();

    // Flag 1 is POP_BACK_STACK_INCLUSIVE, which pops the named entry and everything above it; the
    // pop runs asynchronously, like the commits.
    fm.popBackStack(getResources().getString(R.string.nowreading_title), 1);
    ft = fm.beginTransaction();
    // Store the starting vertical.
    if (startVertical != -1) {
      SharedPreferences prefs = getSharedPreferences("StartingPosition", MODE_PRIVATE);
      prefs.edit().putInt(mibPath, startVertical).apply();
    }
    IssueFragment oldFragment = IssueFragment.newInstance(mibPath, url);
    // Every other method finds the open issue through this tag.
    ft.add(R.id.content_frame, oldFragment, getResources().getString(R.string.nowreading_title));
    ft.addToBackStack(getResources().getString(R.string.nowreading_title));
    ft.commit();
    // Restores the default bar colour; the "off" scrubber event that follows has no effect in the
    // ScrubberEvent handler.
    actionBarColor.setColor(getResources().getColor(R.color.custom_actionbar_background_color));
    ScrubberEvent action = new ScrubberEvent();
    action.mAction = "off";
    onEvent(action);

    // If a vertical id has been set, then jump to that vertical once the issue has been
    // loaded.
    if (startVerticalId != null) {
      // Example: vertical "v3" and block "b7" give the path "/v3/b7"; without a block it is "/v3".
      JumpEvent event = new JumpEvent();
      event.mPath = "/" + startVerticalId;
      if (startBlockId != null) {
        event.mPath += "/" + startBlockId;
      }
      // Sticky so the new issue fragment still receives the jump if it registers after this post.
      EventBus.getDefault().postSticky(event);
    }
  }

  /**
   * When a now-reading fragment exists, its issue must already be set.
   */
  protected boolean isLinksNoChromeIssue() {
    IssueFragment nowReadingFragment =
        (IssueFragment) getSupportFragmentManager().findFragmentByTag(getResources().getString(R.string.nowreading_title));
    return nowReadingFragment != null
        && nowReadingFragment.getIssue().getNavigationType() == MIBIssue.NavigationType.LinksNoChrome;
  }

  /**
   * Back presses that onKeyUp does not consume end here and finish the activity.
   */
  @Override public void onBackPressed() {
    finish();
  }

  /**
   * The list is created lazily here, before any fragment that loadIssue might need to remove can
   * be attached.
   */
  @Override public void onAttachFragment(Fragment f) {
    super.onAttachFragment(f);
    if (fragmentReferences == null) {
      fragmentReferences = new ArrayList <>();
    }
    // Only VerticalFragment instances are tracked, as those are what loadIssue removes with the
    // issue.
    if (VerticalFragment.class.isInstance(f)) {
      fragmentReferences.add(new WeakReference <>(f));
    }
  }

  /**
   * A DialogFragment displaying a Read Now dialog.
   */
  public static class ReadNowDialogFragment extends DialogFragment {

    /**
     * Stores the string resources and path in arguments so the dialog rebuilds itself after
     * recreation.
     */
    public static ReadNowDialogFragment newInstance(int title, int message, String path) {
      Bundle args = new Bundle();
      args.putInt("title", title);
      args.putInt("msg", message);
      args.putString("path", path);
      ReadNowDialogFragment frag = new ReadNowDialogFragment();

      frag.setArguments(args);
      return frag;
    }

    @Override public Dialog onCreateDialog(Bundle savedInstanceState) {
      int title = getArguments().getInt("title");
      int message = getArguments().getInt("msg");
      // The path the "yes" button will open.
      final String path = getArguments().getString("path");

      return new AlertDialog.Builder(getActivity()).setTitle(title)
          .setMessage(message).setPositiveButton(android.R.string.yes,
              new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                    // Only the path is set, so the activity's LoadNewMIBEvent handler picks its
                    // branch from the event's default start vertical.
                    LoadNewMIBEvent event = new LoadNewMIBEvent();
                    event.mMIBPath = path;
                    EventBus.getDefault().post(event);
                }
              }).setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int whichButton) {
          // "No" closes the dialog and leaves the decompressed issue unopened.
          dialog.cancel();
        }
      }).create();
    }
  }

  // ---------------------------------------------------------------------------------------
  // Favorites Service Binder
  // ---------------------------------------------------------------------------------------

  /**
   * Handle the binding to the Favorites Service.
   */
  private ServiceConnection favoritesConnection = new ServiceConnection() {

    // Set on each bind from onStart and cleared on disconnect.
    @Override
    public void onServiceConnected(ComponentName className, IBinder service) {
      // We are communicating with the service using a Messenger, so here we get a
      // client-side representation of that from the raw IBinder object.
      favoritesMessenger = new Messenger(service);
      favoritesBound = true;
    }

    @Override
    public void onServiceDisconnected(ComponentName className) {
      favoritesMessenger = null;
      favoritesBound = false;
    }
  };

  // ---------------------------------------------------------------------------------------
  // Favorites
  // ---------------------------------------------------------------------------------------

  /**
   * Send a favorite to the Favorites Service.
   */
  @Override public void onDownloadProgress(String issueID, String verticalID, String favoriteName,
      int verticalNumber, int favoritesType, boolean isLocal) {
    // Sends message code 3 with the favorite's fields under the keys the service reads; a
    // RemoteException is ignored.
    Message msg = Message.obtain(null, 3);
    Bundle bundle = new Bundle();
    bundle.putString("issueID", issueID);
    bundle.putString("verticalID", verticalID);
    bundle.putString("favoriteName", favoriteName);
    bundle.putInt("verticalNumber", verticalNumber);
    bundle.putInt("favoriteType", favoritesType);
    bundle.putBoolean("isLocal", isLocal);
    msg.setData(bundle);
    try {
      favoritesMessenger.send(msg);
    } catch (RemoteException e) {

    }

    // Type 2 also posts a "Vertical Bookmarked" analytics event with the issue and vertical ids.
    if (favoritesType == 2) {
      AnalyticsEvent analytics = new AnalyticsEvent();
      analytics.mEventDescription = "Vertical Bookmarked";
      analytics.mParameters.put("issue", issueID);
      analytics.mParameters.put("article", verticalID);
      EventBus.getDefault().post(analytics);
    }
  }

  /**
   * Send the issue and vertical ids to the Favorites Service.
   */
  @Override public void onDownloadStarted(String issueID, String verticalID) {
    // Sends message code 4 with the issue and vertical ids; send failures are ignored.
    Message msg = Message.obtain(null, 4);
    Bundle bundle = new Bundle();
    bundle.putString("issueID", issueID);
    bundle.putString("verticalID", verticalID);
    msg.setData(bundle);
    try {
      favoritesMessenger.send(msg);
    } catch (RemoteException e) {

    }
  }

  /**
   * Reads the service's static instance directly rather than the messenger; without a running
   * instance the answer is false.
   */
  @Override public boolean shouldDownload(String issueID, String verticalID) {
    FavoritesService service = FavoritesService.getInstance();
    return service != null ? service.isVerticalBookmarked(issueID, verticalID) : false;
  }

  /**
   * Handle internal link events.
   */
  public void onEvent(InternalLinkEvent event) {
    // The destination is split on "/" into a target and an action, for example "toc/toggle"; a
    // destination with a single part is ignored.
    String[] values = event.mDestination.split("/");
    if (values.length > 1 && values[0].equalsIgnoreCase("scrubber")) {
      ScrubberEvent for_state = new ScrubberEvent();
      // The action part is passed on, so "scrubber/on" opens the chrome and other actions do
      // nothing.
      for_state.mAction = values[1];
      onEvent(for_state);
    } else if (values.length > 1 && values[0].equalsIgnoreCase("share")) {
      if (values[1].equalsIgnoreCase("open")) {
        // Builds the extras first so the chooser receives the current vertical's content.
        prepareShareIntent();
        String sharePromptTitle =
            getResources().getString(R.string.shareactionprovider_share_with_application);
        startActivity(Intent.createChooser(shareIntent, sharePromptTitle));
      }
    } else if (values.length > 1 && values[0].equalsIgnoreCase("toc")) {
      FragmentManager fm = getSupportFragmentManager();
      Fragment tocFragment = fm.findFragmentByTag("toc");
      boolean open = false;
      if (values[1].equalsIgnoreCase("open")) {
        open = true;
      } else if (values[1].equalsIgnoreCase("close")) {
        open = false;
      } else if (values[1].equalsIgnoreCase("toggle")) {
        // Toggle opens the contents when no "toc" fragment exists and closes it otherwise; an
        // unknown action counts as close.
        open = tocFragment != null ? false : true;
      }
      if (open) {
        IssueFragment fragment =
            (IssueFragment) fm.findFragmentByTag(getResources().getString(R.string.nowreading_title));
        MIBIssue issue = fragment.getIssue();
        // Contents open only for issues with a cover element, matching the menu item's visibility.
        if (issue.getCoverElement() != null) {
          TocDialogFragment normalFragment = TocDialogFragment.newInstance(issue);
          normalFragment.show(getSupportFragmentManager(), "toc");
        }
      } else if (tocFragment != null) {
        FragmentTransaction ft = fm.beginTransaction();
        // Allows state loss so a link followed during a state save still closes the dialog.
        ft.remove(tocFragment).commitAllowingStateLoss();
      }
    } else if (values.length > 1 && values[0].equalsIgnoreCase("bookmarks")) {
      FragmentManager fm = getSupportFragmentManager();
      Fragment bookmarksFragment = fm.findFragmentByTag("bookmarks");
      boolean open = false;
      if (values[1].equalsIgnoreCase("open")) {
        open = true;
      } else if (values[1].equalsIgnoreCase("close")) {
        open = false;
      } else if (values[1].equalsIgnoreCase("toggle")) {
        // The same toggle rule is applied to the "bookmarks" fragment.
        open = bookmarksFragment != null ? false : true;
      }
      if (open) {
        FavoritesDialogFragment fragment = FavoritesDialogFragment.newInstance();
        if (bookmarksFullscreen) {
          // Opens bookmarks the same way as the menu item, honouring the full-screen setting.
          fm.beginTransaction().add(fragment, "bookmarks").addToBackStack(null).commit();
        } else {
          fragment.show(getSupportFragmentManager(), "bookmarks");
        }
      } else if (bookmarksFragment != null) {
        FragmentTransaction ft = fm.beginTransaction();
        ft.remove(bookmarksFragment).commitAllowingStateLoss();
      }
    }
  }

  /**
   * Receive connectivity changes and post them as an event. Once connected, the receiver
   * unregisters itself.
   */
  private final BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
    @Override public void onReceive(Context context, Intent intent) {
      ConnectivityManager connManager = (ConnectivityManager) getSystemService(
          Context.CONNECTIVITY_SERVICE);
      NetworkInfo info = connManager.getActiveNetworkInfo();
      // A network that is connecting also counts as connected.
      boolean isConnected = info != null && info.isConnectedOrConnecting();
      EventBus.getDefault().post(new NetworkConnectivityEvent(isConnected));
      //Remove the broadcast listener.
      if (isConnected) {
        // Stays registered while offline so the next change is reported, and stops after the first
        // connected report.
        unregisterReceiver(connectivityReceiver);
        receiverRegistered = false;
      }
    }
  };

  /**
   * Returns an observable of the user's data consent. When the brand prompt is enabled and consent
   * is not yet stored, it shows a non-cancelable dialog once and returns its subject; otherwise it
   * emits true at once.
   */
  public Observable <Boolean> requestDataConsent() {
    SharedPreferences consentPreferences = getSharedPreferences("localPreferences", MODE_PRIVATE);
    Observable <Boolean> observable;
    if (getResources().getBoolean(R.bool.brand_consent_popup_enabled)
        && !consentPreferences.getBoolean("allowUserDataCollection", false)) {

      // A second call while the prompt exists reuses the subject instead of showing another
      // dialog.
      if (consentSubject == null) {
        consentSubject = rx.subjects.AsyncSubject.create();
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this).setTitle(
            getResources().getText(R.string.user_data_collection_consent_popup_title))
            .setMessage(R.string.user_data_collection_consent_popup_text).setNeutralButton(
                R.string.user_data_collection_consent_popup_neutral_button,
                PreferenceDialogClickListener.create(this, consentPreferences)).setCancelable(false);
        // setOnDismissListener on the builder exists only from API 17, so older devices do not get
        // the dismiss completion.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
          dialogBuilder.setOnDismissListener(DialogDismissListener.create(this));
        }
        consentDialog = dialogBuilder.create();
        consentDialog.show();
      }
      observable = consentSubject;
    } else {
      observable = Observable.just(true);
    }

    return observable;
  }

  /**
   * Persists consent so later calls skip the prompt, then emits true; an AsyncSubject delivers
   * this last value on completion.
   */
  void onConsentAccepted(SharedPreferences consentPreferences, DialogInterface dialog, int button) {
    consentPreferences.edit().putBoolean("allowUserDataCollection", true).apply();
    consentSubject.onNext(true);
    consentSubject.onCompleted();
  }

  /**
   * Completing without a value means subscribers receive no emission, only completion.
   */
  void onConsentDismissed(DialogInterface dialog) {
    consentSubject.onCompleted();
  }

  /**
   * The Localytics call runs only when the brand enables its key.
   */
  @Override protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    boolean localyticsKeyEnabled = getResources().getBoolean(R.bool.brand_localytics_key_enabled);
    if (localyticsKeyEnabled) {
      Localytics.onNewIntent(this, intent);
    }
  }
}

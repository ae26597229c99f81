/*
 * Opens the app's screens one at a time through ScreenHost, which starts the app against a local
 * server with a per-test data copy. Each test checks what the screen loads and what its buttons
 * do: the events posted on the default bus, the activities started, or the dialogs shown.
 * ANDROID_ID is fixed before each test so that the device id shown on screens or sent to the
 * server can be asserted. host.listen records bus events so a test can check the last one of a
 * type after host.idle runs the main looper.
 */
package com.alvavex.svenbenny.whitelabelapplication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.alvavex.svenbenny.applib.events.LoadNewMIBEvent;
import com.alvavex.svenbenny.applib.events.SwitchFragmentEvent;
import com.alvavex.svenbenny.applib.fragments.LicenseDialogFragment;
import com.alvavex.svenbenny.applib.services.FavoritesService;
import com.alvavex.svenbenny.mibkit.ShadowXml;
import com.alvavex.svenbenny.mibkit.events.FavoriteEvent;
import com.alvavex.svenbenny.mibkit.events.JumpEvent;
import com.alvavex.svenbenny.mibkit.views.IssueViewPager;
import com.alvavex.svenbenny.serviceplus.FulfillmentService;
import com.alvavex.svenbenny.whitelabelapplication.events.PurchaseProductEvent;
import com.alvavex.svenbenny.whitelabelapplication.events.SubscriptionPopupEvent;
import com.alvavex.svenbenny.whitelabelapplication.fragments.AboutFragment;
import com.alvavex.svenbenny.whitelabelapplication.fragments.FavoritesFragment;
import com.alvavex.svenbenny.whitelabelapplication.fragments.HelpFragment;
import com.alvavex.svenbenny.whitelabelapplication.fragments.LiveWindowFragment;
import com.alvavex.svenbenny.whitelabelapplication.fragments.MyAccountFragment;
import com.alvavex.svenbenny.whitelabelapplication.fragments.SubscriptionsFragment;
import com.pagesuite.umcdroid.R;

import java.io.File;

import de.greenrobot.event.EventBus;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;

/** The app's single screens, each opened as the app opens it, against the ServicePlus stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowXml.class)
public class AppScreensTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private ScreenHost host;

    @Before
    public void setUp() throws Exception {
        host = new ScreenHost(tmp.getRoot());
        // Set before start, because the about screen and the account page URL both read it.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
    }

    @After
    public void tearDown() {
        // Runs after every test, whether it passed or failed.
        host.stop();
    }

    private static String text(View root, int id) {
        // A missing view or one that is not a TextView throws, which fails the test.
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void aboutShowsBuildAndDeviceIdAndOpensTheLicence() throws Exception {
        host.start();
        View about = host.open(R.string.about_title, AboutFragment.class).getView();
        assertEquals("device-1", text(about, R.id.device_id));
        assertTrue(text(about, R.id.build_no).endsWith(" 713")); // the manifest's versionCode
        // The licence button shows a LicenseDialogFragment on the activity's fragment manager.
        about.findViewById(R.id.license_button).performClick();
        host.idle();
        assertTrue(host.activity.getSupportFragmentManager().findFragmentByTag("licenseDialogFragment") instanceof LicenseDialogFragment);
    }

    @Test
    public void helpCopiesDecompressesAndShowsTheDemoIssue() throws Exception {
        host.start();
        final ViewGroup root = (ViewGroup) host.open(R.string.help_title, HelpFragment.class).getView();
        // The help screen's root gains a second child once the demo issue is ready. settle's
        // result is not asserted here, so the checks below fail instead if it times out.
        AppHost.settle(() -> root.getChildCount() == 2);
        // The demo archive is copied into files/demo and unpacked beside itself into a folder of
        // the same base name.
        File demo = new File(host.activity.getFilesDir(), "demo");
        assertTrue(new File(demo, "demo_1024_768_160.mib").exists());
        assertTrue(new File(demo, "demo_1024_768_160/verticals/v1/vertical.xml").exists());
        assertTrue(root.getChildAt(1).findViewById(R.id.pager) instanceof IssueViewPager);
        // The progress view is hidden once the issue view is shown.
        assertEquals(View.GONE, root.findViewById(R.id.progress_container).getVisibility());
    }

    /**
     * False when the product is not in the library, so a missing issue counts as not entitled.
     */
    private static boolean entitled(long issueId) {
        ProductInfo issue = IssueManager.getInstance().getProducts().findProductByIdAndType(issueId, 0);
        return issue != null && issue.isEntitled();
    }

    @Test
    public void myAccountLoadsItsPageAndLogsInAndOut() throws Exception {
        host.start();
        WebView web = (WebView) host.open(R.string.myaccount_title, MyAccountFragment.class).getView().findViewById(R.id.myaccount_webview);
        // The page URL carries the device id, the brand and the session token as query parameters.
        String url = shadowOf(web).getLastLoadedUrl();
        assertTrue(url, url.startsWith(host.server.getBaseUrl() + "my_account?"));
        assertTrue(url, url.contains("hardware_id=device-1") && url.contains("brand_id=mib-reader") && url.contains("session_token="));

        WebViewClient page = shadowOf(web).getWebViewClient();
        // Returning true means the client handled the URL itself. The last path segment of the
        // login link becomes the session token.
        assertTrue(page.shouldOverrideUrlLoading(web, "alvavex://myaccountview/login/subscriber-token"));
        assertEquals("subscriber-token", FulfillmentService.getInstance().getSessionToken());
        // The page is then loaded again with the new token.
        assertTrue(shadowOf(web).getLastLoadedUrl().contains("session_token=subscriber-token"));
        // The entitlement changes only after the library reloads in the background, hence settle.
        assertTrue(AppHost.settle(() -> entitled(3))); // an issue of the subscription

        // Reopened to get the WebView the screen shows now.
        web = (WebView) host.open(R.string.myaccount_title, MyAccountFragment.class).getView().findViewById(R.id.myaccount_webview);
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "alvavex://myaccountview/logout");
        assertNull(FulfillmentService.getInstance().getSessionToken());
        // Logging out clears the token, and after the reload issue 3 is no longer entitled. The
        // issues screen is still present under its title tag.
        assertTrue(AppHost.settle(() -> !entitled(3)));
        assertNotNull(host.activity.getSupportFragmentManager().findFragmentByTag(host.activity.getString(R.string.issues_title)));
    }

    @Test
    public void liveWindowLoadsItsUrlAndOpensItInTheBrowser() throws Exception {
        File config = new File(host.data, "config.json");
        // Adds one live window to the config before start. The assertion below shows that {base}
        // in live_url becomes the server's base URL.
        FileUtils.writeStringToFile(config, FileUtils.readFileToString(config, "UTF-8").replace("\"live_windows\": []",
                "\"live_windows\": [{\"name\": \"Live TV\", \"tag_name\": \"Live\", \"live_url\": \"{base}live\", \"live_show_external_browser_button\": true}]"), "UTF-8");
        host.start();
        // Live windows are switched to by name. In this test the fragment is tagged with the name
        // followed by 0.
        EventBus.getDefault().post(new SwitchFragmentEvent("Live TV"));
        host.idle();
        LiveWindowFragment live = (LiveWindowFragment) host.activity.getSupportFragmentManager().findFragmentByTag("Live TV0");
        String url = host.server.getBaseUrl() + "live";
        assertEquals(url, shadowOf((WebView) live.getView().findViewById(R.id.live_webview)).getLastLoadedUrl());

        assertTrue(live.onOptionsItemSelected(new RoboMenuItem(R.id.web_menu_external_browser_item)));
        Intent view = shadowOf(host.activity).getNextStartedActivity();
        // Intents started earlier are still queued, so they are skipped until one with ACTION_VIEW
        // comes up.
        while (!Intent.ACTION_VIEW.equals(view.getAction())) {
            view = shadowOf(host.activity).getNextStartedActivity();
        }
        assertEquals(url, view.getDataString());
    }

    @Test
    public void subscriptionsListsTheOffersAndBuyAnswersUnpaid() throws Exception {
        host.start();
        ScreenHost.Events events = host.listen();
        EventBus.getDefault().post(new SubscriptionPopupEvent());
        host.idle();
        SubscriptionsFragment popup = (SubscriptionsFragment) host.activity.getSupportFragmentManager().findFragmentByTag("SubscriptionsPopup");
        ListView list = (ListView) popup.getView().findViewById(R.id.subscriptions_list);
        // The sample data offers one subscription.
        assertEquals(1, list.getAdapter().getCount());
        ProductInfo offer = (ProductInfo) list.getAdapter().getItem(0);
        // Builds the first row with no recycled view, so its title and button can be used
        // directly.
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Yearly Subscription", text(row, R.id.product_title));

        // Tapping buy posts a PurchaseProductEvent for that offer. With nothing paid, the offer
        // stays unentitled.
        row.findViewById(R.id.purchase_button).performClick();
        host.idle();
        assertEquals(offer, events.last(PurchaseProductEvent.class).mProduct);
        assertFalse(offer.isEntitled());
    }

    @Test
    public void favoritesListsBookmarksOpensThemAndDeletesThem() throws Exception {
        // Copies sample issue 1 into the temporary folder, so the bookmark points at a local
        // issue.
        File issue = tmp.newFolder("issue");
        FileUtils.copyDirectory(new File("stubs/serviceplus/data/mibs/1"), issue);
        host.start();
        ScreenHost.Events events = host.listen();
        Bundle bookmark = new Bundle();
        bookmark.putInt("favoriteType", 2);
        bookmark.putString("issueID", issue.getAbsolutePath());
        bookmark.putString("verticalID", "v1");
        bookmark.putBoolean("isLocal", true);
        bookmark.putString("favoriteName", "Cover");
        // The bookmark goes to FavoritesService's binder through a Messenger, with its values in
        // the message's data bundle.
        Message add = Message.obtain(null, 3);
        add.setData(bookmark);
        new Messenger(host.binders.get(FavoritesService.class)).send(add);
        host.idle();

        final AbsListView grid = (AbsListView) host.open(R.string.favorites_title, FavoritesFragment.class).getView().findViewById(R.id.favoritesGridView);
        // The grid fills after background loading, so settle waits for the one entry.
        assertTrue(AppHost.settle(() -> grid.getAdapter().getCount() == 1));
        assertEquals("Cover", text(grid.getAdapter().getView(0, null, grid), R.id.vertical_name));

        grid.performItemClick(null, 0, 0); // another downloaded issue: loaded
        host.idle();
        // Opening a bookmark of an issue that is not being read posts LoadNewMIBEvent with that
        // issue's folder.
        assertEquals(issue.getAbsolutePath(), events.last(LoadNewMIBEvent.class).mMIBPath);

        final AbsListView again = (AbsListView) host.open(R.string.favorites_title, FavoritesFragment.class).getView().findViewById(R.id.favoritesGridView);
        // Not asserted; if it times out, the jump check below fails instead.
        AppHost.settle(() -> again.getAdapter().getCount() == 1);
        again.performItemClick(null, 0, 0); // the issue open in Now Reading: jumped to
        host.idle();
        // Vertical v1 is at position 0.
        assertEquals(0, events.last(JumpEvent.class).mVerticalPosition);

        final AbsListView grid3 = (AbsListView) host.open(R.string.favorites_title, FavoritesFragment.class).getView().findViewById(R.id.favoritesGridView);
        AppHost.settle(() -> grid3.getAdapter().getCount() == 1);
        // Checking the item starts the grid's action mode, and its delete item removes the checked
        // bookmark.
        grid3.setItemChecked(0, true);
        host.actionMode().getMenu().performIdentifierAction(R.id.delete, 0);
        assertTrue(AppHost.settle(() -> grid3.getAdapter().getCount() == 0));
        // The deletion posts a FavoriteEvent naming the vertical.
        assertEquals("v1", events.last(FavoriteEvent.class).mVerticalID);
    }

    @Test
    public void aBookmarkAddedInTheReaderOpensFromTheFavoritesScreen() throws Exception {
        File issue = tmp.newFolder("issue");
        FileUtils.copyDirectory(new File("stubs/serviceplus/data/mibs/1"), issue);
        host.start();
        ScreenHost.Events events = host.listen();
        // The issue is opened in the reader first, so the bookmark button adds a bookmark for it.
        LoadNewMIBEvent read = new LoadNewMIBEvent();
        read.mMIBPath = issue.getAbsolutePath();
        EventBus.getDefault().post(read);
        host.idle();
        // The bookmarks menu item shows the fragment tagged bookmarks, whose plus button adds the
        // bookmark.
        host.activity.onOptionsItemSelected(new RoboMenuItem(R.id.bookmarksActionItem));
        host.idle();
        host.activity.getSupportFragmentManager().findFragmentByTag("bookmarks").getView().findViewById(R.id.favorites_plus_button).performClick();
        host.idle();

        final AbsListView grid = (AbsListView) host.open(R.string.favorites_title, FavoritesFragment.class).getView().findViewById(R.id.favoritesGridView);
        assertTrue(AppHost.settle(() -> grid.getAdapter().getCount() == 1));
        grid.performItemClick(null, 0, 0); // the issue open in Now Reading: jumped to
        host.idle();
        // The added bookmark is for v1, at position 0.
        assertEquals(0, events.last(JumpEvent.class).mVerticalPosition);
    }
}

/*
 * Drives the library screen end to end under Robolectric through ScreenHost. Each test starts the
 * app against a fresh copy of the served data and opens the issues screen by its title. It then
 * checks what the tab grids, header, search, preview dialog and archive show and post. library()
 * is the shared entry that waits for all five pager pages. shown() switches a tab, drains the main
 * looper and collects product ids from that tab's grid adapter. Tests that expect an issue on disk
 * place it with issueOnDisk before library() starts the app.
 */
package com.alvavex.svenbenny.whitelabelapplication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import com.alvavex.svenbenny.applib.events.LoadNewMIBEvent;
import com.alvavex.svenbenny.mibkit.ShadowXml;
import com.alvavex.svenbenny.whitelabelapplication.adapters.IssuesPagerAdapter;
import com.alvavex.svenbenny.whitelabelapplication.alert.DownloadAlertActivity;
import com.alvavex.svenbenny.whitelabelapplication.adapters.ProductGridAdapter;
import com.alvavex.svenbenny.whitelabelapplication.adapters.ProductPreviewAdapter;
import com.alvavex.svenbenny.whitelabelapplication.events.IssuePreviewEvent;
import com.alvavex.svenbenny.whitelabelapplication.events.PurchaseProductEvent;
import com.alvavex.svenbenny.whitelabelapplication.fragments.IssuePreviewFragment;
import com.alvavex.svenbenny.whitelabelapplication.fragments.IssuesFragment;
import com.alvavex.svenbenny.whitelabelapplication.fragments2.ArchiveListFragment;
import com.alvavex.svenbenny.whitelabelapplication.views.FeaturedContentView;
import com.alvavex.svenbenny.whitelabelapplication.views.ProductPreviewItemView;
import com.pagesuite.umcdroid.R;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import de.greenrobot.event.EventBus;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;

/** The library screen, its tabs and header, the preview dialog it opens, and the archive of issues on disk. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowXml.class)
public class LibraryScreensTest {
    /**
     * The temporary root holds this test's copy of the served data, so each test starts from an
     * untouched copy and nothing carries over between tests.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Recreated in setUp for every test; it owns the server, the activity controller and the event
     * recorder that tearDown releases.
     */
    private ScreenHost host;

    @Before
    public void setUp() throws Exception {
        // Only copies the data here; the app is not launched until library() calls start.
        host = new ScreenHost(tmp.getRoot());
    }

    @After
    public void tearDown() {
        // Unregisters the Events recorder, then pauses, stops and destroys the activity and stops
        // the server, skipping any part a test never created.
        host.stop();
    }

    /**
     * Starts the app, opens the issues screen through a SwitchFragmentEvent and waits for the
     * pager's full page count, so callers can index tabs 0 to 4 without racing the product load.
     */
    private IssuesFragment library() throws Exception {
        host.start();
        IssuesFragment issues = host.open(R.string.issues_title, IssuesFragment.class);
        final ViewPager tabs = (ViewPager) issues.getView().findViewById(R.id.viewPager);
        // The assertion fails the test if settle stops waiting before the count reaches five.
        assertTrue(AppHost.settle(() -> tabs.getAdapter().getCount() == 5)); // 3 tabs and the 2 categories
        return issues;
    }

    /** The tab, shown, and the ids of the products its grid shows. */
    private static Set<Long> shown(ViewPager tabs, int tab) throws Exception {
        // Switches without smooth scrolling, then idles the main looper so the page's fragment has
        // built its view before it is read.
        tabs.setCurrentItem(tab, false);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Fragment fragment = ((IssuesPagerAdapter) tabs.getAdapter()).getItem(tab);
        // The grid may carry a header, in which case its adapter is wrapped in a
        // HeaderViewListAdapter; unwrapping reaches the ProductGridAdapter that holds the
        // products.
        ListAdapter adapter = ((ListView) fragment.getView().findViewById(R.id.store_library_issues)).getAdapter();
        if (adapter instanceof HeaderViewListAdapter) {
            adapter = ((HeaderViewListAdapter) adapter).getWrappedAdapter();
        }
        Set<Long> ids = new HashSet<Long>();
        // Reads until getProduct returns null rather than using a count; collecting into a set
        // makes order and duplicates irrelevant.
        for (int i = 0; ((ProductGridAdapter<?>) adapter).getProduct(i) != null; i++) {
            ids.add(((ProductGridAdapter<?>) adapter).getProduct(i).getId());
        }
        return ids;
    }

    private static Set<Long> ids(Long... ids) {
        return new HashSet<Long>(Arrays.asList(ids));
    }

    @Test
    public void libraryTabsHeaderAndSearch() throws Exception {
        // The issue is placed before the app starts, so the Downloaded tab sees it from the first
        // load.
        host.issueOnDisk(1);
        IssuesFragment issues = library();
        ViewPager tabs = (ViewPager) issues.getView().findViewById(R.id.viewPager);
        // The three fixed tabs come first, followed by the two category pages.
        String[] titles = {"All issues", "My issues", "Downloaded", "Seasons", "Summer"};
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], tabs.getAdapter().getPageTitle(i).toString());
        }
        assertTrue(shown(tabs, 0).containsAll(ids(1L, 2L, 3L, 10L))); // the issues and the subscription not owned
        Set<Long> mine = shown(tabs, 1);
        assertTrue(mine.contains(1L)); // entitled: the free issue
        // removeAll returns true if any of those ids was present, so false means the tab shows
        // none of products 2, 3 and 10.
        assertFalse(mine.removeAll(ids(2L, 3L, 10L)));
        Set<Long> downloaded = shown(tabs, 2); // the issue on disk (also listed as a local product, see the report)
        assertFalse(downloaded.isEmpty());
        assertFalse(downloaded.removeAll(ids(2L, 3L, 10L)));
        // The Seasons page holds exactly issues 1, 2 and 3, while the Summer page holds only issue
        // 2.
        assertEquals(ids(1L, 2L, 3L), shown(tabs, 3));
        assertEquals(ids(2L), shown(tabs, 4));

        tabs.setCurrentItem(0, false);
        // A condition that is never true makes settle wait out its full time, giving the header's
        // banner and featured content time to load.
        AppHost.settle(() -> false);
        View header = ((IssuesPagerAdapter) tabs.getAdapter()).getItem(0).getView();
        // Tab 0's page includes the header: one banner page, featured product 10 and its archive
        // button, all shown.
        assertEquals(1, ((ViewPager) header.findViewById(R.id.bannerView)).getAdapter().getCount());
        FeaturedContentView featured = (FeaturedContentView) header.findViewById(R.id.featured_content_view);
        assertEquals(View.VISIBLE, featured.getVisibility());
        assertEquals(10, featured.getProduct().getId());
        assertEquals(View.VISIBLE, header.findViewById(R.id.featured_content_archive_button).getVisibility());

        Menu menu = new RoboMenu(host.activity); // the action bar's menu, as the activity builds it
        // Calls the fragment's own options-menu hook directly, so the search item is inflated the
        // same way the screen builds it.
        issues.onCreateOptionsMenu(menu, host.activity.getMenuInflater());
        MenuItem search = menu.findItem(R.id.search);
        search.expandActionView();
        ((SearchView) search.getActionView()).setQuery("Summer", false);
        // The query filters the shared product list; waiting for a visible count of 1 ensures the
        // filter has run before the grid is read.
        assertTrue(AppHost.settle(() -> IssueManager.getInstance().getProducts().getVisibleProducts().size() == 1));
        assertEquals(ids(2L), shown(tabs, 0));
        ((SearchView) search.getActionView()).setQuery("Winter", false);
        // No product matches "Winter", so the My issues tab shows its empty view with the
        // issues_search_empty text.
        assertTrue(shown(tabs, 1).isEmpty());
        View mineView = ((IssuesPagerAdapter) tabs.getAdapter()).getItem(1).getView();
        assertEquals(View.VISIBLE, mineView.findViewById(R.id.empty_view).getVisibility());
        assertEquals(host.activity.getString(R.string.issues_search_empty), ((TextView) mineView.findViewById(R.id.empty_view_text)).getText().toString());
    }

    /**
     * Searches only the pager's currently attached children for the page bound to this exact
     * ProductInfo instance (compared by reference); returns null if that page is not attached.
     */
    private static ProductPreviewItemView page(ViewPager pager, ProductInfo product) {
        for (int i = 0; i < pager.getChildCount(); i++) {
            ProductPreviewItemView page = (ProductPreviewItemView) pager.getChildAt(i).findViewById(R.id.issue_preview_item_frame);
            if (page.getProduct() == product) {
                return page;
            }
        }
        return null;
    }

    @Test
    public void previewOpensOnTheFocusedProductAndItsButtonsAct() throws Exception {
        IssuesFragment issues = library();
        // Registered before any button is pressed, so the recorder sees every event posted from
        // here on; tearDown unregisters it.
        ScreenHost.Events events = host.listen();
        // Waits until product 2 of type 0 is loaded, because the event below needs the live
        // ProductInfo.
        assertTrue(AppHost.settle(() -> IssueManager.getInstance().getProducts().findProductByIdAndType(2, 0) != null));
        ProductInfo summer = IssueManager.getInstance().getProducts().findProductByIdAndType(2, 0);
        IssuePreviewEvent open = new IssuePreviewEvent();
        open.mProduct = summer;
        EventBus.getDefault().post(open); // as a tap on a cover of the All issues tab does
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // The preview dialog is a child fragment of the issues screen under the tag "preview".
        IssuePreviewFragment preview = (IssuePreviewFragment) issues.getChildFragmentManager().findFragmentByTag("preview");
        ViewPager pager = (ViewPager) preview.getView().findViewById(R.id.issue_preview_item_pager);
        ProductPreviewAdapter pages = (ProductPreviewAdapter) pager.getAdapter();
        assertEquals(2, pages.getProduct(pager.getCurrentItem()).getId());
        summer = pages.getProduct(pager.getCurrentItem()); // the library may have been loaded again since
        Set<Long> shown = new HashSet<Long>();
        for (ProductInfo product : pages.getVisibleProducts()) {
            shown.add(product.getId());
        }
        assertEquals(ids(1L, 2L, 3L, 10L), shown); // mode 0: the grid's issues and the subscription not owned

        ProductPreviewItemView page = page(pager, summer);
        page.findViewById(R.id.purchase_button).performClick();
        // Purchase starts no activity; it posts a PurchaseProductEvent carrying the same product.
        assertEquals(summer, events.last(PurchaseProductEvent.class).mProduct);
        page.findViewById(R.id.sharing_button).performClick();
        // getNextStartedActivity consumes the queued intent, so each check below sees only the
        // intent started by the click just before it.
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(host.activity).getNextStartedActivity().getAction());
        page.findViewById(R.id.download_button).performClick();
        Intent download = shadowOf(host.activity).getNextStartedActivity(); // the host's network is metered: asked first
        assertEquals(DownloadAlertActivity.class.getName(), download.getComponent().getClassName());
        // Giving the product a directory that holds a real issue lets the read button post a
        // LoadNewMIBEvent carrying that path.
        summer.setIssueDirectory(host.issueOnDisk(2).getAbsolutePath());
        page.findViewById(R.id.read_button).performClick();
        assertEquals(summer.getIssueDirectory(), events.last(LoadNewMIBEvent.class).mMIBPath);
    }

    @Test
    public void archiveListsTheIssuesOnDiskAndDeletesThemOnConfirmation() throws Exception {
        File onDisk = host.issueOnDisk(1);
        IssuesFragment issues = library();
        ViewPager tabs = (ViewPager) issues.getView().findViewById(R.id.viewPager);
        ((IssuesPagerAdapter) tabs.getAdapter()).getItem(0).getView().findViewById(R.id.featured_content_archive_button).performClick();
        // Idling commits the archive screen's fragment transaction before the fragment is looked
        // up by its title tag.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        FragmentManager fm = host.activity.getSupportFragmentManager();
        ArchiveListFragment archive = (ArchiveListFragment) fm.findFragmentByTag(host.activity.getString(R.string.archive_title));
        AbsListView list = (AbsListView) archive.getView().findViewById(R.id.archive_list);
        // Exactly one entry, the issue placed on disk before start, matched by its directory.
        assertEquals(1, list.getCount());
        assertEquals(onDisk, new File(((ProductInfo) list.getItemAtPosition(0)).getIssueDirectory()));

        // Checking an item starts the list's contextual action mode; ScreenHost.actionMode reads
        // that mode from the window's decor view to reach its menu.
        list.setItemChecked(0, true);
        host.actionMode().getMenu().performIdentifierAction(R.id.delete, 0);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // Delete asks for confirmation first, so the confirm dialog fragment is found among the
        // activity's fragments and its positive button is pressed.
        for (Fragment fragment : fm.getFragments()) {
            if (fragment instanceof ArchiveListFragment.ArchiveConfirmDialog) {
                ((android.app.AlertDialog) ((ArchiveListFragment.ArchiveConfirmDialog) fragment).getDialog())
                        .getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
            }
        }
        // Polls rather than checking once, waiting until the directory has been removed.
        assertTrue(AppHost.settle(() -> !onDisk.exists()));
    }
}

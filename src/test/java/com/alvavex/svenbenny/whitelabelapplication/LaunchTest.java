package com.alvavex.svenbenny.whitelabelapplication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.alvavex.svenbenny.mibkit.ShadowXml;
import com.alvavex.svenbenny.serviceplus.FulfillmentService;
import com.alvavex.svenbenny.whitelabelapplication.adapters.ModeProductAdapter;
import com.alvavex.svenbenny.whitelabelapplication.fragments.IssuesFragment;
import com.alvavex.svenbenny.whitelabelapplication.fragments.SubscriptionsFragment;
import com.pagesuite.umcdroid.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kotlin.Triple;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The app from its launcher: start screen and drawer, the catalogue, deep links. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowXml.class, DeviceFilter.class})
public class LaunchTest extends AppHost {

    @Test
    public void startsWithItsServicesConfigAndLibraryOnTheStartScreenWithTheDrawer() throws Exception {
        WhiteLabelActivity activity = startApp(null);

        assertTrue(IssueManager.getInstance().isStarted());
        assertTrue(FulfillmentService.getInstance().isConfigLoaded());
        // The sample library yields four visible products.
        assertEquals(4, IssueManager.getInstance().getProducts().getVisibleProducts().size());
        // brand_start_in is Library
        Fragment screen = activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        assertTrue(screen instanceof IssuesFragment);
        assertEquals(activity.getString(R.string.issues_title), screen.getTag());
        // My Account joins the drawer once the config says the subscription API is on; Help as there is a demo
        ListAdapter drawer = ((ListView) activity.findViewById(R.id.left_drawer)).getAdapter();
        // Only Triple items are kept, and only their second element, the label, so drawer entries
        // of other types are not compared.
        List<Object> items = new ArrayList<Object>();
        for (int i = 0; i < drawer.getCount(); i++) {
            if (drawer.getItem(i) instanceof Triple) {
                items.add(((Triple<?, ?, ?>) drawer.getItem(i)).getSecond());
            }
        }
        // The order is checked as well as the labels.
        assertEquals(Arrays.asList("Now Reading", "Issues", "Favorites", "My Account", "Help", "About"), items);
    }

    @Test
    public void turnsTheLibraryIntoProductsHidesWhatTheStoreCantSellAndSearches() throws Exception {
        // Emptying issue 3's store ids must hide it from the issues grid.
        edit("issues.json", "{\"google\": \"issue_3\", \"amazon\": \"issue_3\"}", "{}");
        // Gives issue 2 the same release date as issue 1, so the grid order below also covers a
        // tie.
        edit("issues.json", "2026-06-01", "2026-03-01"); // same release date as issue 1
        WhiteLabelActivity activity = startApp(null);

        assertTrue(product(1).isEntitled()); // free issue
        assertEquals(1, product(1).getState());
        assertFalse(product(2).isEntitled());
        assertEquals(0, product(2).getState());
        assertFalse(product(3).isDisplayInIssuesGrid());

        ModeProductAdapter grid = new ModeProductAdapter(activity, IssueManager.getInstance().getProducts().getVisibleProducts());
        // applyFilter(4) is the filter the grid order is checked under.
        grid.getProductFilter().applyFilter(4);
        List<Long> shown = new ArrayList<Long>();
        // Walks positions until getProduct returns null; the filtered grid must show ids 10, 1, 2
        // in that order.
        for (int i = 0; grid.getProduct(i) != null; i++) {
            shown.add(grid.getProduct(i).getId());
        }
        assertEquals(Arrays.asList(10L, 1L, 2L), shown);

        // The search result arrives later, so the test waits for one visible product, which must
        // be issue 2.
        IssueManager.getInstance().filter2("summer");
        await(() -> IssueManager.getInstance().getProducts().getVisibleProducts().size() == 1);
        assertEquals(2, IssueManager.getInstance().getProducts().getVisibleProducts().iterator().next().getId());
    }

    @Test
    public void deepLinksReachTheLibraryAnIssuesPreviewAndTheSubscriptions() throws Exception {
        // A later launch with no issue to restore stays on the reader, unless a link says otherwise
        RuntimeEnvironment.getApplication().getSharedPreferences("com.alvavex.svenbenny.whitelabelapplication.WhiteLabelActivity", 0)
                .edit().putBoolean("isFirstTime", true).putBoolean("CheckConfigState", false).commit();
        // The library link is given as the launch intent itself.
        WhiteLabelActivity activity = startApp(new Intent(Intent.ACTION_VIEW, Uri.parse("internal://library/open")));
        IssuesFragment library = (IssuesFragment) activity.getSupportFragmentManager().findFragmentByTag(activity.getString(R.string.issues_title));
        assertTrue(library != null && library.isAdded());

        // An issue link must open a "preview" child fragment in the library whose arguments carry
        // focused_product_id 2.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("internal://issue/2")));
        settle(() -> library.getChildFragmentManager().findFragmentByTag("preview") != null);
        assertEquals(2L, library.getChildFragmentManager().findFragmentByTag("preview").getArguments().getLong("focused_product_id"));

        // The popup must be absent before the subscriptions link arrives, so finding it afterwards
        // shows the link added it.
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("SubscriptionsPopup"));
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("internal://subscriptions/open")));
        settle(() -> activity.getSupportFragmentManager().findFragmentByTag("SubscriptionsPopup") != null);
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("SubscriptionsPopup") instanceof SubscriptionsFragment);
    }
}

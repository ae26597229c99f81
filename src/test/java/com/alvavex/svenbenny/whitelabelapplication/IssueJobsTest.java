/*
 * Exercises a product's actions as the cell would trigger them. IssueActions listeners are clicked
 * with a bare View, and the alert activities the app starts are answered yes. Results are read
 * back from ProductInfo states and listener callbacks, files in the issue folder, posted
 * notifications, the server's request and completed-download logs, and fragments in the activity.
 * Two tests set the device manufacturer and model first, which changes how the .mib is fetched.
 * The purchase test edits config.json so actions go through PurchaseController, and it collects
 * ProductPurchasedEvent from the default EventBus, unregistering in finally.
 */
package com.alvavex.svenbenny.whitelabelapplication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;

import com.alvavex.svenbenny.applib.fragments.IssueFragment;
import com.alvavex.svenbenny.mibkit.ShadowXml;
import com.alvavex.svenbenny.serviceplus.ShadowRetrofitPlatform;
import com.alvavex.svenbenny.whitelabelapplication.alert.CancelAlertActivity;
import com.alvavex.svenbenny.whitelabelapplication.alert.DownloadAlertActivity;
import com.alvavex.svenbenny.whitelabelapplication.events.ProductPurchasedEvent;
import com.pagesuite.umcdroid.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import de.greenrobot.event.EventBus;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;

/** A product's actions from its cell: download, read, cancel; purchase and revoked access through PurchaseController. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowXml.class, DeviceFilter.class, ShadowRetrofitPlatform.class})
public class IssueJobsTest extends AppHost {

    // A new, unattached View is enough as the click source; the listeners here are not given a
    // real grid cell.
    private View cell(Activity activity) {
        return new View(activity);
    }

    /** Says yes to the alert activity the app started. */
    private static void answerAlert(Class<? extends Activity> type) {
        // Takes the next started activity and fails if it is not the expected alert type, so
        // alerts must be answered in the order the app raised them.
        Intent alert = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(type.getName(), alert.getComponent().getClassName());
        Robolectric.buildActivity(type, alert).setup();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    // Joins the EXTRA_TITLE of every posted notification with '|', so a test can check a title
    // with contains; a missing title appears as "null".
    private String notificationTitles() {
        StringBuilder titles = new StringBuilder();
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification n : shadowOf(manager).getAllNotifications()) {
            titles.append(n.extras.getCharSequence(Notification.EXTRA_TITLE)).append('|');
        }
        return titles.toString();
    }

    @Test
    public void downloadsReadsAndCancelsAnIssue() throws Exception {
        ShadowBuild.setManufacturer("Amazon"); // MIBDownloadService fetches the .mib itself (OkHttp) on a Kindle
        ShadowBuild.setModel("Kindle Fire");
        WhiteLabelActivity activity = startApp(null);
        final ProductInfo spring = product(1);
        // CopyOnWriteArrayList lets the listener append while the test thread reads; states
        // records each state after a change, and progress records bytes per download callback.
        final List<Integer> states = new CopyOnWriteArrayList<Integer>();
        final List<Long> progress = new CopyOnWriteArrayList<Long>();
        spring.addListener(new ProductInfo.ProductListener() {
            public void onStateChanged() { states.add(spring.getState()); }
            public void onPageProgress(int page, int pages) { }
            public void onDownloadProgress(long bytes, long total) { progress.add(bytes); }
        });

        // the host's network is mobile (metered): the app asks first
        new IssueActions.DownloadClickListener(spring, null).onClick(cell(activity));
        answerAlert(DownloadAlertActivity.class);
        // The download must end in state 4, its first recorded change must be to 2, and at least
        // one progress callback must have fired.
        await(() -> spring.getState() == 4);
        assertEquals(2, (int) states.get(0));
        assertFalse(progress.isEmpty());
        assertTrue(new File(spring.getIssueDirectory(), "verticals/v1/.downloaded").isFile());
        await(() -> notificationTitles().contains("Spring Issue"));
        await(() -> !server.getCompletedDownloads().isEmpty()); // the backend is told
        // The completed download reported to the server must begin with "1/101/".
        assertTrue(server.getCompletedDownloads().get(0).startsWith("1/101/"));

        // read: the reader opens it and Now Reading holds it
        new IssueActions.ResetSearchClickListener(spring, null).onClick(cell(activity));
        // The reader is added later than the click; settle waits until the Now Reading fragment
        // exists, and its issue must be "issue-1".
        settle(() -> activity.getSupportFragmentManager().findFragmentByTag(activity.getString(R.string.nowreading_title)) != null);
        IssueFragment reader = (IssueFragment) activity.getSupportFragmentManager().findFragmentByTag(activity.getString(R.string.nowreading_title));
        assertEquals("issue-1", reader.getIssue().getIssueGUID());
        // in the reader: back stays in it, links reach the share chooser and the bookmarks
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertFalse(activity.isFinishing());
        // newIntent hands the link to the running activity; a share link must start a chooser.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("internal://share/open")));
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(activity).getNextStartedActivity().getAction());
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("internal://bookmarks/open")));
        settle(() -> activity.getSupportFragmentManager().findFragmentByTag("bookmarks") != null);
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("bookmarks") != null);

        // cancel: the alert asks, yes deletes it
        new IssueActions.CancelClickListener(spring, null).onClick(cell(activity));
        answerAlert(CancelAlertActivity.class);
        // answerAlert already idled the main looper, so the state and the deleted folder are
        // checked without await.
        assertEquals(1, spring.getState());
        assertFalse(new File(spring.getIssueDirectory()).exists());
    }

    @Test
    public void theBackendRefusesAnIssueNotEntitledAndTheDownloadFails() throws Exception {
        ShadowBuild.setManufacturer("Amazon");
        ShadowBuild.setModel("Kindle Fire");
        startApp(null);
        // Issue 2 is paid and no session token is set; the request is made, yet the issue must end
        // in state 99 with no issue.xml.
        ProductInfo summer = product(2); // paid, and no session token
        IssueManager.getInstance().download(summer);
        await(() -> summer.getState() == 99);
        assertTrue(server.getRequests().contains("GET /mibs/2.mib"));
        assertFalse(new File(summer.getIssueDirectory(), "issue.xml").exists());
    }

    // Filled by onEvent while this test instance is registered on the default EventBus.
    private final List<ProductPurchasedEvent> purchases = new ArrayList<ProductPurchasedEvent>();

    // greenrobot EventBus finds this public method by its name onEvent and its parameter type.
    public void onEvent(ProductPurchasedEvent event) {
        purchases.add(event);
    }

    @Test
    public void purchasesThroughAnAccessCheckUnpaidAndRevokedAccessRemovesOwnedIssues() throws Exception {
        // edit replaces the first text with the second in the named sample file before the app
        // starts.
        edit("config.json", "\"logout_type\": 1", "\"logout_type\": 2"); // actions go through PurchaseController
        WhiteLabelActivity activity = startApp(null);
        EventBus.getDefault().register(this);
        try {
            ProductInfo summer = product(2);
            new IssueActions.PurchaseClickListener(summer, null).onClick(cell(activity));
            await(() -> !purchases.isEmpty());
            assertTrue(server.getRequests().contains("GET /v5/config/check_access"));
            // With check_access.json as shipped, the purchase result must not be 1 and issue 2
            // stays unentitled; the test asserts that the access check request was made.
            assertNotEquals(1, purchases.get(0).mResult);
            assertFalse(summer.isEntitled());

            File owned = new File(product(1).getIssueDirectory());
            // Puts a downloaded copy of issue 1 in place, with its .downloaded marker, before the
            // access answer is flipped from false to true.
            FileUtils.copyDirectory(new File(data, "mibs/1"), owned); // a downloaded issue
            assertTrue(new File(owned, "verticals/v1/.downloaded").createNewFile());
            edit("check_access.json", "false", "true");
            new IssueActions.DownloadClickListener(product(1), null).onClick(cell(activity));
            // The download click must remove the owned folder, return issue 1 to state 1 and end
            // on the login dialog with its web view.
            await(() -> !owned.exists());
            assertEquals(1, product(1).getState());
            await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.login_dialog_webview) != null);
        } finally {
            // Unregistering in finally keeps this instance off the default bus for later tests,
            // even when an assertion fails.
            EventBus.getDefault().unregister(this);
        }
    }
}

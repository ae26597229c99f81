/*
 * Drives the app's entry points that do not start from a screen and checks what they leave behind.
 * Push messages go in as a broadcast or a service start, and the test checks the notifications
 * posted and the extra library fetches in the server's request log. An install-referrer broadcast
 * is either stored by ReferrerPrefs or left empty. VersionMigrator reacts to an older stored
 * version string, and a legacy issue folder with an old SQLite database moves into My Issues once
 * the user accepts a dialog. Each test writes its own files and preferences first, and results
 * that arrive later are waited for with await.
 */
package com.alvavex.svenbenny.whitelabelapplication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.os.Looper;

import com.alvavex.svenbenny.mibkit.ShadowXml;
import com.alvavex.svenbenny.serviceplus.FulfillmentService;
import com.alvavex.svenbenny.whitelabelapplication.gcm.WhiteLabelIntentService;
import com.alvavex.svenbenny.whitelabelapplication.notifications.PushNotificationService;

import java.io.File;
import java.util.Collections;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** What reaches the app from outside the screen: push messages, the install referrer, upgrades. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowXml.class, DeviceFilter.class})
public class BackgroundJobsTest extends AppHost {

    private static final String PAYLOAD = "{\"issue\":{\"id\":2,\"title\":\"Summer Issue\"}}";

    // Robolectric's application for the running test; broadcasts, notifications, preferences and
    // file paths all go through it.
    private final Application app = RuntimeEnvironment.getApplication();

    // Counts exact "GET /v5/library" entries in the server log. Callers compare against a count
    // taken after startApp, so fetches made during startup are not counted as reloads.
    private int libraryRequests() {
        return Collections.frequency(server.getRequests(), "GET /v5/library");
    }

    // Asserts that exactly count notifications are posted and returns the one at index count - 1.
    // For example, after the GCM message and one FCM message, count 2 returns the FCM
    // notification.
    private Notification lastNotification(int count) throws Exception {
        List<Notification> all = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        assertEquals(count, all.size());
        return all.get(count - 1);
    }

    @Test
    public void gcmAndFcmMessagesPostTheirNotificationAndReloadTheLibrary() throws Exception {
        startApp(null);
        // Taken after startup, so the awaits below measure only the reloads triggered by each
        // push.
        int before = libraryRequests();

        // GCM: the manifest's receiver hands the message to WhiteLabelIntentService
        app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("payload", PAYLOAD));
        // Runs the main looper so the broadcast reaches the manifest's receiver, which queues its
        // service start.
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedService();
        // The started-service queue also holds services the app started on launch; the loop drops
        // entries with no component or another class until it reaches WhiteLabelIntentService.
        while (started.getComponent() == null || !started.getComponent().getClassName().equals(WhiteLabelIntentService.class.getName())) {
            started = shadowOf(app).getNextStartedService(); // past the services the app started itself
        }
        // handleIntent runs the service's work on the test thread, so the notification can be read
        // right away.
        Robolectric.buildIntentService(WhiteLabelIntentService.class, started).create().handleIntent();
        Notification gcm = lastNotification(1);
        assertEquals("A new issue is out: Summer Issue", gcm.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("internal://issue/2", shadowOf(gcm.contentIntent).getSavedIntent().getDataString());
        // The reload happens later than the notification, hence await rather than an immediate
        // count.
        await(() -> libraryRequests() == before + 1);

        // FCM: a message event started at PushNotificationService
        Intent message = new Intent("com.google.firebase.MESSAGING_EVENT").putExtra("payload", "{\"message\":\"Read us\"}");
        // startCommand(0, 1) passes the message intent to onStartCommand with flags 0 and start id
        // 1.
        Robolectric.buildService(PushNotificationService.class, message).create().startCommand(0, 1);
        Notification fcm = lastNotification(2);
        assertEquals("Read us", fcm.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // A message without an issue links to the library instead of a single issue.
        assertEquals("internal://library/open", shadowOf(fcm.contentIntent).getSavedIntent().getDataString());
        await(() -> libraryRequests() == before + 2);

        // a message with "=" in it keeps its text
        message = new Intent("com.google.firebase.MESSAGING_EVENT").putExtra("payload", "{\"message\":\"Buy one = get one\"}");
        Robolectric.buildService(PushNotificationService.class, message).create().startCommand(0, 1);
        assertEquals("Buy one = get one", lastNotification(3).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test
    public void theInstallReferrerIsStoredWhenItNamesACampaign() throws Exception {
        // A referrer with only utm_medium must leave the stored name empty; one that also has
        // utm_source is stored as the full string.
        app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", "utm_medium=web"));
        shadowOf(Looper.getMainLooper()).idle();
        // No app start happens in this test, so ReferrerPrefs is initialised by hand before it is
        // read.
        ReferrerPrefs.init(app);
        assertEquals("", ReferrerPrefs.getReferrerName());

        app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", "utm_source=news&utm_medium=mail"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("utm_source=news&utm_medium=mail", ReferrerPrefs.getReferrerName());
    }

    @Test
    public void anUpgradeFromBefore540ResetsTheDownloadMarkers() throws Exception {
        // The marker sits at my_issues/7/verticals/v1/.downloaded; three getParentFile calls below
        // reach my_issues/7, where issue.xml is placed.
        File marker = new File(app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "my_issues/7/verticals/v1/.downloaded");
        FileUtils.touch(marker);
        FileUtils.touch(new File(marker.getParentFile().getParentFile().getParentFile(), "issue.xml"));
        app.getSharedPreferences("svenbenny_update_prefs", 0).edit().putString("svenbenny_version", "5.3.9").commit();

        // The marker is removed later than this call returns, so the check waits on it.
        VersionMigrator.runVersionMigration(app);
        await(() -> !marker.exists());
        // Only the marker goes; its v1 folder stays, and the stored version becomes "7.1.3".
        assertTrue(marker.getParentFile().isDirectory());
        assertEquals("7.1.3", app.getSharedPreferences("svenbenny_update_prefs", 0).getString("svenbenny_version", null));
    }

    @Test
    public void aLegacyIssueOfTheOldDatabaseMovesToMyIssues() throws Exception {
        // The legacy layout: sample verticals under MIBs/.issue-1, plus elMorro.sqlite with one
        // issue row (slug '1', GUID 'issue-1', 'Spring Issue').
        File legacy = new File(app.getExternalFilesDir(null), "MIBs/.issue-1");
        FileUtils.copyDirectory(new File(data, "mibs/1/verticals"), new File(legacy, "verticals"));
        File db = app.getDatabasePath("elMorro.sqlite");
        db.getParentFile().mkdirs();
        SQLiteDatabase sqlite = SQLiteDatabase.openOrCreateDatabase(db, null);
        sqlite.execSQL("create table issue (slug text, issueGUID text, title text)");
        sqlite.execSQL("insert into issue values ('1', 'issue-1', 'Spring Issue')");
        sqlite.close();

        startApp(null); // the library screen starts the migration once the config is there
        // The session token is set before the migrate dialog is accepted.
        FulfillmentService.getInstance().setSessionToken("reader-token");
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(com.pagesuite.umcdroid.R.string.migrate_title), shadowOf(ask).getTitle().toString());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The issue lands in the My Issues folder under its slug "1"; issue.xml appears later than
        // the click.
        File moved = new File(FulfillmentService.getInstance().getMyIssuesDir() + "1");
        await(() -> new File(moved, "issue.xml").isFile());
        assertFalse(legacy.exists());
        assertTrue(new File(moved, "verticals/v1/vertical.xml").isFile());
        // After the move, the view state stored under key "1" must be 4; a missing key would read
        // as 0 and fail.
        assertEquals(4, app.getSharedPreferences("AlvaVexStoreItemViewStates", 0).getInt("1", 0));
    }
}

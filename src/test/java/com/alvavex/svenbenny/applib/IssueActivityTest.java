/*
 * Robolectric tests that start the reader activity with its fulfillment and favorites services
 * bound. They check, in turn, the backend registration of messaging ids against a local stub
 * server, the share intent built for the shown vertical both online and offline, and an issue's
 * audio playlist. Each step that posts work to the main looper is followed by an idle of the
 * shadow main looper, so the assertions see its results. Issue files are written by TestIssue into
 * a per-test temporary folder.
 */
package com.alvavex.svenbenny.applib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.widget.ListView;

import com.alvavex.svenbenny.applib.services.FavoritesService;
import com.alvavex.svenbenny.mibkit.ShadowXml;
import com.alvavex.svenbenny.mibkit.views.IssueViewPager;
import com.alvavex.svenbenny.serviceplus.FulfillmentService;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.pagesuite.umcdroid.R;

import java.io.File;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import serviceplus.server.ServicePlusServer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowXml.class)
public class IssueActivityTest {

    /**
     * Gives each test a fresh folder that JUnit deletes afterwards.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private ServicePlusServer server;

    /**
     * Runs after every test; server stays null in tests that never start one.
     */
    @After
    public void stopServer() {
        if (server != null) {
            server.stop();
        }
    }

    /** The reader with its two services bound, as the host binds them. */
    private TestIssue.Reader startReader() {
        Context app = RuntimeEnvironment.getApplication();
        // Each service is created in Robolectric and its binder registered for its intent, so the
        // reader's bindService calls connect to these instances.
        bind(new Intent(app, FulfillmentService.class), Robolectric.buildService(FulfillmentService.class).create().get().onBind(null));
        bind(new Intent(app, FavoritesService.class), Robolectric.buildService(FavoritesService.class).create().get().onBind(null));
        // setup drives the activity through create, start and resume.
        TestIssue.Reader reader = Robolectric.buildActivity(TestIssue.Reader.class).setup().get();
        // Flushes main-looper work posted during startup before the reader is used.
        shadowOf(Looper.getMainLooper()).idle();
        return reader;
    }

    static void bind(Intent intent, android.os.IBinder binder) {
        // Maps the intent to its component and binder in the shadow application, which makes a
        // later bindService for that intent succeed.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), binder);
    }

    private void awaitRegistrations(int count) throws Exception {
        // Polls for up to 500 rounds of 10 ms, about five seconds, and returns quietly on timeout,
        // leaving the assertion that follows to fail; idling each round lets results posted to the
        // main looper be handled.
        for (int i = 0; i < 500 && server.getRegistrationIds().size() < count; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void registersTheGcmIdAndANewOneWithTheBackend() throws Exception {
        // Serves the stub data folder on port 8090.
        server = new ServicePlusServer(new File("stubs/serviceplus/data"), 8090);
        server.start();

        startReader();
        awaitRegistrations(1);
        // Compared with the first id the server received, so the reader must have sent the id the
        // messaging client gives for this sender.
        String id = GoogleCloudMessaging.getInstance(RuntimeEnvironment.getApplication()).register("mib-reader-sender");
        assertEquals(id, server.getRegistrationIds().get(0));

        // Simulates the messaging service issuing a new id; the reader must forward it as a second
        // registration.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("registration_id", "new-id"));
        awaitRegistrations(2);
        assertEquals("new-id", server.getRegistrationIds().get(1));
    }

    @Test
    public void sharesTheVerticalShownThroughTheFileProvider() throws Exception {
        File dir = TestIssue.write(tmp.newFolder("issue"));
        TestIssue.Reader reader = startReader();
        reader.openIssue(dir.getPath());
        shadowOf(Looper.getMainLooper()).idle();
        // The options menu is created here only if activity setup has not already produced the
        // share intent.
        if (reader.shareIntent == null) {
            reader.onCreateOptionsMenu(new RoboMenu(reader));
        }

        ((IssueViewPager) reader.findViewById(R.id.pager)).setCurrentItem(1, false); // the share provider's intent follows
        shadowOf(Looper.getMainLooper()).idle();
        List<Uri> uris = reader.shareIntent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        // The expected string is exactly 50 characters long, so substring(0, 50) compares the
        // whole authority and first path segment while ignoring the rest of the path.
        assertEquals("content://com.pagesuite.umcdroid.provider/external" , uris.get(0).toString().substring(0, 50));
        assertTrue(uris.get(0).getPath().endsWith("vertical_1.jpg"));
        assertEquals("v2 from Demo", reader.shareIntent.getStringExtra(Intent.EXTRA_SUBJECT));

        // a reader started offline, sharing a vertical whose files are gone (the issue deleted while it is read)
        Context app = RuntimeEnvironment.getApplication();
        // A null active network makes the second reader start with no connectivity.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        TestIssue.Reader offline = startReader();
        offline.openIssue(dir.getPath());
        shadowOf(Looper.getMainLooper()).idle();
        if (offline.shareIntent == null) {
            offline.onCreateOptionsMenu(new RoboMenu(offline));
        }
        // v2's folder is removed after the issue is opened but before paging to it; the share
        // intent must still name the image and subject.
        FileUtils.deleteDirectory(new File(dir, "verticals/v2"));
        ((IssueViewPager) offline.findViewById(R.id.pager)).setCurrentItem(1, false);
        shadowOf(Looper.getMainLooper()).idle();
        uris = offline.shareIntent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertTrue(uris.get(0).getPath().endsWith("vertical_1.jpg"));
        assertEquals("v2 from Demo", offline.shareIntent.getStringExtra(Intent.EXTRA_SUBJECT));
        // Offline, the text also carries the store link built from the app's package name.
        assertEquals("http://play.google.com/store/apps/details?id=" + app.getPackageName(),
                offline.shareIntent.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void playsTheIssuesAudioItemsFromThePlaylist() throws Exception {
        File dir = TestIssue.write(tmp.newFolder("issue"));
        Uri song = Uri.parse("file://" + dir + "/verticals/v1/assets/song.mp3");
        // Registered with the shadow media player so this source is known, with a 1000 ms duration
        // and no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(), song),
                new ShadowMediaPlayer.MediaInfo(1000, 0));
        TestIssue.Reader reader = startReader();
        reader.openIssue(dir.getPath());
        shadowOf(Looper.getMainLooper()).idle();
        // Exactly one audio item is expected in the playlist once the issue has opened.
        assertEquals(1, reader.audioPlaylistPlayer.getPlaylistSize());

        reader.onOptionsItemSelected(new RoboMenuItem(R.id.playlistActionItem));
        shadowOf(Looper.getMainLooper()).idle();
        // The playlist fragment is found by its tag and its list by id, so the only row can be
        // clicked.
        ListView list = (ListView) reader.getSupportFragmentManager().findFragmentByTag("playlist").getView()
                .findViewById(R.id.playlistList);
        assertEquals(1, list.getCount());
        list.performItemClick(null, 0, 0);
        // Clicking row 0 must make it the current playlist index.
        assertEquals(0, reader.audioPlaylistPlayer.getCurrentIndex());
    }
}

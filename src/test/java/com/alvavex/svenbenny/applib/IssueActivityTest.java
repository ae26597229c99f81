package com.alvavex.svenbenny.applib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.ListView;

import com.alvavex.svenbenny.applib.services.FavoritesService;
import com.alvavex.svenbenny.mibkit.ShadowXml;
import com.alvavex.svenbenny.mibkit.events.VerticalSelectedEvent;
import com.alvavex.svenbenny.serviceplus.FulfillmentService;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.pagesuite.umcdroid.R;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

import de.greenrobot.event.EventBus;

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

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowXml.class)
public class IssueActivityTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private HttpServer server;
    private final List<String> deviceUpdates = new ArrayList<String>();

    @After
    public void stopServer() {
        if (server != null) {
            server.stop(0);
        }
    }

    /** The reader with its two services bound, as the host binds them. */
    private TestIssue.Reader startReader() {
        Context app = RuntimeEnvironment.getApplication();
        bind(new Intent(app, FulfillmentService.class), Robolectric.buildService(FulfillmentService.class).create().get().onBind(null));
        bind(new Intent(app, FavoritesService.class), Robolectric.buildService(FavoritesService.class).create().get().onBind(null));
        TestIssue.Reader reader = Robolectric.buildActivity(TestIssue.Reader.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return reader;
    }

    static void bind(Intent intent, android.os.IBinder binder) {
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), binder);
    }

    @Test
    public void registersTheGcmIdWithTheBackend() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8090), 0);
        server.createContext("/v5/", new HttpHandler() {
            public void handle(HttpExchange exchange) throws java.io.IOException {
                if (exchange.getRequestURI().getPath().equals("/v5/device") && exchange.getRequestMethod().equals("PUT")) {
                    synchronized (deviceUpdates) {
                        deviceUpdates.add(new Scanner(exchange.getRequestBody(), "UTF-8").useDelimiter("\\A").next());
                    }
                }
                byte[] body = "{\"sharing\":{\"enabled\":true}}".getBytes("UTF-8");
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
                exchange.close();
            }
        });
        server.start();

        startReader();
        for (int i = 0; i < 500 && deviceUpdates.isEmpty(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        String id = GoogleCloudMessaging.getInstance(RuntimeEnvironment.getApplication()).register("mib-reader-sender");
        assertEquals("{\"registration_id\":\"" + id + "\"}", deviceUpdates.get(0));
    }

    @Test
    public void sharesTheCurrentVerticalThroughTheFileProvider() throws Exception {
        File dir = TestIssue.write(tmp.newFolder("issue"));
        TestIssue.Reader reader = startReader();
        reader.openIssue(dir.getPath());
        shadowOf(Looper.getMainLooper()).idle();
        VerticalSelectedEvent selected = new VerticalSelectedEvent();
        selected.mPosition = 0;
        EventBus.getDefault().post(selected);
        if (reader.shareIntent == null) {
            reader.onCreateOptionsMenu(new RoboMenu(reader));
        }

        reader.prepareShareIntent();
        List<Uri> uris = reader.shareIntent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals("content://com.pagesuite.umcdroid.provider/external" , uris.get(0).toString().substring(0, 50));
        assertTrue(uris.get(0).getPath().endsWith("vertical_0.jpg"));
        assertTrue(reader.shareIntent.getStringExtra(Intent.EXTRA_SUBJECT).endsWith(" from Demo"));
    }

    @Test
    public void playsTheIssuesAudioItemsFromThePlaylist() throws Exception {
        File dir = TestIssue.write(tmp.newFolder("issue"));
        Uri song = Uri.parse("file://" + dir + "/verticals/v1/assets/song.mp3");
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(), song),
                new ShadowMediaPlayer.MediaInfo(1000, 0));
        TestIssue.Reader reader = startReader();
        reader.openIssue(dir.getPath());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, reader.audioPlaylistPlayer.getPlaylistSize());

        reader.onOptionsItemSelected(new RoboMenuItem(R.id.playlistActionItem));
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = (ListView) reader.getSupportFragmentManager().findFragmentByTag("playlist").getView()
                .findViewById(R.id.playlistList);
        assertEquals(1, list.getCount());
        list.performItemClick(null, 0, 0);
        assertEquals(0, reader.audioPlaylistPlayer.getCurrentIndex());
    }
}

/*
 * Serves the MibSample archive from a local HTTP server and has MIBDownloadService fetch and
 * unpack it through its binder. setUp builds the archive, starts the server on a free port, sets
 * the device build fields, and creates and starts the service. Each test enqueues one url with a
 * Recorder and waits on its latch while idling the main looper. One test checks a full download's
 * progress, unpacked files and per-vertical markers; the other checks that a 404 is reported
 * through the listener and leaves no issue.xml.
 */
package com.alvavex.svenbenny.mibkit.services.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.alvavex.svenbenny.mibkit.MibSample;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
public class MIBDownloadServiceTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private HttpServer server;
    private byte[] mib;
    private ServiceController<MIBDownloadService> controller;

    /**
     * Records the listener calls the tests check. onStart sets completed and onPriorityChanged
     * stores its code in failure, and either one releases the latch. Progress values go into a
     * thread-safe list, and the flags are volatile, so the waiting test thread sees them.
     */
    static class Recorder extends MIBDownloadService.NoOpIssueListener {
        final CountDownLatch done = new CountDownLatch(1);
        final List<Long> progress = new CopyOnWriteArrayList<Long>();
        volatile boolean completed;
        volatile int failure;

        @Override
        public void onStart(String id) { completed = true; done.countDown(); }
        @Override
        public void onPriorityChanged(String id, int code) { failure = code; done.countDown(); }
        @Override
        public void onProgress(String id, long bytes, long total) { progress.add(bytes); }
    }

    @Before
    public void setUp() throws Exception {
        mib = MibSample.mib();
        // Port 0 lets the system choose a free port, which download reads back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                boolean found = exchange.getRequestURI().getPath().equals("/issue.mib");
                // A length of -1 sends the 404 with no body, while the 200 declares the exact
                // archive length.
                exchange.sendResponseHeaders(found ? 200 : 404, found ? mib.length : -1);
                if (found) {
                    exchange.getResponseBody().write(mib);
                }
                exchange.close();
            }
        });
        server.start();
        // A Kindle Fire: the service fetches the .mib through its own download manager (OkHttp)
        ShadowBuild.setManufacturer("Amazon");
        ShadowBuild.setModel("Kindle Fire");
        // Started and bound as IssueManager does
        controller = Robolectric.buildService(MIBDownloadService.class, new Intent()).create().startCommand(0, 1);
    }

    @After
    public void tearDown() {
        // Stops the server at once with no grace delay, then destroys the service.
        server.stop(0);
        controller.destroy();
    }

    private Recorder download(String path, File dir) throws Exception {
        DownloadServiceBinder binder = (DownloadServiceBinder) controller.get().onBind(new Intent());
        Recorder recorder = new Recorder();
        binder.enqueue("http://127.0.0.1:" + server.getAddress().getPort() + path, "test-agent", dir.getPath(), recorder);
        long end = System.currentTimeMillis() + 20000;
        // Waits in 20 ms slices for up to 20 seconds, idling the main looper between slices so
        // posted callbacks run. On timeout it returns anyway and the assertions fail.
        while (!recorder.done.await(20, TimeUnit.MILLISECONDS) && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        return recorder;
    }

    @Test
    public void downloadsAndUnpacksAnIssueWithProgressAndMarkers() throws Exception {
        File dir = new File(tmp.getRoot(), "my_issues/42");
        Recorder recorder = download("/issue.mib", dir);

        assertTrue(recorder.completed);
        assertEquals(0, recorder.failure);
        // The largest progress value must equal the archive length, so at least one report covers
        // every byte.
        assertEquals(Long.valueOf(mib.length), Collections.max(recorder.progress));
        assertTrue(new File(dir, "verticals/v2/assets/page.jpg").isFile());
        // Each unpacked vertical gets a .downloaded marker file.
        assertTrue(new File(dir, "verticals/v1/.downloaded").isFile());
        assertTrue(new File(dir, "verticals/v2/.downloaded").isFile());
        assertTrue(MIBDownloadService.isIssueComplete(dir.getPath() + File.separator));
    }

    @Test
    public void aMissingIssueReachesTheFailurePath() throws Exception {
        File dir = new File(tmp.getRoot(), "my_issues/43");
        Recorder recorder = download("/missing.mib", dir);

        assertFalse(recorder.completed);
        // The HTTP status arrives as the onPriorityChanged code, and completed stays false.
        assertEquals(404, recorder.failure);
        assertFalse(new File(dir, "issue.xml").exists());
    }
}

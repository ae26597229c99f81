/*
 * Exercises FulfillmentService against a local server that serves a per-test copy of sample JSON
 * files on port 8090, whose base URL must equal the app's service_plus_url. Services are bound in
 * the same order as BIND_AUTO_CREATE: the uncreated service's binder is registered, the client
 * binds, and then onCreate runs. Callbacks arrive through the main looper, so tests poll with
 * await, which sleeps and idles the looper between checks. edit rewrites a data file between
 * requests to show that the service sees the server's current answers.
 */
package com.alvavex.svenbenny.serviceplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Looper;

import com.alvavex.fulfillmentkit.model.Categories;
import com.alvavex.svenbenny.applib.IssueActivity;
import com.alvavex.svenbenny.applib.events.SwitchFragmentEvent;
import com.alvavex.svenbenny.serviceplus.pojos.CheckAccess;
import com.alvavex.svenbenny.serviceplus.pojos.Library;
import com.alvavex.svenbenny.serviceplus.pojos.ServicePlusIssue;
import com.alvavex.svenbenny.serviceplus.pojos.ServicePlusSubscription;
import com.pagesuite.umcdroid.R;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import serviceplus.server.ServicePlusServer;

/** FulfillmentService's jobs, bound as the app binds it, against the ServicePlus stand-in on service_plus_url. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowRetrofitPlatform.class)
public class FulfillmentServiceTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * A fresh copy of the sample data for each test, so edits never touch the source folder or
     * other tests.
     */
    private File data;
    private ServicePlusServer server;
    /**
     * Filled by service callbacks while await polls. library() clears it before each fetch.
     */
    private final List<Object> results = new ArrayList<Object>();

    @Before
    public void startServer() throws Exception {
        data = tmp.newFolder("data");
        // The path is relative to the working directory the tests run in.
        FileUtils.copyDirectory(new File("stubs/serviceplus/data"), data);
        server = new ServicePlusServer(data, 8090);
        server.start();
        // Fails at once if the app's configured URL does not point at this server.
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.service_plus_url), server.getBaseUrl());
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Created on bind with the real binder handed to the host, as bindService(BIND_AUTO_CREATE) does. */
    private static FulfillmentService bindThenCreate(Runnable binding) {
        Application app = RuntimeEnvironment.getApplication();
        ServiceController<FulfillmentService> service = Robolectric.buildService(FulfillmentService.class);
        // Registers the binder from onBind on the not-yet-created instance, so a bindService call
        // for this component connects to it.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, FulfillmentService.class), service.get().onBind(null));
        // The binding runs before create, so onCreate runs with a client already bound.
        binding.run();
        // create() runs onCreate on the same instance whose binder was handed out.
        return service.create().get();
    }

    private FulfillmentService bind() throws Exception {
        // A one-slot array lets the anonymous connection hand the service back to this method.
        final FulfillmentService[] bound = new FulfillmentService[1];
        final Application app = RuntimeEnvironment.getApplication();
        bindThenCreate(() -> app.bindService(new Intent(app, FulfillmentService.class), new ServiceConnection() {
            public void onServiceConnected(ComponentName name, IBinder binder) {
                bound[0] = ((FulfillmentService.LocalBinder) binder).getService();
            }

            public void onServiceDisconnected(ComponentName name) { }
        }, Context.BIND_AUTO_CREATE));
        // Being bound is not enough: the tests also wait until the config has loaded.
        await(() -> bound[0] != null && bound[0].isConfigLoaded());
        return bound[0];
    }

    /**
     * Polls up to 500 times, 10 ms apart, idling the main looper each time (about 5 s), then
     * asserts done. A timeout fails the test instead of hanging it.
     */
    private static void await(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 500 && !done.call(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.call());
    }

    private Library library(FulfillmentService service) throws Exception {
        results.clear();
        // Returns the first result the callback delivers, cast to Library.
        service.fetchLibrary(results::add, false);
        await(() -> !results.isEmpty());
        return (Library) results.get(0);
    }

    /**
     * Asserts that the text is present, so a mistyped edit fails instead of changing nothing.
     * String.replace changes every occurrence.
     */
    private void edit(String name, String from, String to) throws Exception {
        File file = new File(data, name);
        String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        assertTrue(text.contains(from));
        Files.write(file.toPath(), text.replace(from, to).getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void aFailedConfigLeavesItNullAndTheReaderShowsItsToast() throws Exception {
        // With config.json gone, the server cannot answer the config request.
        assertTrue(new File(data, "config.json").delete());
        final Reader[] reader = new Reader[1];
        // The Reader is set up inside the binding step, so its bindService call reaches the
        // registered binder before the service is created.
        FulfillmentService service = bindThenCreate(() -> reader[0] = Robolectric.buildActivity(Reader.class).setup().get());
        // The failure shows up as a toast from the reader, so the test waits until one is shown.
        await(() -> ShadowToast.getLatestToast() != null);

        assertEquals(reader[0].getString(R.string.unable_to_fetch_appconfig), ShadowToast.getTextOfLatestToast());
        // The reader stays bound even though the config failed. The service keeps a null config
        // and reports it as not loaded.
        assertTrue(reader[0].bound());
        assertNull(service.getAppConfig());
        assertFalse(service.isConfigLoaded());
    }

    @Test
    public void loadsTheConfigAndTheLibraryOfTheSignedInTokenWithoutCachedStaleness() throws Exception {
        FulfillmentService service = bind();
        // The account URL is built on the server's base URL.
        assertEquals(server.getBaseUrl() + "my_account", service.getAppConfig().getMyAccountViewUrl());

        Library anonymous = library(service);
        // Signed out, the library has three available issues and one entitlement.
        assertEquals(Arrays.asList(1L, 2L, 3L), anonymous.getAvailableIssues());
        assertEquals(Arrays.asList(1L), anonymous.getEntitlements());
        assertEquals(Arrays.asList("Seasons", "Summer"), sorted(anonymous.getCategories()));

        // With reader-token the library belongs to that account: issue 3 is listed as expired and
        // is left out of the available issues.
        service.setSessionToken("reader-token");
        Library reader = library(service);
        assertEquals(Arrays.asList(3L), reader.getExpiredProducts());
        assertEquals(Arrays.asList(1L, 2L), reader.getAvailableIssues()); // the expired issue 3 is removed
        assertEquals(Arrays.asList(1L, 2L), reader.getEntitlements());

        // Renewed on the server: the next load shows it, the HTTP cache hides nothing.
        edit("accounts.json", "\"issue_id\": 3, \"expires_at\": \"2020-", "\"issue_id\": 3, \"expires_at\": \"2098-");
        Library renewed = library(service);
        assertEquals(Arrays.asList(1L, 2L, 3L), renewed.getAvailableIssues());
        assertEquals(Arrays.asList(1L, 2L, 3L), renewed.getEntitlements());

        service.setSessionToken("subscriber-token");
        // loadLibrary hands back no result, so the test polls getLibrary until subscription 10
        // shows as active.
        service.loadLibrary();
        await(() -> service.getLibrary().getActiveSubscriptionProducts().equals(Arrays.asList(10L)));
        // The subscription entitles all three issues.
        assertEquals(Arrays.asList(1L, 2L, 3L), service.getLibrary().getEntitlements());

        // A second caller while the library is loading gets it too.
        results.clear();
        service.fetchLibrary(results::add, false);
        service.fetchLibrary(results::add, false);
        // The count reaches 2 only if each of the two callbacks is invoked once.
        await(() -> results.size() == 2);
    }

    private static List<String> sorted(List<String> list) {
        // Sorts in place and returns the same list, so the server's category order does not
        // matter.
        Collections.sort(list);
        return list;
    }

    @Test
    public void checksAccessAsTheServerNowSaysIt() throws Exception {
        FulfillmentService service = bind();
        service.fetchCheckAccess(results::add);
        await(() -> results.size() == 1);
        assertFalse(((CheckAccess) results.get(0)).getAccessRevoked());

        // Each check is a new request, so after the file changes to true the second result reports
        // access revoked.
        edit("check_access.json", "false", "true");
        service.fetchCheckAccess(results::add);
        await(() -> results.size() == 2);
        assertTrue(((CheckAccess) results.get(1)).getAccessRevoked());
    }

    @Test
    public void fetchesIssuesInChunksOfTheConfigsSizeThenSubscriptionsAndCategories() throws Exception {
        final FulfillmentService service = bind();
        // The library is loaded first. Its available issues 1, 2 and 3 are the ids fetched below.
        library(service);
        service.fetchAvailableIssues(new FulfillmentCallbacks.IssuesCallback() {
            public void onIssues(List<ServicePlusIssue> issues) { results.add(issues); }
            public void onFailure() { results.add("failed"); }
        });
        // Two results: the library from the line above and the issue list.
        await(() -> results.size() == 2);
        // With a chunk size of 2, ids 1, 2 and 3 go out as two requests, one for 1,2 and one for
        // 3.
        assertTrue(server.getRequests().containsAll(Arrays.asList("GET /v5/issues/1,2", "GET /v5/issues/3")));
        List<?> issues = (List<?>) results.get(1);
        assertEquals(3, issues.size());
        // The chunks are joined in order, so index 2 is issue 3. Its content URL is built on the
        // server's base URL.
        ServicePlusIssue autumn = (ServicePlusIssue) issues.get(2);
        assertEquals(103, autumn.getMibId());
        assertEquals(server.getBaseUrl() + "mibs/3.mib", autumn.getContentUrl());

        service.fetchAvailableSubscriptions(new FulfillmentCallbacks.SubscriptionsCallback() {
            public void onSubscriptions(List<ServicePlusSubscription> subscriptions) { results.add(subscriptions); }
            public void onFailure() { results.add("failed"); }
        });
        await(() -> results.size() == 3);
        ServicePlusSubscription yearly = (ServicePlusSubscription) ((List<?>) results.get(2)).get(0);
        // Product identifiers are looked up by store key.
        assertEquals("subscription_yearly", yearly.getProductIdentifier("google"));
        assertEquals(Arrays.asList(1L, 2L, 3L), yearly.getIssues());

        // getCategories returns an Rx observable, and toBlocking().single() waits for its one
        // value.
        Categories categories = service.getCategories().toBlocking().single();
        // The category at index 1 is Summer, which holds only issue 2.
        assertEquals("Summer", categories.getCategories().get(1).getName());
        assertEquals(Arrays.asList(2L), categories.getCategories().get(1).getIssueIds());
    }

    @Test
    public void reportsACompletedDownloadAndRegistersTheDevice() throws Exception {
        FulfillmentService service = bind();
        service.setSessionToken("reader-token");
        // The server records this call as "2/102/reader-token", built from both ids and the
        // session token.
        service.notifyDownloadCompleteWithCallback(2, 102, new FulfillmentCallbacks.DownloadCallback() {
            public void onSuccess() { results.add("downloaded"); }
            public void onFailure() { results.add("failed"); }
        });
        // Both requests are in flight at once, and their callbacks may come in either order, hence
        // containsAll.
        service.updateRegistrationId("device-1", new FulfillmentCallbacks.RegistrationCallback() {
            public void onSuccess() { results.add("registered"); }
            public void onFailure() { results.add("failed"); }
        });
        await(() -> results.size() == 2);

        assertTrue(results.containsAll(Arrays.asList("downloaded", "registered")));
        assertEquals(Arrays.asList("2/102/reader-token"), server.getCompletedDownloads());
        assertEquals(Arrays.asList("device-1"), server.getRegistrationIds());
    }

    /** The reader shell, which binds FulfillmentService and toasts a failed config. */
    public static class Reader extends IssueActivity {
        /**
         * Empty bodies, because these tests use only the activity's binding and its toast.
         */
        protected void openVertical(String article, int pageNumber) { }
        public void onEventMainThread(SwitchFragmentEvent event) { }
        /**
         * Exposes the activity's fulfillmentBound flag to tests in this package.
         */
        boolean bound() { return fulfillmentBound; }
    }
}

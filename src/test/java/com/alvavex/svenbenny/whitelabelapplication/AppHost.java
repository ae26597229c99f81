package com.alvavex.svenbenny.whitelabelapplication;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import com.alvavex.svenbenny.applib.services.FavoritesService;
import com.alvavex.svenbenny.mibkit.services.download.MIBDownloadService;
import com.alvavex.svenbenny.serviceplus.FulfillmentService;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import de.greenrobot.event.EventBus;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import serviceplus.server.ServicePlusServer;

/**
 * The host's part of the app's start: the ServicePlus stand-in on service_plus_url (port 8090) with a copy
 * of its sample data, the app's services handed to bindService, the manifest's launcher activity, and
 * time for the main looper and the background work.
 */
abstract class AppHost {

    /**
     * Each test gets a fresh folder, deleted afterwards, so no test sees another's files.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    protected File data;
    protected ServicePlusServer server;
    protected ActivityController<? extends Activity> controller;

    @Before
    public void copyData() throws Exception {
        data = tmp.newFolder("data");
        // Tests change this copy (see edit), never the sample data in stubs, so every test starts
        // from the same files.
        FileUtils.copyDirectory(new File("stubs/serviceplus/data"), data);
        // FileProvider keeps the roots of an earlier test's app folders
        Field roots = android.support.v4.content.FileProvider.class.getDeclaredField("sCache");
        // The cache is a static map, so it outlives the Robolectric application that filled it.
        roots.setAccessible(true);
        ((java.util.Map<?, ?>) roots.get(null)).clear();
        // and a new process starts without the singletons an earlier test's app left
        for (Class<?> type : new Class<?>[] {IssueManager.class, PurchaseManager.class, PurchaseController.class, LoadingDialog.class, LoginDialogManager.class}) {
            reset(type);
        }
    }

    /**
     * Clears every static field whose type is the class itself, the singleton slot. A registered
     * instance is taken off the default EventBus first, so it no longer receives the next test's
     * events. Fields of other types are left as they are.
     */
    static void reset(Class<?> type) throws Exception {
        for (Field field : type.getDeclaredFields()) {
            if (field.getType() == type && java.lang.reflect.Modifier.isStatic(field.getModifiers())) {
                field.setAccessible(true);
                if (field.get(null) != null && EventBus.getDefault().isRegistered(field.get(null))) {
                    EventBus.getDefault().unregister(field.get(null));
                }
                field.set(null, null);
            }
        }
    }

    @After
    public void stopApp() throws Exception {
        // The finally block runs even if destroying the activity throws, so the port is always
        // freed for the next test's startServer.
        try {
            if (controller != null) {
                controller.pause().stop().destroy();
            }
        } finally {
            // Cleared again after destroy, not only before each test, so an instance touched while
            // the activity shut down does not outlive this test.
            reset(IssueManager.class);
            if (server != null) {
                server.stop();
            }
        }
    }

    /** Starts the stand-in, binds the services, launches the app (with the intent's data, if any) and waits for the library. */
    WhiteLabelActivity startApp(Intent intent) throws Exception {
        server = startServer(data);
        bindServices();
        controller = launch(intent);
        // Waits up to about 10 s for the sample library's four visible products. startApp goes on
        // either way; tests assert what they need.
        settle(() -> IssueManager.getInstance().getProducts().getVisibleProducts().size() == 4);
        return (WhiteLabelActivity) controller.get();
    }

    /** Launches the manifest's launcher activity, by the manifest's launcher intent (with the given intent's data, if any). */
    static ActivityController<? extends Activity> launch(Intent intent) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        if (intent != null) {
            // setComponent changes and returns the caller's intent: its action, data and extras
            // stay, and only the component becomes the launcher's.
            launch = intent.setComponent(launch.getComponent());
        }
        // The class comes from the manifest, so the test follows whichever activity the manifest
        // marks as launcher.
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() takes the activity through create, start, postCreate, resume and visible.
        return Robolectric.buildActivity(launcher, launch).setup();
    }

    static final Class<?>[] SERVICES = {FulfillmentService.class, FavoritesService.class, MIBDownloadService.class};

    static ServicePlusServer startServer(File data) throws Exception {
        // Up to 601 attempts 100 ms apart, about 60 s, while the port is busy. After that the last
        // BindException is thrown.
        for (int i = 0; ; i++) {
            try {
                ServicePlusServer server = new ServicePlusServer(data, 8090);
                server.start();
                return server;
            } catch (java.net.BindException busy) {
                if (i == 600) {
                    throw busy;
                }
                Thread.sleep(100); // another test's stand-in still holds the port
            }
        }
    }

    /** Hands bindService the real services' binders, as the device does. */
    static void bindServices() {
        Application app = RuntimeEnvironment.getApplication();
        for (Class<?> type : SERVICES) {
            Intent intent = new Intent(app, type);
            // Each service is created as the system would create it, and its own onBind binder is
            // the one handed back. So the app talks to the real service code when it binds to this
            // component.
            Service service = Robolectric.buildService(type.asSubclass(Service.class), intent).create().get();
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), service.onBind(intent));
        }
    }

    /** Runs the main looper while background work goes on, until done (or about 10 s). */
    static boolean settle(Callable<Boolean> done) throws Exception {
        // The looper idles before each check, so work posted to the main thread runs. 1000 rounds
        // with 10 ms sleeps give about 10 s. On timeout this returns false without failing; await
        // turns that into a failed assertion.
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.call()) {
                return true;
            }
            Thread.sleep(10);
        }
        return false;
    }

    static void await(Callable<Boolean> done) throws Exception {
        assertTrue(settle(done));
    }

    /**
     * Asserts the text is present, so a changed sample file fails here instead of leaving the file
     * as it was. Every occurrence is replaced, in this test's copy only.
     */
    void edit(String name, String from, String to) throws Exception {
        File file = new File(data, name);
        String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        assertTrue(text.contains(from));
        Files.write(file.toPath(), text.replace(from, to).getBytes(StandardCharsets.UTF_8));
    }

    static ProductInfo product(long id) {
        return IssueManager.getInstance().getProducts().findProductByIdAndType(id, 0);
    }
}

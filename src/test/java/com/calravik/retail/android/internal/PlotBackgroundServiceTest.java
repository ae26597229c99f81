/*
 * Runs PlotBackgroundService under Robolectric against a local PlotServer whose rules come from a
 * JSON file in a per-test temporary folder. Each test drives checks through check(), which
 * simulates a GPS position, sends the alarm's action intent and pumps the main looper until the
 * service logs one more finished check. The tests then read three places: the events the server
 * received, the notifications posted to the NotificationManager, and the SDK's database, which
 * they open through a new Sdk. Tests may rewrite the rules file with serve() between checks and
 * expect the next check to see the change. A test may also rebuild the service to show that state
 * survives a new instance.
 */
package com.calravik.retail.android.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import com.calravik.retail.android.FilterableNotification;
import com.calravik.retail.android.NotificationFilter;
import com.calravik.retail.android.PlotBackgroundService;
import com.calravik.retail.android.internal.model.GeofenceRule;
import com.calravik.retail.android.internal.util.ActionNames;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.pagesuite.umcdroid.R;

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
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileReader;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import plotserver.server.PlotServer;

/**
 * The SDK run as the host runs it: PlotBackgroundService started with its alarm's and its notifications' intents,
 * the position from the LocationManager, and the server stand-in with its sample rules ("welcome" on entering and
 * "goodbye" on leaving, both within 200 m of 52N 4E) at the settings' base URL and API key.
 */
@RunWith(RobolectricTestRunner.class)
public class PlotBackgroundServiceTest {
    /**
     * A new folder for each test; it holds the server's data directory, into which serve() writes
     * notifications.json.
     */
    @Rule
    public final TemporaryFolder data = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();
    private PlotServer server;
    private ServiceController<PlotBackgroundService> service;
    /**
     * Raised before each startCommand, so every start of the service gets a new id; the first
     * start gets 1.
     */
    private int startId;

    @Before
    public void start() throws Exception {
        // The rules file is written before the server is built on the same folder.
        serve("welcome", "goodbye");
        // The port comes from the base URL string resource and the key from the API key resource,
        // so the server and the SDK's settings agree on both.
        server = new PlotServer(data.getRoot(), URI.create(app.getString(R.string.plot_base_url)).getPort(),
                app.getString(R.string.plot_api_key));
        server.start();
        // Grants the permission and enables the GPS provider so the service may read the position
        // that check() simulates.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // Only created here; every check delivers its own start command.
        service = Robolectric.buildService(PlotBackgroundService.class).create();
    }

    @After
    public void stop() {
        // The next test's server binds the same port from the resources.
        server.stop();
    }

    /** Has the server answer the rules of these ids: the sample's, or "offer", a copy of welcome. */
    private void serve(String... ids) throws Exception {
        // Read relative to the working directory.
        JsonArray sample = JsonParser.parseReader(new FileReader("stubs/plotserver/data/notifications.json")).getAsJsonArray();
        // Only the id and the message change, so offer keeps the first rule's place, range and
        // trigger and matches wherever that rule does.
        JsonObject offer = sample.get(0).getAsJsonObject().deepCopy();
        offer.addProperty("id", "offer");
        offer.addProperty("message", "Today's offer");
        sample.add(offer);
        JsonArray rules = new JsonArray();
        for (JsonElement rule : sample) {
            // Keeps the sample's order; ids not in the sample are skipped, and a repeated id adds
            // nothing twice.
            if (Arrays.asList(ids).contains(rule.getAsJsonObject().get("id").getAsString())) {
                rules.add(rule);
            }
        }
        // Overwrites any earlier rules file, so the server answers only these rules from now on.
        Files.write(new File(data.getRoot(), "notifications.json").toPath(), rules.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** Puts the device metresNorth of the rules and runs the check of the alarm's intent until the service logs it done. */
    private void check(double metresNorth) throws InterruptedException {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        // The latitude sits 0.0089879 degrees north per 1000 m, since Sdk.lat uses 111260 m per
        // degree.
        location.setLatitude(Sdk.lat(metresNorth));
        location.setLongitude(4);
        location.setAccuracy(10);
        location.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        // The count is taken before the start, so only this check's log line can raise it.
        int done = checksDone();
        // The same resolved action that the scheduled alarm carries (see the first test).
        service.withIntent(new Intent(ActionNames.resolve(app, "plot.internal.location_request"))).startCommand(0, ++startId);
        // At most 500 rounds of 10 ms, about 5 s; idling the main looper between sleeps lets
        // callbacks posted to it run while background work goes on.
        for (int i = 0; i < 500 && checksDone() == done; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // Fails if the check did not finish in time, and also if more than one check finished.
        assertEquals(done + 1, checksDone());
    }

    private static int checksDone() {
        int done = 0;
        // Counts only exact "Location check done." messages under the service's tag.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Plot/PlotBackgroundService")) {
            done += item.msg.equals("Location check done.") ? 1 : 0;
        }
        return done;
    }

    /** The messages of the notifications posted, in alphabetical order. */
    private List<String> posted() {
        List<String> messages = new ArrayList<>();
        // Every posted notification must carry tickerText, which is read as the rule's message.
        for (Notification n : shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
            messages.add(n.tickerText.toString());
        }
        // Sorting makes the assertions independent of the order of posting.
        Collections.sort(messages);
        return messages;
    }

    private List<String> eventTypes() {
        List<String> types = new ArrayList<>();
        // Event types in the order the server holds them.
        for (JsonObject event : server.getEvents()) {
            types.add(event.get("type").getAsString());
        }
        return types;
    }

    @Test
    public void aCheckSendsTheEventsStoresTheRulesAndSchedulesTheNext() throws Exception {
        // 1000 m north is outside the 200 m of both rules.
        check(1000);

        JsonObject event = server.getEvents().get(0);
        assertEquals("location_acquired", event.get("type").getAsString());
        // The longitude prints as "4.0" because it is formatted from a double.
        assertEquals(Sdk.lat(1000) + ",4.0", event.getAsJsonObject("data").get("location").getAsString());
        List<String> rules = new ArrayList<>();
        // Each stored rule is reduced to "id cooldownCount"; welcome has one cooldown and goodbye
        // has none.
        for (GeofenceRule rule : new Sdk().geofences.loadNotifications(true)) {
            rules.add(rule.getId() + " " + rule.getCooldowns().size());
        }
        Collections.sort(rules);
        assertEquals("[goodbye 0, welcome 1]", rules.toString());
        ShadowAlarmManager.ScheduledAlarm next = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm();
        assertEquals(ActionNames.resolve(app, "plot.internal.location_request"), shadowOf(next.operation).getSavedIntent().getAction());
        assertEquals(PlotBackgroundService.class.getName(), shadowOf(next.operation).getSavedIntent().getComponent().getClassName());
        // Elapsed realtime is in milliseconds, so this gives whole seconds until the next check.
        long seconds = (next.triggerAtTime - SystemClock.elapsedRealtime()) / 1000;
        assertTrue(seconds + " s", seconds >= 30 && seconds <= 600);
    }

    @Test
    public void aRulePostsOnceAndNotInItsCooldownTheExitRuleOnEachLeaving() throws Exception {
        check(0);     // entering: welcome
        check(50);    // still inside: nothing
        assertEquals("[Welcome to the store]", posted().toString());
        check(1000);  // leaving: goodbye
        assertEquals("[Thanks for visiting, Welcome to the store]", posted().toString());
        check(0);     // back inside, welcome in its hour of cooldown: nothing
        // Only the count is checked: the two earlier notifications remain and none is added.
        assertEquals(2, posted().size());
        check(1000);  // leaving again: goodbye
        assertEquals("[Thanks for visiting, Thanks for visiting, Welcome to the store]", posted().toString());
    }

    @Test
    public void aTapOpensTheRulesLinkAndTheNextCheckSendsTheView() throws Exception {
        check(0);
        Notification welcome = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0);
        // Delivers the notification's content intent to the service, as a tap would.
        service.withIntent(shadowOf(welcome.contentIntent).getSavedIntent()).startCommand(0, ++startId);

        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://example.com/welcome", opened.getDataString());
        // The view is not reported at the tap; it waits for the next check.
        assertFalse(eventTypes().contains("notification_viewed"));
        check(0);
        // The view event is found by its position among the event types.
        JsonObject viewed = server.getEvents().get(eventTypes().indexOf("notification_viewed"));
        assertEquals("welcome", viewed.getAsJsonObject("data").get("notification_id").getAsString());
    }

    @Test
    public void withoutAnApiKeyNothingIsSentAndTheCheckCompletes() throws Exception {
        new Sdk().settings.setPublicKey("");
        check(0);     // done, as check() asserts

        assertEquals(0, server.getEvents().size());
        assertEquals(0, posted().size());
    }

    @Test
    public void aRuleTheServerNoLongerAnswersIsRemovedAndDoesNotPost() throws Exception {
        check(1000);  // both rules stored
        // From now on the server answers goodbye only.
        serve("goodbye");
        check(0);     // at welcome's place: nothing

        assertEquals(0, posted().size());
        // An empty result means the rule that is no longer served was deleted from the store.
        assertTrue(new Sdk().geofences.findByRemoteId("welcome").isEmpty());
    }

    @Test
    public void cooldownsAndUnsentEventsOutliveTheService() throws Exception {
        check(0);     // entering: welcome, then a tap
        Notification welcome = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0);
        service.withIntent(shadowOf(welcome.contentIntent).getSavedIntent()).startCommand(0, ++startId);
        // A new instance has only what the SDK persisted, so the cooldown and the pending view
        // must come from storage.
        service = Robolectric.buildService(PlotBackgroundService.class).create();
        check(1000);  // leaving: goodbye, and the view is sent
        assertTrue(eventTypes().contains("notification_viewed"));
        // A second rebuild; welcome's cooldown must still hold after it.
        service = Robolectric.buildService(PlotBackgroundService.class).create();
        check(0);     // back inside, welcome in its cooldown: nothing

        assertEquals("[Thanks for visiting, Welcome to the store]", posted().toString());
    }

    /** The app's filter, declared for the test: it keeps the offer only. */
    public static class OfferOnly extends NotificationFilter {
        @Override
        public List<FilterableNotification> filterNotifications(List<FilterableNotification> notifications) {
            List<FilterableNotification> kept = new ArrayList<>();
            for (FilterableNotification notification : notifications) {
                // Ids are compared exactly.
                if (notification.getId().equals("offer")) {
                    kept.add(notification);
                }
            }
            return kept;
        }
    }

    @Test
    public void theAppsFilterGetsTheMatchesAndOnlyThoseItKeepsArePosted() throws Exception {
        serve("welcome", "offer");
        // Without this registration the SDK would find no filter service to start.
        shadowOf(app.getPackageManager()).addServiceIfNotPresent(new ComponentName(app, OfferOnly.class));
        check(0);
        // Nothing is posted yet, because the matches went to the filter first.
        assertEquals(0, posted().size());

        // The first started service is the SDK's request to the filter; it must run before the
        // filter's reply exists.
        Robolectric.buildService(OfferOnly.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        // The filter's reply goes back to PlotBackgroundService, which then posts only what the
        // filter kept.
        service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, ++startId);
        assertEquals("[Today's offer]", posted().toString());
    }
}

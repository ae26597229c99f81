/*
 * Builds the SDK's real SQLite-backed stores on the Robolectric application and fills the other
 * collaborators itself. One object serves as clock, beacon store, sent-notification store,
 * display, trigger history, event tracker and identity. Tests move the clock through the time
 * field and read what the SDK did through shown and triggers. Its static helpers turn metres north
 * into coordinates, locations and geofence rules, always at longitude 4.
 */
package com.calravik.retail.android.internal;

import android.content.Context;
import android.location.Location;

import com.calravik.retail.android.FilterableNotification;
import com.calravik.retail.android.Geotrigger;
import com.calravik.retail.android.SentNotification;
import com.calravik.retail.android.internal.data.BeaconStore;
import com.calravik.retail.android.internal.data.EventTracker;
import com.calravik.retail.android.internal.data.IdentityProvider;
import com.calravik.retail.android.internal.data.NotificationDisplay;
import com.calravik.retail.android.internal.data.SentNotificationStore;
import com.calravik.retail.android.internal.data.TriggerHistory;
import com.calravik.retail.android.internal.database.DatabaseHelper;
import com.calravik.retail.android.internal.database.NotificationStore;
import com.calravik.retail.android.internal.database.NotificationStore2;
import com.calravik.retail.android.internal.database.SqliteSettings;
import com.calravik.retail.android.internal.location.BasicMatchingService;
import com.calravik.retail.android.internal.model.BeaconRule;
import com.calravik.retail.android.internal.model.Cooldown;
import com.calravik.retail.android.internal.model.Coordinates;
import com.calravik.retail.android.internal.model.GeoPoint;
import com.calravik.retail.android.internal.model.GeofenceRule;
import com.calravik.retail.android.internal.service.Clock;
import com.calravik.retail.android.internal.services.PreferencesServiceStateStore;
import com.calravik.retail.android.internal.services.SystemPhoneStateDao;
import com.calravik.retail.android.internal.util.GeotriggerFactory;
import com.calravik.retail.android.internal.util.NotificationFactory;
import com.calravik.retail.android.internal.util.Optional;
import com.calravik.retail.android.internal.util.Optionals;
import com.calravik.retail.android.internal.util.Present;

import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The SDK's stores on a fresh database, with a settable clock and stand-ins for the parts that have no
 * implementation yet. Places are given in metres north of 52N 4E.
 */
class Sdk implements Clock, BeaconStore, SentNotificationStore, NotificationDisplay, TriggerHistory, EventTracker, IdentityProvider {
    final Context context = RuntimeEnvironment.getApplication();
    /**
     * Opened on the application's context, so a new Sdk reads what an earlier one or the service
     * stored in the same test.
     */
    final DatabaseHelper db = new DatabaseHelper(context);
    /**
     * Built with this object as its clock.
     */
    final NotificationStore2 history = new NotificationStore2(this, db);
    final NotificationStore geofences = new NotificationStore(history, db);
    /**
     * Combines the database with a SharedPreferences store named "state".
     */
    final SqliteSettings settings = new SqliteSettings(db, new PreferencesServiceStateStore(context, "state"), context, "legacy");
    final Set<BeaconRule> beacons = new HashSet<>();
    /**
     * Collects each notification passed to display, in order.
     */
    final List<FilterableNotification> shown = new ArrayList<>();
    /**
     * Maps a cooldown id to the time it last fired; record writes to it, and tests may also put
     * entries directly.
     */
    final Map<String, Long> triggers = new HashMap<>();
    /**
     * Milliseconds; now, currentDate and elapsedRealtime all return this same number.
     */
    long time = 1700000000000L;

    BasicMatchingService matching() {
        // The same object is passed for each role it implements; three of the arguments are null.
        return new BasicMatchingService(this, geofences, this, history, null, this, null, null, this, this, settings, this,
                new SystemPhoneStateDao(context), this, new NotificationFactory(settings), new GeotriggerFactory(), context);
    }

    static double lat(double metresNorth) {
        // Uses 111260 m per degree of latitude; for example, 1000 m gives 52 + 1000 / 111260 ≈
        // 52.0089879.
        return 52 + metresNorth / 111260;
    }

    static GeoPoint at(double metresNorth, float accuracy) {
        return new GeoPoint(lat(metresNorth), 4, accuracy);
    }

    static Location location(double metresNorth, float accuracy) {
        Location l = new Location("test");
        l.setLatitude(lat(metresNorth));
        l.setLongitude(4);
        l.setAccuracy(accuracy);
        return l;
    }

    /**
     * The message is "msg " + id, the range is in metres, and the other arguments are empty lists,
     * an empty string or false.
     */
    static GeofenceRule geofence(String id, double metresNorth, int range, boolean exit, int dwellMinutes, Cooldown... cooldowns) {
        return new GeofenceRule(id, new Coordinates(lat(metresNorth), 4), "msg " + id, Collections.emptyList(), "",
                range, exit, dwellMinutes, Arrays.asList(cooldowns), false, false, false,
                Collections.emptyList(), Collections.emptyList());
    }

    /**
     * A new Calendar on every call, so callers cannot change the shared time.
     */
    @Override public Calendar now() { Calendar c = Calendar.getInstance(); c.setTimeInMillis(time); return c; }
    @Override public Date currentDate() { return new Date(time); }
    @Override public long elapsedRealtime() { return time; }

    @Override public Set<BeaconRule> getBeacons() { return beacons; }
    /**
     * Always empty, even for a beacon held in beacons.
     */
    @Override public Optional<BeaconRule> findBeacon(String id) { return Optionals.empty(); }
    @Override public void setBeaconPending(String id, boolean pending) { }

    @Override public void clear() { }
    /**
     * Sent notifications are not kept, so find always answers empty.
     */
    @Override public void addSentNotification(FilterableNotification notification, long time) { }
    @Override public void addSentGeotrigger(Geotrigger geotrigger, long time) { }
    @Override public void setHandled(String matchId, long time) { }
    @Override public void setOpened(String matchId, long time) { }
    @Override public Optional<SentNotification> find(String matchId) { return Optionals.empty(); }

    @Override public void display(FilterableNotification n, boolean landingPage, boolean applink) { shown.add(n); }
    @Override public void cancelAll() { }

    /**
     * An id that was never recorded gives an empty Optional.
     */
    @Override public Optional<Long> getLastTrigger(String id) { return triggers.containsKey(id) ? new Present<>(triggers.get(id)) : Optionals.<Long>empty(); }
    @Override public void record(String id, long time) { triggers.put(id, time); }

    @Override public void track(String userId, String type, Date time, Map<String, String> data) { }
    /**
     * Every event gets the same fixed user id.
     */
    @Override public String getUserId() { return "user"; }
}

/*
 * Builds the SDK's object graph once in onCreate, then routes each start intent by its action to
 * either the location service or the matching service. Each action is a package-qualified name
 * from ActionNames.resolve, and an unknown or missing action does nothing. The same matching
 * service is also passed to the location service and receives the results the app's
 * NotificationFilter and GeotriggerHandler send back. Each start returns START_NOT_STICKY, so a
 * killed service is not restarted just to get a null intent.
 */
package com.calravik.retail.android;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.location.LocationManager;
import android.os.IBinder;

import com.calravik.retail.android.internal.database.DatabaseHelper;
import com.calravik.retail.android.internal.database.EventStore;
import com.calravik.retail.android.internal.database.LocationHistoryStore;
import com.calravik.retail.android.internal.database.NotificationHistoryStore;
import com.calravik.retail.android.internal.database.NotificationStore;
import com.calravik.retail.android.internal.database.NotificationStore2;
import com.calravik.retail.android.internal.database.SqliteSettings;
import com.calravik.retail.android.internal.location.BackgroundTaskQueue;
import com.calravik.retail.android.internal.location.BasicLocationService;
import com.calravik.retail.android.internal.location.BasicMatchingService;
import com.calravik.retail.android.internal.location.RequestIntervalCalculator;
import com.calravik.retail.android.internal.location.StatusNotifier;
import com.calravik.retail.android.internal.network.EventSender;
import com.calravik.retail.android.internal.network.HttpTransport;
import com.calravik.retail.android.internal.services.NoBeacons;
import com.calravik.retail.android.internal.services.PreferencesServiceStateStore;
import com.calravik.retail.android.internal.services.ServerSync;
import com.calravik.retail.android.internal.services.ServicePendingIntents;
import com.calravik.retail.android.internal.services.SystemAlarmScheduler;
import com.calravik.retail.android.internal.services.SystemDevice;
import com.calravik.retail.android.internal.services.SystemLocationDao;
import com.calravik.retail.android.internal.services.SystemNotificationDisplay;
import com.calravik.retail.android.internal.services.SystemPhoneStateDao;
import com.calravik.retail.android.internal.services.SystemTime;
import com.calravik.retail.android.internal.services.ViewIntents;
import com.calravik.retail.android.internal.util.ActionNames;
import com.calravik.retail.android.internal.util.Completion;
import com.calravik.retail.android.internal.util.GeotriggerFactory;
import com.calravik.retail.android.internal.util.Log2;
import com.calravik.retail.android.internal.util.NotificationFactory;
import com.pagesuite.umcdroid.R;

/**
 * The SDK's service, which builds its objects and runs them from two intents: the location alarm
 * (action &lt;package&gt;.plot.internal.location_request) checks the location, sends the events and loads the
 * rules from the server, matches them and schedules the next alarm; a tap on one of its notifications
 * (action &lt;package&gt;.plot.internal.clicked_notification) opens it. The app's NotificationFilter and
 * GeotriggerHandler send their results back with the actions &lt;package&gt;.plot.internal.filtered_notifications
 * and &lt;package&gt;.plot.internal.handled_geotriggers. The server's base URL and API key are
 * the settings plot_base_url and plot_api_key.
 */
public class PlotBackgroundService extends Service {
    /**
     * Given to HttpTransport together with the app name from SystemPhoneStateDao.
     */
    private static final String PLOT_VERSION = "1.0";

    /**
     * Both services are built in onCreate, which runs before any onStartCommand, so they are set
     * by the time an intent is handled.
     */
    private BasicLocationService locationService;
    private BasicMatchingService matchingService;

    @Override
    public void onCreate() {
        super.onCreate();

        // each store adds its tables to the helper, so all of them are made before the database is first opened
        DatabaseHelper database = new DatabaseHelper(this);
        // One clock is shared by the history store, event sender, location DAO, alarm scheduler,
        // interval calculator and both services, so they read time the same way.
        SystemTime clock = new SystemTime();
        NotificationStore2 notificationHistory = new NotificationStore2(clock, database);
        // Takes notificationHistory, so that store has to be made first.
        NotificationStore geofences = new NotificationStore(notificationHistory, database);
        LocationHistoryStore locationHistory = new LocationHistoryStore(database);
        SqliteSettings settings = new SqliteSettings(database, new PreferencesServiceStateStore(this, "plot_state"), this, "plot");
        BackgroundTaskQueue taskQueue = new BackgroundTaskQueue(database, this);
        NotificationHistoryStore history = new NotificationHistoryStore(database);
        EventStore events = new EventStore(database);

        // Set before SystemDevice, ServerSync and the services are built from settings, so none of
        // them gets settings without the key.
        settings.setPublicKey(getString(R.string.plot_api_key));

        SystemDevice device = new SystemDevice(settings, this);
        // The same instance goes to both services, so matching and locating share one beacon
        // source.
        NoBeacons beacons = new NoBeacons();
        ViewIntents viewIntents = new ViewIntents(this);
        ServicePendingIntents pendingIntents = new ServicePendingIntents(this);
        SystemPhoneStateDao phoneState = new SystemPhoneStateDao(this);
        // The base URL comes from the string resource plot_base_url; this one ServerSync instance
        // is passed to both services.
        ServerSync serverSync = new ServerSync(new EventSender(new HttpTransport(PLOT_VERSION, phoneState.getAppName()), clock, device,
                getString(R.string.plot_base_url)), geofences, settings, events, this);

        // history is passed in four parameter positions and viewIntents in two, so one object
        // fills several roles here.
        matchingService = new BasicMatchingService(device, geofences, beacons, notificationHistory, history, history,
                viewIntents, viewIntents, new SystemNotificationDisplay(this, (NotificationManager) getSystemService(NOTIFICATION_SERVICE), pendingIntents),
                clock, settings, serverSync, phoneState, history, new NotificationFactory(settings), new GeotriggerFactory(), this);

        // Built after matchingService because it takes that instance; serverSync is given in two
        // parameter positions.
        locationService = new BasicLocationService(
                new SystemLocationDao((LocationManager) getSystemService(LOCATION_SERVICE), clock, this),
                beacons, serverSync, device, clock,
                new SystemAlarmScheduler((AlarmManager) getSystemService(ALARM_SERVICE), clock), pendingIntents,
                locationHistory, settings,
                new RequestIntervalCalculator(locationHistory, geofences, device, settings, history, clock),
                serverSync, matchingService, taskQueue,
                new StatusNotifier() {
                    @Override
                    public void notifyStatus(int status) {
                        // Only ACQUIRED is logged as success; any other status is logged as
                        // failure to get a location.
                        Log2.log(PlotBackgroundService.this, "Plot/PlotBackgroundService", status == ACQUIRED ? "Location acquired again." : "Location could not be acquired.");
                    }
                }, this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent gives a null action, which matches no branch because each one calls equals
        // on the resolved name.
        String action = intent == null ? null : intent.getAction();

        if (ActionNames.resolve(this, "plot.internal.location_request").equals(action)) {
            // Starts a location check with false as the second argument; the completion only logs,
            // so nothing here waits on the result.
            locationService.startLocating(new Completion() {
                @Override
                public void complete() {
                    Log2.log(PlotBackgroundService.this, "Plot/PlotBackgroundService", "Location check done.");
                }
            }, false);
        } else if (ActionNames.resolve(this, "plot.internal.clicked_notification").equals(action)) {
            // Missing landingPage or applink extras default to false.
            matchingService.onNotificationOpened(intent.<FilterableNotification>getParcelableExtra("notification"),
                    intent.<PendingIntent>getParcelableExtra("pendingIntent"),
                    intent.getBooleanExtra("landingPage", false), intent.getBooleanExtra("applink", false));
        } else if (ActionNames.resolve(this, "plot.internal.filtered_notifications").equals(action)) {
            // Passes the notifications the filter kept and the full list it was given, in the
            // extras NotificationFilter fills.
            matchingService.onNotificationsProcessed(intent.<FilterableNotification>getParcelableArrayListExtra("notifications"),
                    intent.<FilterableNotification>getParcelableArrayListExtra("originalNotifications"));
        } else if (ActionNames.resolve(this, "plot.internal.handled_geotriggers").equals(action)) {
            // Same pairing for geotriggers: the handled ones and the original list from
            // GeotriggerHandler.
            matchingService.onGeotriggersProcessed(intent.<Geotrigger>getParcelableArrayListExtra("geotriggers"),
                    intent.<Geotrigger>getParcelableArrayListExtra("originalGeotriggers"));
        }

        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means the service can only be started, not bound.
        return null;
    }
}

/*
 * Matches stored geofence and beacon rules against each location and beacon update, then shows the
 * resulting notifications and geotriggers directly or hands them in batches to integrator-supplied
 * services. onLocationAndBeaconsUpdate tests every rule, sorts matches into entering, exit and
 * dwelling sets, adds exit rules that stopped matching and dwelling rules whose delay has passed,
 * then passes an ordered list to dispatchMatches. dispatchMatches applies per-rule cooldowns and
 * the app-level cooldown. Shared state lives in notificationHistory (entered, dwelling and
 * has-to-leave ids), triggerHistory (cooldown timestamps) and the settings' last match timestamp.
 * Batches handed to an integrator service are flagged offered or pending; onNotificationsProcessed
 * and onGeotriggersProcessed record the outcome and clear those flags.
 */
package com.calravik.retail.android.internal.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.calravik.retail.android.FilterableNotification;
import com.calravik.retail.android.Geotrigger;
import com.calravik.retail.android.GeotriggerHandler;
import com.calravik.retail.android.NotificationFilter;
import com.calravik.retail.android.SentNotification;
import com.calravik.retail.android.internal.storage.BeaconExtrasDao;
import com.calravik.retail.android.internal.data.BeaconStore;
import com.calravik.retail.android.internal.service.Clock;
import com.calravik.retail.android.internal.data.ClassRegistry;
import com.calravik.retail.android.internal.data.EventTracker;
import com.calravik.retail.android.internal.data.GeofenceStore;
import com.calravik.retail.android.internal.data.IdentityProvider;
import com.calravik.retail.android.internal.data.NotificationDisplay;
import com.calravik.retail.android.internal.data.SentNotificationStore;
import com.calravik.retail.android.internal.service.Settings2;
import com.calravik.retail.android.internal.data.TriggerHistory;
import com.calravik.retail.android.internal.data.ViewedStore;
import com.calravik.retail.android.internal.services.DeepLinkHandler;
import com.calravik.retail.android.internal.services.UrlOpener;
import com.calravik.retail.android.internal.service.api.BeaconReading;
import com.calravik.retail.android.internal.model.BeaconRule;
import com.calravik.retail.android.internal.model.Cooldown;
import com.calravik.retail.android.internal.model.Coordinates;
import com.calravik.retail.android.internal.model.DwellingNotification;
import com.calravik.retail.android.internal.model.GeofenceRule;
import com.calravik.retail.android.internal.model.GeoPoint;
import com.calravik.retail.android.internal.util.ActionNames;
import com.calravik.retail.android.internal.util.GeoUtils;
import com.calravik.retail.android.internal.util.GeotriggerFactory;
import com.calravik.retail.android.internal.util.Log2;
import com.calravik.retail.android.internal.util.NotificationDelivery;
import com.calravik.retail.android.internal.util.NotificationFactory;
import com.calravik.retail.android.internal.util.Optional;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

/**
 * Basic implementation of the matching service. Matches geofence and beacon rules against the
 * current position and the visible beacons, applies cooldowns and app level cooldowns, and sends
 * the resulting notifications and geotriggers either directly or through the integrator's
 * notification filter and geotrigger handler.
 *
 * Once a notification has to be shown it will be passed to the notificationPresenter.
 * If the notification is tapped the intent is fired.
 */
public final class BasicMatchingService implements MatchListener {
    /**
     * Last trigger time per cooldown id. isInCooldown reads it; it is written only when a
     * notification is recorded as sent or a geotrigger as handled.
     */
    private final TriggerHistory triggerHistory;
    private final IdentityProvider identityProvider;

    private final BeaconStore beaconStore;
    private final GeofenceStore geofenceStore;
    /**
     * Whatever its type name, this holds the entered, dwelling and has-to-leave id sets and the
     * segmentation history that drive the matching pipeline.
     */
    private final BeaconExtrasDao notificationHistory;
    private final ViewedStore viewedStore;
    /**
     * Keeps sent notifications and geotriggers with their sent, opened and handled times; looked
     * up by match id for the broadcasts.
     */
    private final SentNotificationStore sentNotificationStore;
    private final UrlOpener urlOpener;

    private final DeepLinkHandler deepLinkHandler;
    private final EventTracker eventTracker;
    private final Clock clock;

    private final Context context;

    private final NotificationDisplay notificationPresenter;
    private final Settings2 settings;

    /**
     * Used only to ask whether the integrator registered a NotificationFilter or GeotriggerHandler
     * implementation; an empty result means items are shown or recorded directly.
     */
    private final ClassRegistry classRegistry;

    private final NotificationFactory notificationFactory;

    private final GeotriggerFactory geotriggerFactory;

    /**
     * Compared in isWithinRange together with twice the rule's match range; both limits must be
     * exceeded before a fix is treated as too coarse.
     */
    private final float maxLocationAccuracy;

    /**
     * Only stores the collaborators; no argument is checked, so a null surfaces later at its first
     * use.
     */
    public BasicMatchingService(IdentityProvider identityProvider, GeofenceStore geofenceStore,
                                BeaconStore beaconStore, BeaconExtrasDao notificationHistory,
                                ViewedStore viewedStore, SentNotificationStore sentNotificationStore,
                                UrlOpener urlOpener, DeepLinkHandler deepLinkHandler, NotificationDisplay notificationPresenter,
                                Clock clock, Settings2 settings, EventTracker eventTracker, ClassRegistry classRegistry,
                                TriggerHistory triggerHistory, NotificationFactory notificationFactory,
                                GeotriggerFactory geotriggerFactory, Context context) {
        this.geofenceStore = geofenceStore;
        this.beaconStore = beaconStore;
        this.notificationHistory = notificationHistory;
        this.viewedStore = viewedStore;
        this.sentNotificationStore = sentNotificationStore;
        this.urlOpener = urlOpener;
        this.deepLinkHandler = deepLinkHandler;
        this.eventTracker = eventTracker;
        this.identityProvider = identityProvider;
        this.clock = clock;
        this.context = context;
        this.notificationPresenter = notificationPresenter;
        this.settings = settings;
        this.classRegistry = classRegistry;
        this.triggerHistory = triggerHistory;
        this.notificationFactory = notificationFactory;
        this.geotriggerFactory = geotriggerFactory;

        // accuracy in meters above which a location is only used for large match ranges
        this.maxLocationAccuracy = 200.0F;
    }


    /**
     * Returns the exit rules from the history that no longer match the current position.
     */
    private List<DwellingNotification> selectRulesToSend(Set<GeofenceRule> allGeofenceRules,
                                                         Set<BeaconRule> allBeaconRules,
                                                         Set<? extends DwellingNotification> nowMatchingDwellingRules,
                                                         GeoPoint position) {
        // ids of previously matched exit rules
        final Set<String> dwellingFromHistory = new HashSet<>(notificationHistory.getEnteredIds());

        // rules to be sent
        final List<DwellingNotification> result = new ArrayList<>();

        // ids to keep tracking
        Set<String> toBeRecorded = new HashSet<>();

        // rules matching currently are kept
        for (DwellingNotification rule : nowMatchingDwellingRules) {
            // Removing current matches from the copied history leaves only tracked rules that have
            // stopped matching for the loop below. Every current match is recorded, so a rule
            // starts being tracked the first time it matches.
            dwellingFromHistory.remove(rule.getId());
            toBeRecorded.add(rule.getId());
        }

        // for all tracked rules no longer matching fetch related rules
        for (String dwellingNotification : dwellingFromHistory) {
            // Each geofence rule is checked again with the exit flag, which widens the range by
            // the fix accuracy and counts a too-coarse fix as still inside. A poor fix therefore
            // keeps the rule tracked instead of firing its exit. Example: history {A, B}, current
            // {A}, B out of range gives result [B] and new history {A}.
            for (GeofenceRule geofenceRule : allGeofenceRules) {
                if ((geofenceRule.getId().equals(dwellingNotification)) && geofenceRule.isExitTrigger()) {
                    if (!isWithinRange(geofenceRule, position, true)) {
                        // the geofence was left
                        result.add(geofenceRule);
                    } else {
                        // the user is still inside the geofence, so keep tracking it
                        toBeRecorded.add(dwellingNotification);
                    }
                }
            }

            // a tracked beacon rule that no longer matches is sent
            for (BeaconRule beaconRule : allBeaconRules) {
                // Beacon exit rules get no range test: leaving the current match set is enough to
                // send them, and they are not re-recorded, so each exit fires once.
                if ((beaconRule.getId().equals(dwellingNotification)) && beaconRule.isExitTrigger()) {
                    result.add(beaconRule);
                }
            }
        }

        // update tracked rules in history
        notificationHistory.replaceEnteredIds(toBeRecorded);

        return result;
    }

    /**
     * Stores the delayed rules in the history and returns those whose delay has passed.
     */
    private Set<DwellingNotification> restoreMatches(Set<DwellingNotification> delayedRules) {
        // The history is updated from the delayed rules matching now; the due ids read back are
        // resolved only against this same set, so a due id whose rule no longer matches yields
        // nothing.
        notificationHistory.updateDwellingIds(delayedRules);

        // get ids of delayed rules that are due
        Set<String> newlyDwelling = notificationHistory.getActiveDwellingIds();
        Set<DwellingNotification> result = new HashSet<>();
        // Nested scan over ids and rules; break stops at the first rule with the id, so each due
        // id adds at most one rule.
        for (String matchId : newlyDwelling) {
            for (DwellingNotification rule : delayedRules) {
                if (rule.getId().equals(matchId)) {
                    result.add(rule);
                    break;
                }
            }
        }

        return result;
    }

    /**
     * Walks the list in order, so its order decides which items go first when the app-level
     * cooldown stops the loop. Items with an integrator service are collected and started as one
     * batch at the end.
     */
    private void dispatchMatches(int appLevelCooldown, List<DwellingNotification> rules) {
        // find out whether or not the integrator implemented a filter service or geotrigger handler
        Optional filterService = classRegistry.findImplementation(NotificationFilter.class);
        Optional geotriggerHandler = classRegistry.findImplementation(GeotriggerHandler.class);

        ArrayList<FilterableNotification> notificationsToHandle = new ArrayList<>();
        ArrayList<Geotrigger> geotriggersHandled = new ArrayList<>();

        // Missing receiver and receipt cooldowns become 0 and are only handed to the notification
        // factory, not checked here.
        int receiverLevelCooldown = (int)settings.getReceiverLevelCooldown().orElse(0);
        int receiptLevelCooldown = (int)settings.getReceiptLevelCooldown().orElse(0);

        // Set only by a direct send or direct geotrigger handling; items queued for an integrator
        // service leave it false.
        boolean hasSentCurrently = false;

        for (DwellingNotification rule : rules) {
            // With a positive app-level cooldown, the first direct send ends the loop, so later
            // rules are neither sent nor queued in this call.
            if (appLevelCooldown > 0 && hasSentCurrently) {
                Log2.log(this.context, "Plot/BasicMatchingService", "Not sending other notifications or geotriggers, because of app level cooldown.");
                break;
            }

            // A rule is skipped when any of its cooldowns is still running; the rest of the list
            // is still processed.
            if (isInCooldown(rule)) {
                String what = rule.isGeotrigger() ? "geotrigger" : "notification";

                Log2.log(this.context, "Plot/BasicMatchingService", "Not sending %s %s, because of cooldown period.", what, rule.getId());
                continue;
            }

            String userId = identityProvider.getUserId();

            if (rule.isGeotrigger()) {
                Geotrigger geotrigger = geotriggerFactory.create(rule, userId);

                // Every created geotrigger is recorded as sent at once, whether it is handled here
                // or by the integrator handler; cooldowns are stamped only when it is recorded as
                // handled.
                recordGeotriggerSent(geotrigger);
                if (geotriggerHandler.isEmpty()) {
                    recordGeotriggerHandled(geotrigger, rule.getCooldowns(), rule.getInvalidatedRules());

                    hasSentCurrently = true;
                } else {
                    geotriggersHandled.add(geotrigger);
                }
            } else {
                FilterableNotification notification = notificationFactory.create(rule, userId, receiverLevelCooldown, receiptLevelCooldown);

                // skip notification filter service if either there is no service or the rule is flagged to skip the filter service.
                if (filterService.isEmpty() || rule.skipsFilter()) {
                    // Direct path: records, shows, stamps cooldowns and broadcasts right away,
                    // skipping the filter service.
                    recordNotificationSent(notification, rule.getCooldowns(), rule.getInvalidatedRules(), rule.isSuccessToastDisabled(), rule.isFailToastDisabled());

                    hasSentCurrently = true;
                } else {
                    notificationsToHandle.add(notification);
                }
            }
        }

        // A batch is started only if there is no app-level cooldown or nothing went out directly.
        // Example: cooldown 60 and one direct send means queued notifications are dropped, not
        // started.
        if (!notificationsToHandle.isEmpty() && (appLevelCooldown <= 0 || !hasSentCurrently)) {
            // The cast is needed because the registry returns a raw Optional; the batch is
            // non-empty only when the implementation was present.
            startFilterService(notificationsToHandle, (Class<?>) filterService.get());
        }

        if (!geotriggersHandled.isEmpty() && (appLevelCooldown <= 0 || !hasSentCurrently)) {
            startGeotriggerService(geotriggersHandled, (Class<?>) geotriggerHandler.get());
        }
    }

    /**
     * Record a notification as sent by adding it to the notification history and tracking it
     * as an event. Then show the notification.
     * Set the toast flags to true to disable Toast messages for success/fail message for action/link button press.
     */
    private void recordNotificationSent(final FilterableNotification notification, List<Cooldown> cooldowns, List<String> rulesToInvalidate, boolean disableToastShowSuccess , boolean disableToastShowFail){
        // Record in history and as an event
        Date now = clock.currentDate();

        // The event links the notification id with its match id; both come from the notification,
        // not the rule.
        Map<String, String> eventData = new HashMap<>(2);
        eventData.put("notification_id", notification.getId());
        eventData.put("match_id", notification.getMatchId());
        eventTracker.track(identityProvider.getUserId(), "notification_sent", now, eventData);

        // Non-exit notifications join the has-to-leave set. onLocationAndBeaconsUpdate tests those
        // ids with the wider exit range until they are released.
        if (!"exit".equals(notification.getTrigger())) {
            notificationHistory.addUserHasToLeave(notification.getId());
        }

        showNotification(notification, disableToastShowSuccess,disableToastShowFail);

        // The rules this one invalidates are written to the segmentation history after the
        // notification is shown.
        notificationHistory.recordSegmentationHistory(rulesToInvalidate);

        //make sure to update the trigger history after scheduling the notification
        long nowTime = now.getTime();
        // All timestamps here share one clock reading. The last match timestamp is in settings,
        // which AppCooldown.isActive receives.
        settings.setLastMatchTimestamp(nowTime);
        sentNotificationStore.addSentNotification(notification, nowTime);
        // Each of the rule's cooldowns is stamped with the send time, so isInCooldown measures
        // every cooldown from this send.
        for (Cooldown cooldown : cooldowns) {
            triggerHistory.record(cooldown.getId(), nowTime);
        }

        // Read back after storing, so the broadcast carries the stored SentNotification; if the
        // store returns nothing, no broadcast is sent.
        Optional<SentNotification> sentNotification = sentNotificationStore.find(notification.getMatchId());
        if (!sentNotification.isEmpty()) {
            broadcastNotificationEvent(sentNotification.get(), false);
        }
    }

    /**
     * Show on device notification of the reference.
     */
    private void showNotification(FilterableNotification notification, boolean disableToastShowSuccess, boolean disableToastShowFail){
        // Logs the id, message and data, then hands the notification to the presenter with both
        // display flags false.
        Log2.log(context, "Plot/BasicMatchingService", "Showing notification %s: %s with action %s", notification.getId(), notification.getMessage(), notification.getData());
        notificationPresenter.display(notification, false, false);
    }

    /**
     * Only logs, tracks a geotrigger_sent event and stores the geotrigger with the send time; it
     * touches neither the history sets nor the cooldowns.
     */
    private void recordGeotriggerSent(Geotrigger geotrigger) {
        Log2.log(this.context, "Plot/BasicMatchingService", "Geotrigger sent %s: %s - %s", geotrigger.getId(), geotrigger.getName(), geotrigger.getData());

        Date now = this.clock.currentDate();

        Map<String, String> eventData = new HashMap<>(2);
        eventData.put("geotrigger_id", geotrigger.getId());
        eventData.put("match_id", geotrigger.getMatchId());

        eventTracker.track(this.identityProvider.getUserId(), "geotrigger_sent", now, eventData);

        long nowTime = now.getTime();

        sentNotificationStore.addSentGeotrigger(geotrigger, nowTime);
    }

    /**
     * Mirrors recordNotificationSent for geotriggers: event, has-to-leave for non-exit triggers,
     * segmentation history, last match time, handled time and cooldown stamps. The clock is read
     * twice, once for the event and once for the stored times.
     */
    private void recordGeotriggerHandled(Geotrigger geotrigger, List<Cooldown> cooldowns, List<String> rulesToInvalidate) {
        Log2.log(this.context, "Plot/BasicMatchingService", "Geotrigger handled %s: %s - %s", geotrigger.getId(), geotrigger.getName(), geotrigger.getData());

        Map<String, String> eventData = new HashMap<>(2);
        eventData.put("geotrigger_id", geotrigger.getId());
        eventData.put("match_id", geotrigger.getMatchId());
        this.eventTracker.track(this.identityProvider.getUserId(), "geotrigger_handled", this.clock.currentDate(), eventData);

        if (!"exit".equals(geotrigger.getTrigger())) {
            this.notificationHistory.addUserHasToLeave(geotrigger.getId());
        }

        this.notificationHistory.recordSegmentationHistory(rulesToInvalidate);

        long nowTime = this.clock.currentDate().getTime();

        settings.setLastMatchTimestamp(nowTime);
        sentNotificationStore.setHandled(geotrigger.getMatchId(), nowTime);

        for (Cooldown cooldown : cooldowns) {
            triggerHistory.record(cooldown.getId(), nowTime);
        }
    }

    /**
     * Picks the opened or sent action name. setPackage limits delivery to receivers in this app's
     * own package.
     */
    private void broadcastNotificationEvent(SentNotification sentNotification,Boolean isOpeningOrOpen) {
        String action = isOpeningOrOpen ? ActionNames.resolve(context, "plot.OpenedNotification") : ActionNames.resolve(context, "plot.SentNotification");
        Intent i = new Intent(action);
        i.setPackage(context.getPackageName());
        i.putExtra("notification", sentNotification);
        context.sendBroadcast(i);
    }


    /**
     * The exit check comes first, so an exit rule goes to the instant set even with dwelling
     * minutes. Example: non-exit rule with 5 dwelling minutes goes to dwelling; with 0 it goes to
     * entering.
     */
    private static void classifyRule(DwellingNotification rule, Set<DwellingNotification> entering, Set<DwellingNotification> instant, Set<DwellingNotification> dwelling) {
        if (rule.isExitTrigger()) {
            instant.add(rule);
        } else if (rule.getDwellingMinutes() > 0) {
            dwelling.add(rule);
        } else {
            entering.add(rule);
        }
    }

    /**
     * Every id is flagged in both the geofence and beacon stores because the id alone does not
     * tell which store owns the rule. The flags are cleared in onNotificationsProcessed.
     */
    private void startFilterService(ArrayList<FilterableNotification> notificationsToHandle, Class<?> filterService) {
        Intent intent = new Intent(this.context, filterService);

        intent.setAction("com.calravik.retail.android.plot.FilterNotifications");

        // mark the rules as pending while the filter service handles them
        for (FilterableNotification notificationToHandle : notificationsToHandle) {
            this.geofenceStore.setOffered(notificationToHandle.getId(), true);
            this.beaconStore.setBeaconPending(notificationToHandle.getId(), true);
        }

        intent.putParcelableArrayListExtra("notifications", notificationsToHandle);

        this.context.startService(intent);
    }

    /**
     * Example: rule major 10 with no minor matches a reading (10, 3); rule (10, 4) does not. An
     * empty reading list never matches.
     */
    private static boolean beaconMatches(BeaconRule rule, List<BeaconReading> beaconReadings) {
        // consider a beacon to match when it matches major and either minor matches or minor is not set
        for (BeaconReading beaconReading : beaconReadings) {
            int seenMajor = beaconReading.getMajor();
            int seenMinor = beaconReading.getMinor();
            if (rule.getMajor() == seenMajor && (rule.getMinor().isEmpty() || ((Integer) rule.getMinor().get()).intValue() == seenMinor)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns whether the position lies within the rule's range. The exit flag widens the range
     * and is also the answer when the fix is too coarse.
     */
    private boolean isWithinRange(GeofenceRule rule, GeoPoint position, boolean exit) {
        double distanceInMeters;
        double matchRangeInMeters;
        // when the location is not accurate enough, the exit flag is returned
        boolean result = exit;
        // Example: accuracy 250 m with range 100 m exceeds 200 and 200, so no distance is computed
        // and the exit flag is returned. With range 150 m the second limit is 300, so the distance
        // is computed.
        if (position.getAccuracy() > this.maxLocationAccuracy && position.getAccuracy() > rule.getMatchRange() * 2) {
            Log2.log(this.context, "Plot/BasicMatchingService", "Not calculating distance to %s since location is not accurate enough compared to the match range: %f (match range: %d)", rule.getId(), position.getAccuracy(), rule.getMatchRange());
        } else {
            Coordinates coords = rule.getCoordinates();

            distanceInMeters = GeoUtils.distance(coords.getLatitude(), coords.getLongitude(), position.getLatitude(), position.getLongitude());

            matchRangeInMeters = rule.getMatchRange();
            if (exit) {
                // for exits the match range is extended by the position accuracy
                matchRangeInMeters += (int) position.getAccuracy();
                Log2.log(this.context, "Plot/BasicMatchingService", "Distance to %s: %d (exit match range: %d)", rule.getId(), (int) distanceInMeters, (int) matchRangeInMeters);
            } else {
                Log2.log(this.context, "Plot/BasicMatchingService", "Distance to %s: %d (match range: %d)", rule.getId(), (int) distanceInMeters, (int) matchRangeInMeters);
            }

            // The boundary counts as inside: a distance equal to the range matches.
            result = distanceInMeters <= matchRangeInMeters;
        }

        return result;
    }

    /**
     * True as soon as one cooldown is running; cooldowns that never fired are ignored.
     */
    private boolean isInCooldown(DwellingNotification rule) {
        for (Cooldown cooldown : rule.getCooldowns()) {
            Optional<Long> triggerTimestamp = this.triggerHistory.getLastTrigger(cooldown.getId());

            // only cooldowns that were triggered before are checked
            if (!triggerTimestamp.isEmpty()) {
                Calendar tc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
                tc.setTimeInMillis(triggerTimestamp.get());
                // Example: last trigger at T with a 3600 s duration keeps the rule in cooldown
                // until T+3600 s. At exactly that instant after() is false and the cooldown has
                // ended.
                tc.add(Calendar.SECOND, cooldown.getDurationSeconds());

                // current time.
                Calendar depth = this.clock.now();

                if (tc.after(depth)) {
                    //this rule is still in cooldown.
                    return true;
                }
            }
        }

        return false;
    }

    @Override
    public void clear() {
        this.viewedStore.clear();
        this.notificationPresenter.cancelAll();
        this.sentNotificationStore.clear();
        this.settings.clearLastMatchTimestamp();
    }

    @Override
    public void onNotificationOpened(FilterableNotification notification, PendingIntent pendingIntent, boolean urlToBeOpened, boolean actionToBeOpened) {
        // A null notification is ignored entirely, including the pending intent.
        if (notification != null) {
            Date now = this.clock.currentDate();
            // The view is recorded, tracked and broadcast once per notification as judged by the
            // viewed store; the tap routing below runs on every call.
            if (!this.viewedStore.wasViewed(notification.getId(), now)) {
                this.viewedStore.markViewed(notification.getId(), now);

                Map<String, String> eventData = new HashMap<>(2);
                eventData.put("notification_id", notification.getId());
                eventData.put("match_id", notification.getMatchId());
                this.eventTracker.track(this.identityProvider.getUserId(), "notification_viewed", now, eventData);

                this.sentNotificationStore.setOpened(notification.getMatchId(), now.getTime());

                Optional<SentNotification> noti = sentNotificationStore.find(notification.getMatchId());
                if(!noti.isEmpty()){
                    //is not empty.
                    broadcastNotificationEvent(noti.get(), true);
                }
            }

            //if a url should be handled, open the notification url...
                if (urlToBeOpened) {
                    // Routing precedence: a URL wins over an action, and only when neither is
                    // requested is the pending intent or openNotification used.
                    openNotificationUri(notification);

                } else if (actionToBeOpened) {
                    openNotificationAction(notification);
                }
            else {
                //otherwise use the pendingIntent we got.
                if (pendingIntent == null) {
                    // open the notification data if the pending intent is not set.
                    openNotification(notification);
                } else {
                    try {
                        // A failed send is logged and swallowed, so the open flow never throws
                        // from here.
                        pendingIntent.send();
                    } catch (Exception e) {
                        Log2.log(this.context, "Plot/BasicMatchingService", "Failed to send PendingIntent.", e);
                    }
                }
            }
        }
    }

    @Override
    public void onLocationAndBeaconsUpdate(GeoPoint position, List<BeaconReading> beaconReadings) {
        // A missing app-level cooldown becomes 0, which disables both the early stop in
        // dispatchMatches and the batch suppression.
        int appLevelCooldown = (int)this.settings.getCooldownPeriodOrDefault().orElse(0);
        Log2.log(this.context, "Plot/BasicMatchingService", "Found " + beaconReadings.size() + " beacons");

        Log2.log(this.context, "Plot/BasicMatchingService", "Checking for matches.");

        // Get all rules
        Set<GeofenceRule> geofenceRules = this.geofenceStore.loadNotifications(true);
        Set<BeaconRule> beaconRules = this.beaconStore.getBeacons();

        // Ids the user must leave or is dwelling in are tested with the exit range, giving
        // hysteresis. Example: range 100 m, accuracy 30 m, distance 120 m: a new rule misses, but
        // a tracked rule still matches at 130 m.
        Set<String> notificationHistories = new HashSet<>();
        notificationHistories.addAll(this.notificationHistory.getUserHasToLeaveIds());
        notificationHistories.addAll(this.notificationHistory.getDwellingIds());

        // Find matches and separate them into immediate, exit and delayed rules
        Set<DwellingNotification> immediateMatches = new HashSet<>();
        Set<DwellingNotification> instantGeotriggerMatches = new HashSet<>();
        Set<DwellingNotification> delayedMatches = new HashSet<>();

        for (GeofenceRule rule : geofenceRules) {
            // The exit flag depends only on history membership, not on the rule's trigger type.
            if (isWithinRange(rule, position, notificationHistories.contains(rule.getId()))) {
                classifyRule(rule, immediateMatches, instantGeotriggerMatches, delayedMatches);
            }
        }

        // Beacon rules are classified the same way as geofences but matched only by major and
        // optional minor.
        for (BeaconRule rule : beaconRules) {
            if (beaconMatches(rule, beaconReadings)) {
                classifyRule(rule, immediateMatches, instantGeotriggerMatches, delayedMatches);
            }
        }

        // add previously matched exit rules that no longer match
        immediateMatches.addAll(this.selectRulesToSend(geofenceRules, beaconRules, instantGeotriggerMatches, position));

        // add delayed rules from history that are due
        immediateMatches.addAll(this.restoreMatches(delayedMatches));

        // remove matches that have already been sent
        immediateMatches.removeAll(this.notificationHistory.getPendingLeaveNotifications(immediateMatches));

        // By now the set holds entering matches, exits that stopped matching and due dwelling
        // rules, minus pending-leave ones. The app-level check uses settings, clock and the
        // cooldown value.
        boolean suppress = AppCooldown.isActive(this.settings, this.clock, appLevelCooldown);

        // When the app-level cooldown is active the whole batch is dropped for this update;
        // nothing is queued for later.
        if (!immediateMatches.isEmpty() && suppress) {
            Log2.log(context, "Plot/BasicMatchingService", "Not showing notifications, because of app level cooldown.");
        } else if (!immediateMatches.isEmpty()) {
            List<DwellingNotification> matchesToSend = new ArrayList<>();

            // Add geotriggers to back of list in order to handle geotriggers last.
            for (DwellingNotification rule : immediateMatches) {
                // The first pass takes notifications and the second appends geotriggers. Order
                // within each group follows HashSet iteration and is unspecified.
                if (!rule.isGeotrigger()) {
                    matchesToSend.add(rule);
                }
            }
            for (DwellingNotification rule : immediateMatches) {
                if (rule.isGeotrigger()) {
                    matchesToSend.add(rule);
                }
            }

            // Only non-empty batches outside the app-level cooldown get here.
            this.dispatchMatches(appLevelCooldown, matchesToSend);
        }
    }

    @Override
    public void onNotificationsProcessed(List<FilterableNotification> remainingNotifications, List<FilterableNotification> originalNotifications) {
        // remainingNotifications are the ones the filter kept; originalNotifications is the whole
        // batch sent to it.
        int appCooldown = (int)settings.getCooldownPeriodOrDefault().orElse(0);
        for (FilterableNotification notification : remainingNotifications) {
            if (notificationFactory.isInvalid(notification)) {
                continue;
            }

            // Checked before each notification, after earlier iterations have updated the last
            // match timestamp through recordNotificationSent.
            if (AppCooldown.isActive(settings, clock, appCooldown)) {
                Log2.log(context, "Plot/BasicMatchingService", "Not showing other notifications, because of app level cooldown.");
                break;
            }

            // The id is resolved against geofences first, then beacons. Notifications whose rule
            // has vanished are skipped silently.
            Optional<? extends DwellingNotification> maybeRule = geofenceStore.findByRemoteId(notification.getId());
            if (maybeRule.isEmpty()) {
                maybeRule = beaconStore.findBeacon(notification.getId());
            }

            if (maybeRule.isEmpty()) {
                continue;
            }

            DwellingNotification rule = maybeRule.get();

            if (this.isInCooldown(rule)) {
                Log2.log(this.context, "Plot/BasicMatchingService", "Not showing notification %s, because of cooldown period.", notification.getId());

                continue;
            }

            // Toast flags are always false on this path.
            this.recordNotificationSent(notification, rule.getCooldowns(),rule.getInvalidatedRules(), false,false);
        }

        // Offered and pending flags are cleared as follows. Cooldown 0: only the kept
        // notifications, so filtered-out ones stay flagged. Positive cooldown with kept
        // notifications: the whole batch. Positive cooldown with none kept: nothing.
        if (!remainingNotifications.isEmpty() || appCooldown == 0) {
            for (FilterableNotification notification : originalNotifications) {
                if (appCooldown <= 0 && !remainingNotifications.contains(notification)) {
                    continue;
                }

                if (notificationFactory.isInvalid(notification)) {
                    continue;
                }

                geofenceStore.setOffered(notification.getId(), false);
                beaconStore.setBeaconPending(notification.getId(), false);
            }
        }
    }

    @Override
    public void onGeotriggersProcessed(List<Geotrigger> handledGeotriggers, List<Geotrigger> originalGeotriggers) {
        // Unlike onNotificationsProcessed, handled geotriggers skip the app-level and per-rule
        // cooldown checks and are recorded directly.
        int appCooldown = (int)this.settings.getCooldownPeriodOrDefault().orElse(0);
        for (Geotrigger geotrigger : handledGeotriggers) {
            if (this.geotriggerFactory.isInvalid(geotrigger)) {
                continue;
            }

            // look up the rule behind the geotrigger
            Optional<? extends DwellingNotification> maybeRule = this.geofenceStore.findByRemoteId(geotrigger.getId());
            if (maybeRule.isEmpty()) {
                maybeRule = beaconStore.findBeacon(geotrigger.getId());
            }

            if (maybeRule.isEmpty()) {
                continue;
            }

            DwellingNotification rule = maybeRule.get();

            recordGeotriggerHandled(geotrigger, rule.getCooldowns(), rule.getInvalidatedRules());
        }

        // Same flag-clearing cases as onNotificationsProcessed, based on which geotriggers were
        // handled.
        if (!handledGeotriggers.isEmpty() || appCooldown == 0) {
            for (Geotrigger geotrigger : originalGeotriggers) {
                if (appCooldown <= 0 && !handledGeotriggers.contains(geotrigger)) {
                    continue;
                }

                if (this.geotriggerFactory.isInvalid(geotrigger)) {
                    continue;
                }

                this.geofenceStore.setOffered(geotrigger.getId(), false);
                this.beaconStore.setBeaconPending(geotrigger.getId(), false);
            }
        }
    }

    /**
     * Open the notification action from the FilterableNotification instance.
     */
    private void openNotificationAction(FilterableNotification notification) {
        // The notification data is passed through unchanged as the deep link.
        deepLinkHandler.handle(notification.getData());

    }

    /**
     * Open the notification URL for the FilterableNotification notification passed.
     */
    private void openNotificationUri(FilterableNotification notification){
        // The notification data is treated as the URI string and handed to the opener as parsed.
        final Uri parsedUri = Uri.parse(notification.getData());
        urlOpener.openUri(parsedUri);
    }

    /**
     * Open the notification associated with the FilterableNotification instance passed.
     */
    private void openNotification(FilterableNotification notification)
    {
        // When the app has registered receivers for the open action, the notification is broadcast
        // within the app's package; otherwise NotificationDelivery opens it directly.
        int integratorBroadcastReceivers = ActionNames.countOpenNotificationReceivers(this.context);
        if (integratorBroadcastReceivers > 0) {
            String action = ActionNames.resolve(this.context, "plot.OpenNotification");

            Intent i = new Intent(action);
            i.setPackage(this.context.getPackageName());
            i.putExtra("notification", notification);
            this.context.sendBroadcast(i);
        } else {
            NotificationDelivery.open(this.context, notification);
        }
    }

    /**
     * Same pattern as startFilterService: ids are flagged in both stores, then the batch is sent
     * to the integrator's handler class; onGeotriggersProcessed clears the flags.
     */
    private void startGeotriggerService(ArrayList<Geotrigger> geotriggersHandled, Class<?> geotriggerHandler) {
        Intent intent = new Intent(this.context, geotriggerHandler);
        intent.setAction("com.calravik.retail.android.plot.HandleGeotriggers");

        // mark the rules as pending while the geotrigger handler handles them
        for (Geotrigger geotrigger : geotriggersHandled) {
            this.geofenceStore.setOffered(geotrigger.getId(), true);
            this.beaconStore.setBeaconPending(geotrigger.getId(), true);
        }

        intent.putParcelableArrayListExtra("geotriggers", geotriggersHandled);

        this.context.startService(intent);
    }
}

/*
 * Keeps geofence notification rules in an SQLite "notifications" table and hands out those that
 * pass their time-span and segmentation checks. Related data for each rule (time spans, cooldowns,
 * segmentation ids and rules) is read and written through the BeaconExtrasDao, keyed by the rule's
 * remote id. Each public method opens its own database from the DatabaseHelper and closes it in a
 * finally block. The private helpers instead take the caller's open database, so one operation's
 * row and relation work shares one connection. nearestDistance builds on loadNotifications to find
 * how far a location is from the nearest match-range boundary.
 */
package com.calravik.retail.android.internal.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;

import com.calravik.retail.android.internal.model.BaseRule;
import com.calravik.retail.android.internal.model.Cooldown;
import com.calravik.retail.android.internal.model.Coordinates;
import com.calravik.retail.android.internal.model.GeofenceRule;
import com.calravik.retail.android.internal.model.NotificationCondition;
import com.calravik.retail.android.internal.model.NotificationRule;
import com.calravik.retail.android.internal.storage.BeaconExtrasDao;
import com.calravik.retail.android.internal.data.GeofenceStore;
import com.calravik.retail.android.internal.util.GeoUtils;
import com.calravik.retail.android.internal.util.Optional;
import com.calravik.retail.android.internal.util.Optionals;
import com.calravik.retail.android.internal.util.Present;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Row columns and GeofenceRule fields map one to one, except handler_type, which stores the three
 * handler flags as a single code.
 */
public final class NotificationStore implements GeofenceStore {
    /**
     * Source of all per-rule related data and of the entered ids used by nearestDistance; it is
     * always given the open database when one exists.
     */
    private final BeaconExtrasDao relations;
    /**
     * Every openDatabase call in this class is paired with a close in a finally block.
     */
    private final DatabaseHelper databaseProvider;

    public NotificationStore(BeaconExtrasDao relations, DatabaseHelper databaseProvider) {
        this.relations = relations;
        this.databaseProvider = databaseProvider;

        // The migration is registered once, when the store is built.
        databaseProvider.addMigration(new DatabaseMigration() {
            @Override
            public void create(SQLiteDatabase database) {
                // Dropping first lets upgrade reuse create as a full rebuild, which discards any
                // stored rows.
                database.execSQL("DROP TABLE IF EXISTS notifications;");
                database.execSQL("CREATE TABLE notifications ( " +
                        "id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                        " remote_id TEXT, " +
                        "latitude REAL, " +
                        "longitude REAL, " +
                        "message TEXT, " +
                        "shown INTEGER, " +
                        "data TEXT, " +
                        "match_range INTEGER, " +
                        "trigger_on_exit INTEGER, " +
                        "dwelling_minutes INTEGER, " +
                        "handler_type INTEGER, " +
                        "offered INTEGER);"
                );
                // The unique index allows at most one row per remote id, which the
                // update-then-insert in upsertNotification depends on.
                database.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS " +
                        "notifications_remote_id_idx ON notifications(remote_id)");
            }

            @Override
            public void upgrade(SQLiteDatabase database, int previousDatabaseVersion) {
                // From versions 7 to 9 only handler_type is added, and old rows get 0, meaning no
                // handler. Below 7 the table is rebuilt, so 5 recreates it and 8 alters it. From
                // 10 up nothing changes.
                if (previousDatabaseVersion >= 7 && previousDatabaseVersion < 10) {
                    database.execSQL("ALTER TABLE notifications ADD COLUMN " +
                                    "handler_type INTEGER NOT NULL DEFAULT 0;"
                    );
                } else if (previousDatabaseVersion < 7) {
                    create(database);
                }
            }
        });
    }

    /**
     * Returns rows as GeofenceRule objects, keeping only those whose time spans and segmentation
     * limits pass; rows that fail are skipped but stay in the table. The caller owns and closes
     * the database.
     */
    private Set<GeofenceRule> queryNotifications(boolean includeOfferedNotifications, SQLiteDatabase database) {
        // A null selection returns every row, while "offered = 0" leaves out offered ones. The
        // column order fixes the indexes 0 to 8 read below.
        Cursor
                cursor = database.query("notifications", new String[]{
                        "remote_id", "latitude",
                        "longitude", "message",
                        "data", "match_range",
                        "trigger_on_exit", "dwelling_minutes",
                        "handler_type"
                }, includeOfferedNotifications ? null : "offered = 0", null, null, null, null);

        try {
            if (cursor.moveToFirst()) {
                Set<GeofenceRule> result = new HashSet<>();
                while (!cursor.isAfterLast()) {
                    String remoteId = cursor.getString(0);
                    // All four lookups use the same remote id and the caller's database.
                    List<NotificationCondition> conditions = relations.getTimeSpans(remoteId, database);
                    List<Cooldown> cooldowns = relations.getCooldownGroups(remoteId, database);
                    List<String> tags = relations.getSegmentationIds(remoteId, database);
                    List<NotificationRule> rules = relations.getSegmentationRules(remoteId, database);

                    // Both checks must pass; a rule outside every time span is dropped even if its
                    // segmentation limits pass.
                    if (relations.isInAnyTimeSpan(conditions) && relations.checkSegmentationLimits(rules, database)) {
                        // handler_type 1, 2 or 3 sets exactly one of the three flags, 0 sets none;
                        // trigger_on_exit counts as true only when it is 1.
                        GeofenceRule geofenceRule =
                                new GeofenceRule(
                                        remoteId, new Coordinates(cursor.getDouble(1), cursor.getDouble(2)),
                                        cursor.getString(3), conditions, cursor.getString(4),
                                        cursor.getInt(5), cursor.getInt(6) == 1,
                                        cursor.getInt(7), cooldowns,
                                        cursor.getInt(8) == 1,
                                        cursor.getInt(8) == 2,
                                        cursor.getInt(8) == 3,
                                        tags, rules
                                );
                        result.add(geofenceRule);
                    }
                    // Without this step isAfterLast never turns true and the loop never ends.
                    cursor.moveToNext();
                }
                return result;
            } else {
                // No rows gives an immutable empty set.
                return Collections.emptySet();
            }
        } finally {
            // Closes the cursor even when a relation lookup throws.
            cursor.close();
        }
    }

    // Stored handler_type value: 1, 2 or 3 for the respective handler, 0 for none.
    private static int handlerTypeOf(BaseRule rule) {
        // The checks run in order, so the first true flag wins: a rule that is both enter and
        // dwell is stored as 1.
        return rule.isEnterHandler() ? 1 : rule.isExitHandler() ? 2 : rule.isDwellHandler() ? 3 : 0;
    }

    /**
     * Writes one rule and then its related data, replacing any stored row with the same remote id.
     */
    private void upsertNotification(GeofenceRule geofenceRule, SQLiteDatabase database) {
        ContentValues notificationValues = new ContentValues();
        notificationValues.put("latitude", geofenceRule.getCoordinates().getLatitude());
        notificationValues.put("longitude", geofenceRule.getCoordinates().getLongitude());
        notificationValues.put("message", geofenceRule.getMessage());
        notificationValues.put("data", geofenceRule.getData());
        notificationValues.put("match_range", geofenceRule.getMatchRange());
        // Saving resets offered, so a re-saved rule appears again in loadNotifications(false).
        notificationValues.put("offered", 0);
        notificationValues.put("trigger_on_exit", (geofenceRule.isExitTrigger() ? 1 : 0));
        notificationValues.put("dwelling_minutes", geofenceRule.getDwellingMinutes());
        notificationValues.put("handler_type", NotificationStore.handlerTypeOf(geofenceRule));
        int updated = database.update(
                "notifications", notificationValues,
                "remote_id = ?", new String[]{geofenceRule.getId()}
        );
        // update returns the number of rows changed; 0 means no row has this remote id, so the id
        // is added to the values and a new row is inserted.
        if (updated != 1) {
            notificationValues.put("remote_id", geofenceRule.getId());
            database.insert("notifications", null, notificationValues);
        }
        // Related data is saved whether the row was updated or inserted.
        relations.saveGeofenceRule(geofenceRule, database);
    }

    @Override
    public Optional<Double> nearestDistance(Location location) {
        Optional<Double> result = Optionals.empty();
        double distance;
        double nearestDistance = Double.MAX_VALUE;
        Set<GeofenceRule> notifications;
        Set<String> activeRemoteIds;
        SQLiteDatabase database = databaseProvider.openDatabase();
        try {
            // Offered rules are left out of the search.
            notifications = this.loadNotifications(false);
            activeRemoteIds = relations.getEnteredIds();
        } finally {
            database.close();
        }

        for (GeofenceRule notification : notifications) {
            double distanceToNotification = GeoUtils.distance(notification.getCoordinates().getLatitude(), notification.getCoordinates().getLongitude(),
                    location.getLatitude(), location.getLongitude());
            // Exit-triggered notifications in the active set are measured to the edge of their match range from inside
            if (notification.isExitTrigger() && activeRemoteIds.contains(notification.getId())) {
                // Inside a region the distance to its edge counts: a range of 100 and a centre
                // distance of 30 give 70.
                distance = Math.max(0, notification.getMatchRange() - distanceToNotification);
            } else {
                // Outside, the gap to the edge counts: a centre distance of 250 with a range of
                // 100 gives 150, and inside gives 0.
                distance = Math.max(0, distanceToNotification - notification.getMatchRange());
            }
            // The isEmpty test makes the first rule count; the strict less-than keeps the earlier
            // rule on a tie.
            if (result.isEmpty() || distance < nearestDistance) {
                result = new Present<>(distance);
                nearestDistance = distance;
            }
        }
        return result;
    }

    @Override
    public Optional<GeofenceRule> findByRemoteId(String remoteId) {
        SQLiteDatabase database = databaseProvider.openDatabase();
        Cursor cursor = null;

        try {
            cursor = database.query("notifications", new String[]{
                    "remote_id", "latitude",
                    "longitude", "message",
                    "data", "match_range",
                    "trigger_on_exit", "dwelling_minutes",
                    "handler_type"
            }, "remote_id = ?", new String[]{remoteId},
                    null, null, null);

            // The unique index means at most one row can match.
            if (cursor.moveToFirst()) {
                List<NotificationCondition> conditions = relations.getTimeSpans(cursor.getString(0), database);
                List<Cooldown> cooldowns = relations.getCooldownGroups(cursor.getString(0), database);
                List<String> tags = relations.getSegmentationIds(cursor.getString(0), database);
                List<NotificationRule> rules = relations.getSegmentationRules(cursor.getString(0), database);

                return new Present<>(new GeofenceRule(
                        cursor.getString(0), new Coordinates(cursor.getDouble(1), cursor.getDouble(2)),
                        cursor.getString(3), conditions, cursor.getString(4), cursor.getInt(5),
                        cursor.getInt(6) == 1, cursor.getInt(7), cooldowns,
                        cursor.getInt(8) == 1,
                        cursor.getInt(8) == 2,
                        cursor.getInt(8) == 3,
                        tags, rules
                ));
            } else {
                return Optionals.empty();
            }
        } finally {
            // The nested finally still closes the database if closing the cursor throws.
            try {
                if (cursor != null) {
                    cursor.close();
                }
            } finally {
                database.close();
            }
        }
    }

    @Override
    public Set<GeofenceRule> loadNotifications(boolean includeOfferedNotifications) {
        SQLiteDatabase database = databaseProvider.openDatabase();
        try {
            return queryNotifications(includeOfferedNotifications, database);
        } finally {
            database.close();
        }
    }

    @Override
    public void clear() {
        SQLiteDatabase database = databaseProvider.openDatabase();
        try {
            List<String> remoteIds = new ArrayList<>();

            // The remote ids are read before the delete, as relations.removeNotifications needs
            // them and they cannot be read afterwards.
            Cursor cursorRemoteIds = database.query("notifications", new String[]{
                    "remote_id"
            }, null, null, null, null, null);

            try {
                if (cursorRemoteIds.moveToFirst()) {
                    while (!cursorRemoteIds.isAfterLast()) {
                        remoteIds.add(cursorRemoteIds.getString(0));
                        cursorRemoteIds.moveToNext();
                    }
                }
            } finally {
                if (cursorRemoteIds != null) {
                    cursorRemoteIds.close();
                }
            }

            // A null where clause deletes every row.
            database.delete("notifications", null, null);
            relations.removeNotifications(remoteIds, database);
        } finally {
            database.close();
        }
    }

    @Override
    public void setOffered(String remoteId, boolean offered) {
        SQLiteDatabase database = databaseProvider.openDatabase();
        try {
            ContentValues newValues = new ContentValues();
            newValues.put("offered", offered ? 1 : 0);
            database.update(
                    "notifications", newValues,
                    "remote_id = ?", new String[]{remoteId}
            );
        } finally {
            database.close();
        }
    }

    @Override
    public void saveAll(List<GeofenceRule> notifications) {
        SQLiteDatabase database = databaseProvider.openDatabase();
        try {
            for (GeofenceRule geofenceRule : notifications) {
                this.upsertNotification(geofenceRule, database);
            }
        } finally {
            database.close();
        }
    }

    @Override
    public void resetAll() {
        this.clear();
        relations.clearAll();
    }

    @Override
    public void remove(String remoteId) {
        SQLiteDatabase database = databaseProvider.openDatabase();
        try {
            database.delete("notifications", "remote_id = ?", new String[]{remoteId});
            relations.removeNotification(remoteId, database);
        } finally {
            database.close();
        }
    }
}

/*
 * Persists notification rule state in SQLite. This covers which notifications are entered, which
 * ones the user has to leave, and dwelling timers with their expiry times. It also holds per-rule
 * timespans, cooldown groups, segmentation ids and rules, and a segmentation history. Methods with
 * no database parameter open their own handle from the helper and close it; methods passed a
 * SQLiteDatabase use it and leave it open, so the caller owns that handle and any transaction
 * around it. The injected clock supplies the current time for dwelling expiry, history timestamps
 * and timespan checks. Dates are stored as GMT text and parsed back with new Date(String), so the
 * written and parsed formats must stay compatible.
 */
package com.calravik.retail.android.internal.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.calravik.retail.android.internal.storage.BeaconExtrasDao;
import com.calravik.retail.android.internal.service.Clock;
import com.calravik.retail.android.internal.model.BeaconRule;
import com.calravik.retail.android.internal.model.Cooldown;
import com.calravik.retail.android.internal.model.DwellingNotification;
import com.calravik.retail.android.internal.model.GeofenceRule;
import com.calravik.retail.android.internal.model.NotificationCondition;
import com.calravik.retail.android.internal.model.NotificationRule;
import com.calravik.retail.android.internal.model.SegmentationOperator;
import com.calravik.retail.android.internal.util.Optionals;
import com.calravik.retail.android.internal.util.Present;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Notification data access object. Used to store status of notification (entered, dwelling, user has to leave,
 * timespans, cooldown groups and segmentation)
 */
public final class NotificationStore2 implements BeaconExtrasDao
{
    /**
     * Sole source of the current time here; no method reads the system time directly.
     */
    private final Clock clock;
    /**
     * Opens the handles for the self-managed methods and receives the schema migration in the
     * constructor.
     */
    private final DatabaseHelper databaseHelper;

    public NotificationStore2(final Clock clock, final DatabaseHelper databaseHelper)
    {
        this.clock = clock;
        this.databaseHelper = databaseHelper;

        // create drops and rebuilds all eight tables and the index, while upgrade adds only what
        // an older schema lacks.
        databaseHelper.addMigration(new DatabaseMigration()
        {
            @Override
            public void create(final SQLiteDatabase db)
            {
                String sql;
                final String notifications = "notifications_timespans";
                final String entered = "notification_entered";
                final String userHasToLeave = "user_has_to_leave";
                final String dwelling = "notification_dwelling";
                final String cooldownGroups = "notification_cooldown_groups";
                final String segmentationIds = "notification_segmentation_ids";
                final String segmentationProperties = "notification_segmentation_properties";
                final String segmentationHistory = "notification_segmentation_history";

                // The index is dropped along with the tables and recreated once its table exists
                // again.
                sql = "DROP INDEX IF EXISTS " + segmentationProperties + "_index";
                db.execSQL(sql);

                //clear tables
                sql = String.format("DROP TABLE IF EXISTS %s;", notifications);
                db.execSQL(sql);
                sql = String.format("DROP TABLE IF EXISTS %s;", entered);
                db.execSQL(sql);
                sql = String.format("DROP TABLE IF EXISTS %s;", userHasToLeave);
                db.execSQL(sql);
                sql = String.format("DROP TABLE IF EXISTS %s;", dwelling);
                db.execSQL(sql);
                sql = String.format("DROP TABLE IF EXISTS %s;", cooldownGroups);
                db.execSQL(sql);
                sql = String.format("DROP TABLE IF EXISTS %s;", segmentationIds);
                db.execSQL(sql);
                sql = String.format("DROP TABLE IF EXISTS %s;", segmentationProperties);
                db.execSQL(sql);
                sql = String.format("DROP TABLE IF EXISTS %s;", segmentationHistory);
                db.execSQL(sql);

                //create tables
                sql = String.format("CREATE TABLE %s ( id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                        " notification_id TEXT NOT NULL, " +
                        " start TEXT, " +
                        " end TEXT);", notifications);
                db.execSQL(sql);
                // The entered, user_has_to_leave and dwelling tables are keyed by notification_id
                // alone, so each id appears at most once in each.
                sql = String.format("CREATE TABLE %s ( notification_id TEXT PRIMARY KEY NOT NULL);", entered);
                db.execSQL(sql);
                sql = String.format("CREATE TABLE %s ( notification_id TEXT PRIMARY KEY NOT NULL);", userHasToLeave);
                db.execSQL(sql);
                sql = String.format("CREATE TABLE %s ( notification_id TEXT PRIMARY KEY NOT NULL, expires TEXT);", dwelling);
                db.execSQL(sql);
                // The composite key allows one row per rule and cooldown group; the same applies
                // to segmentation ids and to history per segmentation id and timestamp.
                sql = String.format("CREATE TABLE %s ( notification_id TEXT NOT NULL, cooldown_group TEXT NOT NULL, cooldown_seconds INTEGER, PRIMARY KEY(notification_id, cooldown_group));", cooldownGroups);
                db.execSQL(sql);
                sql = String.format("CREATE TABLE %s ( notification_id TEXT NOT NULL, segmentation_id TEXT NOT NULL, PRIMARY KEY(notification_id, segmentation_id));", segmentationIds);
                db.execSQL(sql);
                // Segmentation properties have no primary key, so one rule may hold several rows
                // for the same segmentation id; the index on notification_id serves the per-rule
                // lookups and deletes.
                sql = String.format("CREATE TABLE %s ( notification_id TEXT NOT NULL, segmentation_id TEXT NOT NULL, occurrences INTEGER, operator INTEGER, interval_seconds INTEGER);", segmentationProperties);
                db.execSQL(sql);
                sql = String.format("CREATE TABLE %s ( segmentation_id TEXT NOT NULL, timestamp INTEGER NOT NULL, PRIMARY KEY(segmentation_id, timestamp));", segmentationHistory);
                db.execSQL(sql);

                //create indices
                sql = "CREATE INDEX IF NOT EXISTS " + segmentationProperties + "_index " +
                        " ON " + segmentationProperties + " (notification_id);";
                db.execSQL(sql);
            }

            @Override
            public void upgrade(final SQLiteDatabase db, final int version)
            {
                // A schema older than version 7 is rebuilt entirely, losing stored state. Versions
                // 7 to 12 keep their tables and only gain the later ones, and version 13 or newer
                // gets nothing.
                if (version < 7)
                {
                    this.create(db);
                }
                else
                {
                    if (version < 13)
                    {
                        //add new tables
                        String sql;
                        final String segmentationIds = "notification_segmentation_ids";
                        final String segmentationProperties = "notification_segmentation_properties";
                        final String segmentationHistory = "notification_segmentation_history";

                        sql = String.format("CREATE TABLE %s ( notification_id TEXT NOT NULL, segmentation_id TEXT NOT NULL, PRIMARY KEY(notification_id, segmentation_id));", segmentationIds);
                        db.execSQL(sql);
                        sql = String.format("CREATE TABLE %s ( notification_id TEXT NOT NULL, segmentation_id TEXT NOT NULL, occurrences INTEGER, operator INTEGER, interval_seconds INTEGER);", segmentationProperties);
                        db.execSQL(sql);
                        sql = String.format("CREATE TABLE %s ( segmentation_id TEXT NOT NULL, timestamp INTEGER NOT NULL, PRIMARY KEY(segmentation_id, timestamp));", segmentationHistory);
                        db.execSQL(sql);

                        sql = "CREATE INDEX IF NOT EXISTS " + segmentationProperties + "_index " +
                                " ON " + segmentationProperties + " (notification_id);";
                        db.execSQL(sql);

                        // user_has_to_leave is added only when the stored schema predates version
                        // 11.
                        if (version < 11)
                        {
                            final String userHasToLeave = "user_has_to_leave";
                            sql = String.format("CREATE TABLE %s ( notification_id TEXT PRIMARY KEY NOT NULL);", userHasToLeave);
                            db.execSQL(sql);
                        }

                        // Only a version-7 schema lacks the cooldown group table, so only that
                        // version gets it here.
                        if (version == 7)
                        {
                            final String cooldownGroups = "notification_cooldown_groups";
                            sql = String.format("CREATE TABLE %s ( notification_id TEXT NOT NULL, cooldown_group TEXT NOT NULL, cooldown_seconds INTEGER, PRIMARY KEY(notification_id, cooldown_group));", cooldownGroups);
                            db.execSQL(sql);
                        }
                    }
                }
            }
        });
    }

    /**
     * Gets the list of notifications that have been entered by the user
     */
    @Override
    public Set<String> getEnteredIds()
    {
        SQLiteDatabase database = databaseHelper.openDatabase();
        try
        {
            return loadEnteredIds(database);
        }
        finally
        {
            database.close();
        }

    }

    /**
     * Reads every row into a new mutable set; an empty table gives an empty set.
     */
    private static Set<String> loadEnteredIds(final SQLiteDatabase database)
    {
        final String table = "notification_entered";
        Cursor cursor = database.query(table, new String[]{"notification_id"}, null, null, null, null, null);

        Set<String> enteredIds = new HashSet<String>();
        try
        {
            if (cursor.moveToFirst())
            {
                while (!cursor.isAfterLast())
                {
                    enteredIds.add(cursor.getString(0));
                    cursor.moveToNext();
                }
            }
        }
        finally
        {
            cursor.close();
        }
        return enteredIds;
    }

    /**
     * Gets all stored dwelling notification ids
     */
    @Override
    public Set<String> getDwellingIds()
    {
        SQLiteDatabase database = databaseHelper.openDatabase();
        try
        {
            return loadDwellingIds(database, null);
        }
        finally
        {
            database.close();
        }
    }

    /**
     * With after null, every stored id is returned; otherwise only ids whose stored expiry lies
     * before after. The returned set cannot be modified, so callers that need to change it copy it
     * first, as updateDwellingIds does.
     */
    private static Set<String> loadDwellingIds(final SQLiteDatabase database, final Date after)
    {
        final String table = "notification_dwelling";
        Cursor cursor = database.query(table, new String[]{"notification_id", "expires"}, null, null, null, null, null);

        try
        {
            if (cursor.moveToFirst())
            {
                Set<String> dwellingIds = new HashSet<String>();
                while (!cursor.isAfterLast())
                {
                    // before is strict, so an expiry exactly equal to after is not included.
                    if (after == null || new Date(cursor.getString(1)).before(after))
                    {
                        dwellingIds.add(cursor.getString(0));
                    }
                    cursor.moveToNext();
                }
                return Collections.unmodifiableSet(dwellingIds);
            }
            else
            {
                return Collections.emptySet();
            }
        }
        finally
        {
            cursor.close();
        }
    }

    /**
     * Gets the dwelling notification ids whose expiry time has passed
     */
    @Override
    public Set<String> getActiveDwellingIds()
    {
        SQLiteDatabase database = databaseHelper.openDatabase();
        try
        {
            // Passing now selects ids whose expiry is already past, that is, notifications that
            // have dwelt for their full time.
            Date now = this.clock.currentDate();
            return loadDwellingIds(database, now);
        }
        finally
        {
            database.close();
        }
    }

    /**
     * Updates the list of dwelling ids. Any ids that do not exist is added with the expiry date
     */
    @Override
    public void updateDwellingIds(final Set<? extends DwellingNotification> dwellings)
    {
        SQLiteDatabase database = databaseHelper.openDatabase();
        try
        {
            Set<String> storedIds = loadDwellingIds(database, null); //get current ids

            final String table = "notification_dwelling";
            Set<String> deleteCandidates = new HashSet<String>(storedIds); //get a copy

            for (DwellingNotification dwelling : dwellings)
            {
                // An id that is already stored keeps its original expiry, so repeated updates do
                // not restart its dwell timer; it is only struck from the delete list.
                if (storedIds.contains(dwelling.getId()))
                {
                    deleteCandidates.remove(dwelling.getId());
                }
                else
                {
                    ContentValues values = new ContentValues();
                    values.put("notification_id", dwelling.getId());
                    // A new id expires dwellingMinutes from now; e.g. at 10:00 with 15 minutes,
                    // the stored expiry is 10:15 as GMT text.
                    Calendar instance = clock.now();
                    instance.add(Calendar.MINUTE, dwelling.getDwellingMinutes());
                    values.put("expires", instance.getTime().toGMTString());

                    database.insert(table, null, values);
                }
            }

            // Stored ids absent from the new set are deleted; e.g. stored {A, B} and input {B, C}
            // inserts C, keeps B unchanged and deletes A.
            for (String expiredId : deleteCandidates)
            {
                database.delete(table, "notification_id = ?", new String[]{expiredId});
            }
        }
        finally
        {
            database.close();
        }
    }

    @Override
    public void recordSegmentationHistory(final List<String> ids)
    {
        SQLiteDatabase database = databaseHelper.openDatabase();
        try
        {
            // All ids in one call share the same millisecond timestamp; since segmentation_id and
            // timestamp form the primary key, an id can have only one row per millisecond.
            Date now = clock.currentDate();
            long timestamp = now.getTime();
            for (String id : ids)
            {
                ContentValues values = new ContentValues();
                values.put("segmentation_id", id);
                values.put("timestamp", timestamp);
                Object[] params = new Object[]{id, timestamp};
                database.insert("notification_segmentation_history", null, values);
            }
        }
        finally
        {
            database.close();
        }
    }

    @Override
    public boolean checkSegmentationLimits(final List<NotificationRule> segmentations, final SQLiteDatabase database)
    {
        // Works on the caller's open handle and leaves it open. Every rule must pass for a true
        // result, and an empty list returns true.
        final long currentTime = clock.currentDate().getTime();
        for (NotificationRule rule : segmentations)
        {
            // Counts history rows for the rule's segmentation id newer than now minus the
            // interval. E.g. now 10,000,000 ms with 3600 s gives a cutoff of 6,400,000, and a row
            // stamped exactly at the cutoff is not counted.
            Cursor cursor = database.query("notification_segmentation_history",
                    new String[]{"COUNT(*)"},
                    "segmentation_id = ? AND timestamp > ?",
                    new String[]{rule.getSegmentationId(), String.valueOf(currentTime - (rule.getIntervalSeconds() * 1000L))},
                    null,
                    null,
                    null);

            try
            {
                // A COUNT query normally yields one row; if none comes back, the check returns
                // false.
                if (!cursor.moveToFirst())
                {
                    return false;
                }
                int count = cursor.getInt(0);

                Object[] params = new Object[]{
                        rule.getSegmentationId(),
                        currentTime,
                        rule.getIntervalSeconds() * 1000L,
                        count
                };

                // The stored operator decides how the window count compares with the rule's
                // occurrences; the first rule that fails ends the loop with false, and the finally
                // block still closes its cursor.
                if (!rule.getOperator().matches(count, rule.getOccurrences()))
                {
                    return false;
                }
            }
            finally
            {
                cursor.close();
            }
        }

        return true;
    }

    @Override
    public boolean isInAnyTimeSpan(final List<NotificationCondition> timeSpans)
    {
        // An empty list means no time restriction, so the result is true; otherwise the current
        // time must fall inside at least one span. The database is not touched.
        if (!timeSpans.isEmpty())
        {
            Date date = this.clock.currentDate();
            for (NotificationCondition ts : timeSpans)
            {
                // Both bounds are inclusive, and an absent bound leaves that side open; e.g. a
                // span with only a start matches any time at or after that start.
                if ((ts.getStart().isEmpty() || date.compareTo(ts.getStart().get()) >= 0)
                        && (ts.getEnd().isEmpty() || date.compareTo(ts.getEnd().get()) <= 0))
                {
                    return true;
                }
            }
            return false;
        }
        else
        {
            return true;
        }
    }

    @Override
    public void replaceEnteredIds(final Set<String> ids)
    {
        SQLiteDatabase database = databaseHelper.openDatabase();
        try
        {
            final String table = "notification_entered";
            // The table is emptied before inserting, so it ends up holding exactly the given ids;
            // an empty set leaves it empty.
            database.delete(table, null, null);

            for (String id : ids)
            {
                ContentValues values = new ContentValues();
                values.put("notification_id", id);
                database.insert(table, null, values);
            }
        }
        finally
        {
            database.close();
        }
    }

    @Override
    public void saveBeaconRule(final BeaconRule beaconRule, final SQLiteDatabase database)
    {
        // The id's rows in the four per-rule tables are deleted before the new ones go in, so
        // saving the same rule twice replaces its data instead of duplicating it. Entered,
        // dwelling, leave and history rows are left untouched.
        database.delete("notifications_timespans", "notification_id = ?", new String[]{beaconRule.getId()});
        database.delete("notification_cooldown_groups", "notification_id = ?", new String[]{beaconRule.getId()});
        database.delete("notification_segmentation_ids", "notification_id = ?", new String[]{beaconRule.getId()});
        database.delete("notification_segmentation_properties", "notification_id = ?", new String[]{beaconRule.getId()});

        for (NotificationCondition timespan : beaconRule.getTimeSpans())
        {
            insertTimespan(database, beaconRule.getId(), timespan);
        }

        for (Cooldown cooldown : beaconRule.getCooldowns())
        {
            insertCooldownGroup(database, beaconRule.getId(), cooldown);
        }

        for (String segmentationId : beaconRule.getSegmentationIds())
        {
            insertSegmentationId(database, beaconRule.getId(), segmentationId);
        }

        for (NotificationRule rule : beaconRule.getSegmentationRules())
        {
            insertSegmentationProperty(database, beaconRule.getId(), rule);
        }
    }

    @Override
    public void saveGeofenceRule(final GeofenceRule geofenceRule, final SQLiteDatabase database)
    {
        // Same delete-then-insert order as saveBeaconRule, applied to the geofence rule's id on
        // the caller's handle.
        database.delete("notifications_timespans", "notification_id = ?", new String[]{geofenceRule.getId()});
        database.delete("notification_cooldown_groups", "notification_id = ?", new String[]{geofenceRule.getId()});
        database.delete("notification_segmentation_ids", "notification_id = ?", new String[]{geofenceRule.getId()});
        database.delete("notification_segmentation_properties", "notification_id = ?", new String[]{geofenceRule.getId()});

        for (NotificationCondition timespan : geofenceRule.getTimeSpans())
        {
            insertTimespan(database, geofenceRule.getId(), timespan);
        }

        for (Cooldown cooldown : geofenceRule.getCooldowns())
        {
            insertCooldownGroup(database, geofenceRule.getId(), cooldown);
        }

        for (String segmentationId : geofenceRule.getSegmentationIds())
        {
            insertSegmentationId(database, geofenceRule.getId(), segmentationId);
        }

        for (NotificationRule rule : geofenceRule.getSegmentationRules())
        {
            insertSegmentationProperty(database, geofenceRule.getId(), rule);
        }
    }

    private static void insertSegmentationProperty(final SQLiteDatabase database, final String rid, final NotificationRule rule)
    {
        ContentValues values = new ContentValues();
        values.put("notification_id", rid);
        values.put("segmentation_id", rule.getSegmentationId());
        values.put("occurrences", rule.getOccurrences());
        // The operator is stored as its ordinal, and getSegmentationRules reads it back by
        // indexing SegmentationOperator.VALUES, so stored rows depend on that order staying the
        // same.
        values.put("operator", rule.getOperator().ordinal());
        values.put("interval_seconds", rule.getIntervalSeconds());
        database.insert("notification_segmentation_properties", null, values);
    }

    private static void insertCooldownGroup(final SQLiteDatabase database, final String rid, final Cooldown cooldown)
    {
        ContentValues values = new ContentValues();
        values.put("notification_id", rid);
        values.put("cooldown_group", cooldown.getId());
        values.put("cooldown_seconds", cooldown.getDurationSeconds());
        database.insert("notification_cooldown_groups", null, values);
    }

    private static void insertTimespan(final SQLiteDatabase database, final String notificationId, final NotificationCondition timespan)
    {
        ContentValues values = new ContentValues();

        // A missing bound is stored as NULL, which getTimeSpans turns back into an empty optional,
        // so open-ended spans survive the round trip.
        if (timespan.getStart().isEmpty())
        {
            values.putNull("start");
        }
        else
        {
            values.put("start", timespan.getStart().get().toGMTString());
        }

        if (timespan.getEnd().isEmpty())
        {
            values.putNull("end");
        }
        else
        {
            values.put("end", timespan.getEnd().get().toGMTString());
        }

        values.put("notification_id", notificationId);
        database.insert("notifications_timespans", null, values);
    }

    private static void insertSegmentationId(final SQLiteDatabase database, final String rid, final String sid)
    {
        final String segmentationTable = "notification_segmentation_ids";
        ContentValues values = new ContentValues();
        values.put("notification_id", rid);
        values.put("segmentation_id", sid);
        database.insert(segmentationTable, null, values);
    }

    @Override
    public List<NotificationCondition> getTimeSpans(final String id, final SQLiteDatabase database)
    {
        final String table = "notifications_timespans";

        // Returns every span saved for the id, or an empty list when none exist.
        Cursor c = database.query(table, new String[]{"start", "end"}, "notification_id = ?", new String[]{id}, null, null, null);
        try
        {
            List<NotificationCondition> timeSpans = new ArrayList<NotificationCondition>();
            if (c.moveToFirst())
            {
                while (!c.isAfterLast())
                {
                    // NULL columns become empty optionals, and text is parsed with new
                    // Date(String), mirroring the way insertTimespan writes them.
                    timeSpans.add(new NotificationCondition(
                            c.isNull(0) ? Optionals.empty() : new Present<Date>(new Date(c.getString(0))),
                            c.isNull(1) ? Optionals.empty() : new Present<Date>(new Date(c.getString(1)))
                    ));
                    c.moveToNext();
                }
            }
            return timeSpans;
        }
        finally
        {
            c.close();
        }
    }

    @Override
    public List<Cooldown> getCooldownGroups(final String id, final SQLiteDatabase database)
    {
        final String table = "notification_cooldown_groups";
        // The query has no ORDER BY, so rows come back in no guaranteed order; an id with no
        // cooldowns gives an empty list.
        Cursor c = database.query(table, new String[]{"cooldown_group", "cooldown_seconds"}, "notification_id = ?", new String[]{id}, null, null, null);
        try
        {
            List<Cooldown> cooldownGroups = new ArrayList<Cooldown>();
            if (c.moveToFirst())
            {
                while (!c.isAfterLast())
                {
                    cooldownGroups.add(new Cooldown(
                            c.getString(0),
                            c.getInt(1)
                    ));
                    c.moveToNext();
                }
            }
            return cooldownGroups;
        }
        finally
        {
            c.close();
        }
    }

    @Override
    public List<String> getSegmentationIds(final String id, final SQLiteDatabase database)
    {
        final String table = "notification_segmentation_ids";

        Cursor c = database.query(table, new String[]{"segmentation_id"}, "notification_id = ?", new String[]{id}, null, null, null);
        try
        {
            List<String> qs = new ArrayList<String>();
            if (c.moveToFirst())
            {
                while (!c.isAfterLast())
                {
                    qs.add(c.getString(0));
                    c.moveToNext();
                }
            }
            return qs;
        }
        finally
        {
            c.close();
        }
    }

    @Override
    public List<NotificationRule> getSegmentationRules(final String id, final SQLiteDatabase database)
    {
        final String table = "notification_segmentation_properties";
        Cursor c = database.query(table, new String[]{"segmentation_id", "occurrences", "operator", "interval_seconds"}, "notification_id = ?", new String[]{id}, null, null, null);
        try
        {
            List<NotificationRule> qs = new ArrayList<NotificationRule>();
            if (c.moveToFirst())
            {
                while (!c.isAfterLast())
                {
                    // The operator column is used as an array index into
                    // SegmentationOperator.VALUES, so a stored value outside that array would
                    // throw.
                    qs.add(new NotificationRule(
                            c.getString(0),
                            c.getInt(1),
                            SegmentationOperator.VALUES[c.getInt(2)],
                            c.getInt(3)
                    ));
                    c.moveToNext();
                }
            }
            return qs;
        }
        finally
        {
            c.close();
        }
    }

    @Override
    public void clearAll()
    {
        SQLiteDatabase db = databaseHelper.openDatabase();
        try
        {
            // Empties every table but keeps the schema and index, so the store can be used again
            // without a migration.
            db.delete("notifications_timespans", null, null);
            db.delete("user_has_to_leave", null, null);
            db.delete("notification_entered", null, null);
            db.delete("notification_dwelling", null, null);
            db.delete("notification_cooldown_groups", null, null);
            db.delete("notification_segmentation_ids", null, null);
            db.delete("notification_segmentation_properties", null, null);
            db.delete("notification_segmentation_history", null, null);
        }
        finally
        {
            db.close();
        }
    }

    @Override
    public void addUserHasToLeave(final String notificationId) {
        SQLiteDatabase database = databaseHelper.openDatabase();
        try
        {
            ContentValues values = new ContentValues();
            values.put("notification_id", notificationId);
            // CONFLICT_IGNORE turns a repeated add for the same id into a no-op instead of a
            // primary key error.
            database.insertWithOnConflict("user_has_to_leave", null, values, SQLiteDatabase.CONFLICT_IGNORE);
        }
        finally
        {
            database.close();
        }
    }

    private static Set<String> loadUserHasToLeaveIds(final SQLiteDatabase database) {
        final String table = "user_has_to_leave";
        Set<String> ids = new HashSet<String>();

        Cursor c = database.query(table, new String[] {"notification_id"}, null, null, null, null, null);
        try
        {
            if (c.moveToFirst())
            {
                while (!c.isAfterLast())
                {
                    ids.add(c.getString(0));
                    c.moveToNext();
                }
            }
        }
        finally
        {
            if (c != null)
            {
                c.close();
            }
        }

        return ids;
    }

    @Override
    public Set<String> getUserHasToLeaveIds() {
        SQLiteDatabase database = databaseHelper.openDatabase();
        try
        {
            return loadUserHasToLeaveIds(database);
        }
        finally
        {
            database.close();
        }
    }

    @Override
    public void removeNotification(final String notificationId, final SQLiteDatabase database)
    {
        // Removes only the per-rule data; entered, dwelling, user_has_to_leave and segmentation
        // history rows for the id remain.
        database.delete("notifications_timespans", "notification_id = ?", new String[]{notificationId});
        database.delete("notification_cooldown_groups", "notification_id = ?", new String[]{notificationId});
        database.delete("notification_segmentation_ids", "notification_id = ?", new String[]{notificationId});
        database.delete("notification_segmentation_properties", "notification_id = ?", new String[]{notificationId});
    }

    @Override
    public void removeNotifications(final List<String> notificationIds, final SQLiteDatabase database)
    {
        // Each id is removed on the caller's handle, and no transaction is opened here.
        for (String id : notificationIds)
        {
            removeNotification(id, database);
        }
    }

    @Override
    public Set<DwellingNotification> getPendingLeaveNotifications(final Set<? extends DwellingNotification> activeBeaconNotifications)
    {
        SQLiteDatabase database = databaseHelper.openDatabase();
        try
        {
            // Exit-trigger notifications are left out, so for the cleanup below their ids count as
            // inactive.
            Set<String> activeBeaconNotificationIds = new HashSet<String>();

            for (DwellingNotification notification : activeBeaconNotifications)
            {
                if (!notification.isExitTrigger())
                {
                    activeBeaconNotificationIds.add(notification.getId());
                }
            }

            Set<String> userHasToLeaveIds = loadUserHasToLeaveIds(database);

            // Leave flags whose notification is not an active non-exit notification are deleted
            // together in one transaction.
            database.beginTransaction();
            try {
                for (String id : userHasToLeaveIds) {
                    if (!activeBeaconNotificationIds.contains(id)) {
                        database.delete("user_has_to_leave", "notification_id = ?", new String[] {id});
                    }
                }

                database.setTransactionSuccessful();
            } finally {
                database.endTransaction();
            }

            // Matching uses the set loaded before the deletes. E.g. stored {A, B} with active A
            // and exit-trigger B deletes B's row, yet both A and B are returned.
            Set<DwellingNotification> pendingLeaveNotifications = new HashSet<DwellingNotification>();
            for (DwellingNotification notification : activeBeaconNotifications) {
                if (userHasToLeaveIds.contains(notification.getId())) {
                    pendingLeaveNotifications.add(notification);
                }
            }
            return pendingLeaveNotifications;
        }
        finally
        {
            database.close();
        }
    }
}

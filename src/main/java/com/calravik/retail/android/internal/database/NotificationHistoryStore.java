/*
 * Keeps three tables in the shared database. sent_notifications is keyed by match id and holds the
 * sent, handled and opened times. viewed_notifications lists notification ids. cooldown_triggers
 * holds the last time of each cooldown group. Sending a notification writes its row and drops its
 * viewed mark, and handling or opening updates one time column of that row. Each public method
 * takes its own reference from DatabaseHelper and gives it back in finally, after closing any
 * cursor.
 */
package com.calravik.retail.android.internal.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.calravik.retail.android.FilterableNotification;
import com.calravik.retail.android.Geotrigger;
import com.calravik.retail.android.SentNotification;
import com.calravik.retail.android.internal.data.SentNotificationStore;
import com.calravik.retail.android.internal.data.TriggerHistory;
import com.calravik.retail.android.internal.data.ViewedStore;
import com.calravik.retail.android.internal.util.Optional;
import com.calravik.retail.android.internal.util.Optionals;
import com.calravik.retail.android.internal.util.Present;

import java.util.Date;

/**
 * What was sent, opened and triggered: the notifications and geotriggers sent, by match id; the notifications
 * opened since they were last sent; the last trigger of each cooldown group.
 */
public final class NotificationHistoryStore implements SentNotificationStore, ViewedStore, TriggerHistory {
    private final DatabaseHelper databaseProvider;

    public NotificationHistoryStore(DatabaseHelper databaseProvider) {
        this.databaseProvider = databaseProvider;

        // Registered at construction, so it is in place before the helper first opens the
        // database.
        databaseProvider.addMigration(new DatabaseMigration() {
            @Override
            public void create(SQLiteDatabase database) {
                database.execSQL("DROP TABLE IF EXISTS sent_notifications;");
                database.execSQL("CREATE TABLE sent_notifications ( match_id TEXT PRIMARY KEY, " +
                        "notification_id TEXT, " +
                        "data TEXT, " +
                        "date_sent INTEGER, " +
                        "date_handled INTEGER, " +
                        "date_opened INTEGER);");
                database.execSQL("DROP TABLE IF EXISTS viewed_notifications;");
                database.execSQL("CREATE TABLE viewed_notifications ( notification_id TEXT PRIMARY KEY);");
                database.execSQL("DROP TABLE IF EXISTS cooldown_triggers;");
                database.execSQL("CREATE TABLE cooldown_triggers ( cooldown_id TEXT PRIMARY KEY, timestamp INTEGER);");
            }

            @Override
            public void upgrade(SQLiteDatabase database, int previousDatabaseVersion) {
                // Below version 14 all three tables are dropped and made again, which loses the
                // earlier history; from 14 on nothing changes.
                if (previousDatabaseVersion < 14) {
                    create(database);
                }
            }
        });
    }

    /**
     * Shared by both add methods. Handled and opened start at 0, and find hands that 0 back
     * unchanged. replace drops any row with the same match id first, so sending the same match
     * again resets both times to 0.
     */
    private static void insertSent(String matchId, String id, String data, long time, SQLiteDatabase database) {
        ContentValues values = new ContentValues();
        values.put("match_id", matchId);
        values.put("notification_id", id);
        values.put("data", data);
        values.put("date_sent", time);
        values.put("date_handled", 0);
        values.put("date_opened", 0);
        database.replace("sent_notifications", null, values);
    }

    @Override
    public void addSentNotification(FilterableNotification notification, long time) {
        SQLiteDatabase database = databaseProvider.openDatabase();
        try {
            insertSent(notification.getMatchId(), notification.getId(), notification.getData(), time, database);
            // Dropping the viewed mark makes wasViewed false again for this notification id until
            // markViewed is called after this send; geotriggers skip this step.
            database.delete("viewed_notifications", "notification_id = ?", new String[]{notification.getId()});
        } finally {
            database.close();
        }
    }

    @Override
    public void addSentGeotrigger(Geotrigger geotrigger, long time) {
        SQLiteDatabase database = databaseProvider.openDatabase();
        try {
            insertSent(geotrigger.getMatchId(), geotrigger.getId(), geotrigger.getData(), time, database);
        } finally {
            database.close();
        }
    }

    private void updateDate(String column, String matchId, long time) {
        SQLiteDatabase database = databaseProvider.openDatabase();
        try {
            ContentValues values = new ContentValues();
            values.put(column, time);
            // A match id with no row updates nothing and raises no error, so a setHandled or
            // setOpened that comes before the matching add has no effect.
            database.update("sent_notifications", values, "match_id = ?", new String[]{matchId});
        } finally {
            database.close();
        }
    }

    @Override
    public void setHandled(String matchId, long time) {
        updateDate("date_handled", matchId, time);
    }

    @Override
    public void setOpened(String matchId, long time) {
        updateDate("date_opened", matchId, time);
    }

    @Override
    public Optional<SentNotification> find(String matchId) {
        SQLiteDatabase database = databaseProvider.openDatabase();
        Cursor cursor = null;

        try {
            cursor = database.query("sent_notifications", new String[]{
                    "notification_id", "data",
                    "date_sent", "date_handled",
                    "date_opened"
            }, "match_id = ?", new String[]{matchId}, null, null, null);

            // match_id is the primary key, so at most one row comes back; its columns are read in
            // the order of the query's column list.
            if (cursor.moveToFirst()) {
                return new Present<SentNotification>(new SentNotification(cursor.getString(0), matchId, cursor.getString(1),
                        cursor.getLong(2), cursor.getLong(3), cursor.getLong(4)));
            } else {
                return Optionals.empty();
            }
        } finally {
            // The nested finally closes the cursor first and still gives back the database
            // reference if that close throws; the cursor stays null when the query itself threw.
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
    public void clear() {
        SQLiteDatabase database = databaseProvider.openDatabase();
        try {
            // cooldown_triggers is left alone, so each cooldown group keeps its last trigger time
            // after clear.
            database.delete("sent_notifications", null, null);
            database.delete("viewed_notifications", null, null);
        } finally {
            database.close();
        }
    }

    @Override
    public boolean wasViewed(String notificationId, Date now) {
        SQLiteDatabase database = databaseProvider.openDatabase();
        Cursor cursor = null;

        try {
            cursor = database.query("viewed_notifications", new String[]{"notification_id"},
                    "notification_id = ?", new String[]{notificationId}, null, null, null);
            // True when a viewed row exists for the id, false otherwise.
            return cursor.moveToFirst();
        } finally {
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
    public void markViewed(String notificationId, Date now) {
        SQLiteDatabase database = databaseProvider.openDatabase();
        try {
            ContentValues values = new ContentValues();
            values.put("notification_id", notificationId);
            // CONFLICT_IGNORE leaves an existing row in place, so marking the same id twice has no
            // further effect.
            database.insertWithOnConflict("viewed_notifications", null, values, SQLiteDatabase.CONFLICT_IGNORE);
        } finally {
            database.close();
        }
    }

    @Override
    public Optional<Long> getLastTrigger(String cooldownId) {
        SQLiteDatabase database = databaseProvider.openDatabase();
        Cursor cursor = null;

        try {
            cursor = database.query("cooldown_triggers", new String[]{"timestamp"},
                    "cooldown_id = ?", new String[]{cooldownId}, null, null, null);

            // Absent when no trigger has been recorded for the group.
            if (cursor.moveToFirst()) {
                return new Present<Long>(cursor.getLong(0));
            } else {
                return Optionals.empty();
            }
        } finally {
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
    public void record(String cooldownId, long time) {
        SQLiteDatabase database = databaseProvider.openDatabase();
        try {
            ContentValues values = new ContentValues();
            values.put("cooldown_id", cooldownId);
            values.put("timestamp", time);
            // replace keeps one row per cooldown id: for example, record(g, 1000) followed by
            // record(g, 5000) leaves getLastTrigger(g) at 5000.
            database.replace("cooldown_triggers", null, values);
        } finally {
            database.close();
        }
    }
}

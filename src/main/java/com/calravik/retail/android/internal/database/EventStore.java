/*
 * Keeps tracked events in SQLite until they are sent, as one events row per event plus one
 * event_data row per data key, linked by the event id. add writes both kinds of row, loadEvents
 * rebuilds each Event with its data, and remove deletes both kinds. Each method takes its own
 * reference from the shared DatabaseHelper and closes it in a finally block.
 */
package com.calravik.retail.android.internal.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.calravik.retail.android.internal.model.Event;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * The tracked events not sent to the server yet, with their data.
 */
public final class EventStore {
    private final DatabaseHelper databaseProvider;

    public EventStore(DatabaseHelper databaseProvider) {
        this.databaseProvider = databaseProvider;

        // The migration is registered in the constructor because the helper runs migrations only
        // when the database is first opened or upgraded.
        databaseProvider.addMigration(new DatabaseMigration() {
            @Override
            public void create(SQLiteDatabase database) {
                database.execSQL("DROP TABLE IF EXISTS events;");
                database.execSQL("CREATE TABLE events ( id TEXT PRIMARY KEY, type TEXT, timestamp INTEGER);");
                database.execSQL("DROP TABLE IF EXISTS event_data;");
                database.execSQL("CREATE TABLE event_data ( event_id TEXT NOT NULL, key TEXT NOT NULL, value TEXT, PRIMARY KEY(event_id, key));");
            }

            @Override
            public void upgrade(SQLiteDatabase database, int previousDatabaseVersion) {
                // A database older than version 14 has both tables dropped and made again, so
                // events stored in it are lost; from 14 on nothing changes.
                if (previousDatabaseVersion < 14) {
                    create(database);
                }
            }
        });
    }

    public void add(Event event) {
        SQLiteDatabase database = databaseProvider.openDatabase();
        try {
            ContentValues eventValues = new ContentValues();
            eventValues.put("id", event.getId());
            eventValues.put("type", event.getType());
            eventValues.put("timestamp", event.getTimestamp().getTime());
            // SQLiteDatabase.insert returns -1 instead of throwing on a conflict, so an event id
            // that is already stored keeps its first row.
            database.insert("events", null, eventValues);

            // An empty data map writes only the events row, and loadEvents then gives back an
            // empty map.
            for (Map.Entry<String, String> entry : event.getData().entrySet()) {
                ContentValues dataValues = new ContentValues();
                dataValues.put("event_id", event.getId());
                dataValues.put("key", entry.getKey());
                dataValues.put("value", entry.getValue());
                database.insert("event_data", null, dataValues);
            }
        } finally {
            database.close();
        }
    }

    /**
     * Called from loadEvents on the reference it already holds, while the outer events cursor is
     * still open.
     */
    private static Map<String, String> queryData(String eventId, SQLiteDatabase database) {
        Map<String, String> data = new HashMap<String, String>();
        Cursor cursor = database.query("event_data", new String[]{"key", "value"},
                "event_id = ?", new String[]{eventId}, null, null, null);
        try {
            while (cursor.moveToNext()) {
                data.put(cursor.getString(0), cursor.getString(1));
            }
        } finally {
            cursor.close();
        }
        return data;
    }

    public Set<Event> loadEvents() {
        SQLiteDatabase database = databaseProvider.openDatabase();
        try {
            Set<Event> events = new HashSet<Event>();
            Cursor cursor = database.query("events", new String[]{"id", "type", "timestamp"}, null, null, null, null, null);
            try {
                while (cursor.moveToNext()) {
                    // Column 0 is read twice, once as the id and once as the key for the data
                    // lookup; the stored milliseconds become a Date again.
                    events.add(new Event(cursor.getString(0), cursor.getString(1), new Date(cursor.getLong(2)),
                            queryData(cursor.getString(0), database)));
                }
            } finally {
                cursor.close();
            }
            return events;
        } finally {
            database.close();
        }
    }

    public void remove(Set<Event> events) {
        SQLiteDatabase database = databaseProvider.openDatabase();
        try {
            for (Event event : events) {
                database.delete("events", "id = ?", new String[]{event.getId()});
                // An id with no stored rows just deletes nothing.
                database.delete("event_data", "event_id = ?", new String[]{event.getId()});
            }
        } finally {
            database.close();
        }
    }
}

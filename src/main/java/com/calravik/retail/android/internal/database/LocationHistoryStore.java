/*
 * Keeps a bounded, rolling history of device locations in one SQLite table and derives movement
 * figures from it. add trims the oldest rows before it inserts, so at most ten rows remain
 * afterwards. The read methods fetch the newest rows and return them oldest first. averageSpeed
 * and hasEnoughEntries use the newest five rows, while isClustered needs a full window of ten
 * before it tests every pair of points. Each public call opens its own database handle from the
 * shared helper and closes it before returning, so no connection is held between calls.
 */
package com.calravik.retail.android.internal.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;

import com.calravik.retail.android.internal.service.LocationHistory;
import com.calravik.retail.android.internal.util.GeoUtils;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;

public final class LocationHistoryStore implements LocationHistory
{
    private final DatabaseHelper databaseHelper;

    /**
     * Number of newest rows used for the speed estimate, and the count hasEnoughEntries requires.
     */
    private final int minimumEntries;
    /**
     * Number of newest rows compared pairwise in isClustered; together with minimumEntries it also
     * caps the table size.
     */
    private final int windowSize;

    public LocationHistoryStore(final DatabaseHelper databaseHelper)
    {
        this.databaseHelper = databaseHelper;
        this.minimumEntries = 5;
        this.windowSize = 10;
        // The helper, not this class, decides when create or upgrade runs; create drops any
        // existing history before building the table.
        databaseHelper.addMigration(new DatabaseMigration()
        {
            @Override
            public void create(final SQLiteDatabase db)
            {
                String sql;
                sql = String.format("DROP TABLE IF EXISTS %s;", "locationhistory");
                db.execSQL(sql);
                sql = String.format("CREATE TABLE %s ( timestamp INTEGER, latitude REAL, longitude REAL, accuracy INTEGER);", "locationhistory");
                db.execSQL(sql);
            }

            @Override
            public void upgrade(final SQLiteDatabase db, final int version)
            {
                // A database older than version 2 gets the table rebuilt, so any history it held
                // is discarded.
                if (version < 2)
                {
                    create(db);
                }
            }
        });
    }

    @Override
    public void add(final Location l)
    {
        SQLiteDatabase database = databaseHelper.openDatabase();
        try
        {
            long amountStored = countRows(database);
            // With 5 and 10 this is 10, the most rows kept once add returns.
            long historySize = Math.max(minimumEntries, windowSize);

            if (amountStored >= historySize)
            {
                // Removes the lowest rowids to leave room for exactly one more row; with 10
                // stored, 10 - 10 + 1 = 1 oldest row goes, and the insert brings the count back to
                // 10.
                String rowsToDelete = "SELECT rowid FROM locationhistory ORDER BY rowid ASC LIMIT " + (amountStored - historySize + 1);
                String del = "DELETE FROM locationhistory WHERE rowid IN (" + rowsToDelete + ")";
                database.execSQL(del);
            }

            ContentValues values = new ContentValues();
            values.put("timestamp", l.getTime());
            values.put("latitude", l.getLatitude());
            values.put("longitude", l.getLongitude());
            values.put("accuracy", l.getAccuracy());
            database.insert("locationhistory", null, values);
        }
        finally
        {
            database.close();
        }
    }

    @Override
    public boolean hasEnoughEntries()
    {
        long amountStored = count();
        return amountStored >= minimumEntries;
    }

    @Override
    public double averageSpeed()
    {
        long timeSinceFirstMeasure = 0;
        double distance = 0.;
        Location l0 = null;
        // Rows arrive oldest first, so consecutive pairs follow the path in time order; with fewer
        // than two rows no pair is formed.
        List<Location> cache = readRecent(minimumEntries);
        for (Location l1 : cache)
        {
            if (l0 != null)
            {
                double d = GeoUtils.distance(l0.getLatitude(), l0.getLongitude(), l1.getLatitude(), l1.getLongitude());
                long t = Math.abs(l1.getTime() - l0.getTime());
                distance = distance + d;
                timeSinceFirstMeasure = timeSinceFirstMeasure + t;
            }
            l0 = l1;
        }
        // Time is summed in milliseconds and converted to seconds, giving distance per second;
        // e.g. a total of 100 over 20000 ms gives 100 / 20 = 5. A zero total time (one row, or
        // equal timestamps) returns 0 rather than dividing by zero.
        return timeSinceFirstMeasure > 0 ? distance / (((double) timeSinceFirstMeasure) / 1000.) : 0;
    }

    @Override
    public boolean isClustered()
    {
        // Fewer than windowSize rows cannot count as clustered, so this returns before reading any
        // rows.
        long rows = count();
        if (rows < windowSize)
        {
            return false;
        }

        List<Location> cache = readRecent(windowSize);
        boolean allInRange = true;

        // O(windowSize^2 / 2)
        ListIterator<Location> mainIterator = cache.listIterator(cache.size());
        // Walks from newest to oldest, and the i-th location is compared with the i locations
        // newer than it, so each pair is checked once: 45 comparisons for ten rows.
        for (int i = 0; i < windowSize && mainIterator.hasPrevious() && allInRange; i++)
        {
            Location currentLocation = mainIterator.previous();
            ListIterator<Location> innerIterator = cache.listIterator(cache.size());
            for (int j = 0; j < i && innerIterator.hasPrevious() && allInRange; j++)
            {
                Location comparedLocation = innerIterator.previous();
                double distance = GeoUtils.distance(
                        currentLocation.getLatitude(),
                        currentLocation.getLongitude(),
                        comparedLocation.getLatitude(),
                        comparedLocation.getLongitude());
                // Two fixes overlap when their distance is at most the sum of their accuracies;
                // the first pair that fails clears allInRange, which ends both loops.
                allInRange = distance <= (currentLocation.getAccuracy() + comparedLocation.getAccuracy());
            }
        }
        return allInRange;
    }

    private List<Location> readRecent(final int limit)
    {
        SQLiteDatabase database = databaseHelper.openDatabase();
        try
        {
            return queryRecent(limit, database);
        }
        finally
        {
            database.close();
        }
    }

    /**
     * Selects the newest rows by descending rowid with the limit, then reverses them so callers
     * see them oldest first; an empty table gives an empty list. Each Location is rebuilt with
     * only its time, coordinates and accuracy.
     */
    private static List<Location> queryRecent(final int limit, final SQLiteDatabase database)
    {
        List<Location> results = new LinkedList<Location>();
        Cursor cursor = database.query("locationhistory", new String[]{"timestamp", "latitude", "longitude", "accuracy"}, null, null, null, null, "rowid DESC", String.valueOf(limit));
        try
        {
            if (cursor.moveToFirst())
            {
                while (!cursor.isAfterLast())
                {
                    Location l = new Location("SQLite");
                    l.setTime(cursor.getLong(0));
                    l.setLatitude(cursor.getDouble(1));
                    l.setLongitude(cursor.getDouble(2));
                    l.setAccuracy(cursor.getFloat(3));
                    results.add(l);
                    cursor.moveToNext();
                }
            }
            Collections.reverse(results);
        }
        finally
        {
            cursor.close();
        }
        return results;
    }

    private long count()
    {
        SQLiteDatabase database = databaseHelper.openDatabase();
        try
        {
            return countRows(database);
        }
        finally
        {
            database.close();
        }
    }

    private static long countRows(final SQLiteDatabase database)
    {
        return DatabaseUtils.queryNumEntries(database, "locationhistory");
    }
}

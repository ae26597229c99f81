package com.calravik.retail.android.internal.database;

import android.database.sqlite.SQLiteDatabase;

/**
 * A store's tables: made on a new database, brought up to date from an older version.
 */
public interface DatabaseMigration {
    void create(SQLiteDatabase database);

    void upgrade(SQLiteDatabase database, int previousVersion);
}

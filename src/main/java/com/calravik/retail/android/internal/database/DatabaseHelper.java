package com.calravik.retail.android.internal.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * The SDK's database. Each store adds its migration when it is made, so the stores are made before the
 * database is first opened. Every openDatabase() is paired with a close(); opens nest, also from within
 * a migration: a close only gives back its own open, the helper keeps the database open.
 */
public final class DatabaseHelper extends SQLiteOpenHelper {
    private static final int VERSION = 14;

    private final List<DatabaseMigration> migrations = new ArrayList<DatabaseMigration>();
    private SQLiteDatabase migrating;

    public DatabaseHelper(Context context) {
        super(context, "plot.db", null, VERSION);
    }

    public void addMigration(DatabaseMigration migration) {
        migrations.add(migration);
    }

    public synchronized SQLiteDatabase openDatabase() {
        SQLiteDatabase database = migrating != null ? migrating : getWritableDatabase();
        database.acquireReference();
        return database;
    }

    @Override
    public void onCreate(SQLiteDatabase database) {
        migrating = database;
        try {
            for (DatabaseMigration migration : migrations) {
                migration.create(database);
            }
        } finally {
            migrating = null;
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        migrating = database;
        try {
            for (DatabaseMigration migration : migrations) {
                migration.upgrade(database, oldVersion);
            }
        } finally {
            migrating = null;
        }
    }
}

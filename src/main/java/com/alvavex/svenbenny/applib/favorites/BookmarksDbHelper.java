/*
 * Creates and versions the SQLite file BookmarksDB, which holds a single bookmarks table.
 * SQLiteOpenHelper calls onCreate on the first open and onUpgrade when the version passed to super
 * rises.
 */
package com.alvavex.svenbenny.applib.favorites;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class BookmarksDbHelper extends SQLiteOpenHelper {

	public BookmarksDbHelper(Context context) {
		
		super(context, "BookmarksDB",null, 1);
		
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		final String SQLCreate = 
                "create table bookmarks" +
                "(" +
                	"_id integer primary key autoincrement," + 
                	"type text not null," +
                	"issue_id text not null," +
                	"issue_available byte," +
                	"vertical_id text," +
                	"bookmark_name text," +
                	"vertical_num integer" +
                ");";		
		db.execSQL(SQLCreate);
		
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Any upgrade discards every stored bookmark; onCreate then rebuilds the empty table with
		// the current schema.
		db.execSQL("drop table if exists bookmarks");
		onCreate(db);
		
	}		
	
}

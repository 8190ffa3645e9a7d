/*
 * Opens a local SQLite database at schema version 1 holding one visit table that pairs a group
 * code with a guid.
 */
package com.belverel.xdfplus;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class shelfDBHelperVisit extends SQLiteOpenHelper
{

	 public shelfDBHelperVisit(Context context) {
		 super(context, "shelfVisit.db", null, 1);
	 }

	@Override
	public void onCreate(SQLiteDatabase db) {
		String DB_CREATE_SQL = "CREATE TABLE visit("
								+"_id INTEGER PRIMARY KEY AUTOINCREMENT, groupcode TEXT, ebdguid TEXT );";
		db.execSQL(DB_CREATE_SQL);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Upgrading drops the visit table, so previously recorded rows are gone once onCreate
		// rebuilds it.
		db.execSQL("DROP TABLE IF EXISTS visit");
		onCreate(db);
	}

}

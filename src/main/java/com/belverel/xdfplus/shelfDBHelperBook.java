/*
 * Opens a local SQLite database at schema version 1 holding one book table; each row records
 * group, user and book guids, title, author, publisher, file type, path, and start and end dates,
 * all as text.
 */
package com.belverel.xdfplus;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class shelfDBHelperBook extends SQLiteOpenHelper
{

	 public shelfDBHelperBook(Context context) {
		 super(context, "standBook.db", null, 1);
	 }

	@Override
	public void onCreate(SQLiteDatabase db) {
		String DB_CREATE_SQL = "CREATE TABLE book("
								+"_id INTEGER PRIMARY KEY AUTOINCREMENT,"
								+"groupcode TEXT,userguid TEXT, bookguid TEXT, title TEXT,"
								+"author TEXT, publisher TEXT, filetype TEXT, path TEXT,"
								+"startdate TEXT, enddate TEXT  );";
		db.execSQL(DB_CREATE_SQL);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// An upgrade loses all book rows: the table is dropped, then onCreate recreates it empty.
		db.execSQL("DROP TABLE IF EXISTS book");
		onCreate(db);
	}

}

/*
 * Opens a local SQLite database at schema version 1 holding one autologin table whose rows keep a
 * group code, guid, user id and password as text.
 */
package com.belverel.xdfplus;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class shelfDBHelperAutoLogin extends SQLiteOpenHelper
{

	 public shelfDBHelperAutoLogin(Context context) {
		 super(context, "shelfAutoLogin.db", null, 1);
	 }

	@Override
	public void onCreate(SQLiteDatabase db) {
		String DB_CREATE_SQL = "CREATE TABLE autologin("
								+"_id INTEGER PRIMARY KEY AUTOINCREMENT,"
								+"groupcode TEXT, ebdguid TEXT, userid TEXT, userpw TEXT );";
		db.execSQL(DB_CREATE_SQL);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Any version change discards every stored row, because the table is dropped and onCreate
		// rebuilds it empty.
		db.execSQL("DROP TABLE IF EXISTS autologin");
		onCreate(db);
	}

}

/*
 * Opens the SQLite file deviceKey.db, which holds one table, devicekey, of auto-numbered rows that
 * each store a text identifier.
 */
package com.belverel.xdfplus;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class shelfDBHelperDeviceKey extends SQLiteOpenHelper
{

	 public shelfDBHelperDeviceKey(Context context) {
		 super(context, "deviceKey.db", null, 1);
	 }

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE devicekey(_id INTEGER PRIMARY KEY AUTOINCREMENT, identifier TEXT);");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Any version change drops the table and every stored identifier, then rebuilds it empty.
		db.execSQL("DROP TABLE IF EXISTS devicekey");
		onCreate(db);
	}

}

/*
 * Keeps one last-read page per book GUID in a SQLite table; open must be called before getLastPage
 * or setLastPage, which use the database it opens.
 */
package com.belverel.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/** The last page read of each XDF book, by its GUID. */
public class XDFDBAdapter {
	private final SQLiteOpenHelper m_helper;
	private SQLiteDatabase m_db;

	public XDFDBAdapter(Context ctx) {
		m_helper = new SQLiteOpenHelper(ctx, "xdfReader.db", null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				db.execSQL("CREATE TABLE lastpage(guid TEXT PRIMARY KEY, page INTEGER);");
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
				// Any version change drops the table, so saved pages are lost.
				db.execSQL("DROP TABLE IF EXISTS lastpage");
				onCreate(db);
			}
		};
	}

	public XDFDBAdapter open() {
		m_db = m_helper.getWritableDatabase();
		return this;
	}

	public void close() {
		m_helper.close();
	}

	/** Null when the book has not been read. */
	public Integer getLastPage(String xdfGuid) {
		Cursor c = m_db.rawQuery("SELECT page FROM lastpage WHERE guid=?", new String[] { xdfGuid });
		try {
			// With no row for the GUID, null comes back rather than 0, keeping page 0 distinct
			// from never read.
			return c.moveToFirst() ? c.getInt(0) : null;
		} finally {
			c.close();
		}
	}

	public void setLastPage(String xdfGuid, int page) {
		ContentValues values = new ContentValues();
		values.put("guid", xdfGuid);
		values.put("page", page);
		// CONFLICT_REPLACE makes a second save for the same GUID overwrite the first, leaving one
		// row per book.
		m_db.insertWithOnConflict("lastpage", null, values, SQLiteDatabase.CONFLICT_REPLACE);
	}
}

package com.belverel.util;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.belverel.xdfplus.shelfDBHelperDeviceKey;

import java.util.Locale;
import java.util.Random;

public class deviceUtil {
	/** What Android answers when the real address is hidden. */
	private static final String HIDDEN_MAC = "020000000000";

	/**
	 * The device's 12-character identifier: the Wi-Fi MAC without colons, or else an identifier
	 * made once and kept in the devicekey table.
	 */
	public static String GetIdentifier(WifiManager wifi, shelfDBHelperDeviceKey db) {
		WifiInfo info = wifi == null ? null : wifi.getConnectionInfo();
		String mac = info == null || info.getMacAddress() == null ? "" : info.getMacAddress().replace(":", "").toUpperCase(Locale.US);
		if (mac.length() == 12 && !mac.equals(HIDDEN_MAC)) {
			return mac;
		}
		SQLiteDatabase sql = db.getWritableDatabase();
		try {
			Cursor c = sql.rawQuery("SELECT identifier FROM devicekey", null);
			try {
				if (c.moveToFirst()) {
					return c.getString(0);
				}
			} finally {
				c.close();
			}
			String id = String.format("%012X", new Random().nextLong() & 0xFFFFFFFFFFFFL);
			ContentValues values = new ContentValues();
			values.put("identifier", id);
			sql.insert("devicekey", null, values);
			return id;
		} finally {
			sql.close();
		}
	}
}

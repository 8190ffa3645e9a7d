/*
 * Parses a delimited catalogue string into two lists of entries, split by group code, and keeps
 * two SQLite-backed side lists that refer to those entries: visits and auto-logins. ParserEBD has
 * to run first, because GetVisitList keeps only rows whose GUID matches an entry already in the
 * parsed lists and records that entry's position. Each add or delete writes through to its table
 * and updates the matching in-memory list, and every method that opens a helper closes it before
 * returning. GUIDs are compared ignoring case.
 */
package com.belverel.util;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.belverel.util.shelfBasicData.shelfEDBData;
import com.belverel.util.shelfBasicData.shelfEDBMiniData;
import com.belverel.xdfplus.shelfDBHelperAutoLogin;
import com.belverel.xdfplus.shelfDBHelperVisit;

import java.util.ArrayList;

public class shelfEbdManager {
	/**
	 * Entries whose group field equals "03", rebuilt on every ParserEBD call.
	 */
	public ArrayList<shelfEDBData> m_arrLib = new ArrayList<shelfEDBData>();
	/**
	 * Entries whose group field equals "01", rebuilt on every ParserEBD call.
	 */
	public ArrayList<shelfEDBData> m_arrStore = new ArrayList<shelfEDBData>();
	/**
	 * Visit records; m_nIndex is a position in m_arrStore for group "01" or in m_arrLib for group
	 * "03".
	 */
	public ArrayList<shelfEDBMiniData> m_arrVisit = new ArrayList<shelfEDBMiniData>();
	/**
	 * Auto-login records read from the autologin table, carrying the stored ID and PW strings.
	 */
	public ArrayList<shelfEDBMiniData> m_arrAutoLogin = new ArrayList<shelfEDBMiniData>();

	shelfDBHelperVisit m_dbHelperVisit;
	shelfDBHelperAutoLogin m_dbHelperAutoLogin;

	public shelfEbdManager(Context context) {
		m_dbHelperAutoLogin = new shelfDBHelperAutoLogin(context);
		m_dbHelperVisit = new shelfDBHelperVisit(context);
	}

	/**
	 * Records are separated by '>' and fields by '@'. A record is kept only if it has exactly five
	 * fields, and each field drops a fixed-length prefix of 6, 5, 6, 7 and 4 characters. Records
	 * in a group other than "01" or "03" are dropped.
	 */
	public void ParserEBD(String strEbd) {
		// Both lists are emptied first, so they reflect only the string passed in.
		int nCnt = m_arrLib.size() - 1;
		for (; nCnt >= 0; --nCnt) {
			m_arrLib.remove(nCnt);
		}
		nCnt = m_arrStore.size() - 1;
		for (; nCnt >= 0; --nCnt) {
			m_arrStore.remove(nCnt);
		}

		String[] arrList = strEbd.split(">");
		for (int i = 0; i < arrList.length; ++i) {
			shelfEDBData ebdItem = new shelfEDBData();

			String[] arrItem = arrList[i].split("@");
			if (arrItem.length == 5) {
				ebdItem.m_strGUID = arrItem[0].substring(6);
				ebdItem.m_strName = arrItem[1].substring(5);
				ebdItem.m_strGroup = arrItem[2].substring(6);
				ebdItem.m_strWebURL = arrItem[3].substring(7);
				ebdItem.m_strLoginURL = arrItem[4].substring(4);

				// The hosts are derived by cutting the last path segment twice. For a login URL
				// "h/a/b", m_strHostCappuccino becomes "h/a" and m_strHost becomes "h". When there
				// is no slash, or the slash is at index 0, that field keeps its previous value.
				if (ebdItem.m_strLoginURL.length() > 0) {
					int nPos = ebdItem.m_strLoginURL.lastIndexOf("/");
					if (nPos > 0) {
						ebdItem.m_strHostCappuccino = ebdItem.m_strLoginURL
								.substring(0, nPos);
					}
					nPos = ebdItem.m_strHostCappuccino.lastIndexOf("/");
					if (nPos > 0) {
						ebdItem.m_strHost = ebdItem.m_strHostCappuccino
								.substring(0, nPos);
					}
				}
				if (ebdItem.m_strGroup.compareToIgnoreCase("01") == 0) {
					m_arrStore.add(ebdItem);
				} else if (ebdItem.m_strGroup.compareToIgnoreCase("03") == 0) {
					m_arrLib.add(ebdItem);
				}
			}

		}
		// The side lists are reloaded here because visit indexes point into the lists that were
		// just rebuilt.
		GetVisitList();
		GetAutoLoginList();

	}

	public void GetVisitList() {
		int nCnt = m_arrVisit.size() - 1;
		for (; nCnt >= 0; --nCnt) {
			m_arrVisit.remove(nCnt);
		}
		SQLiteDatabase db = m_dbHelperVisit.getWritableDatabase();
		Cursor c = db.rawQuery("SELECT * FROM visit", null);

		while (c.moveToNext()) {
			// Column 1 holds the group code and column 2 the GUID, matching the order of the
			// INSERT in AddVisit after its null first column.
			String strGroup = c.getString(1);
			String strEBDGUID = c.getString(2);
			if (strGroup.compareToIgnoreCase("01") == 0) {
				// A linear search where the first matching GUID wins. A stored GUID with no match
				// in the current lists is skipped, and its row stays in the table.
				for (int i = 0; i < m_arrStore.size(); i++) {
					shelfEDBData item = m_arrStore.get(i);
					if (item.m_strGUID.compareToIgnoreCase(strEBDGUID) == 0) {
						shelfEDBMiniData miniitem = new shelfEDBMiniData();
						miniitem.m_strGroupCode = "01";
						miniitem.m_strGUID = item.m_strGUID;
						miniitem.m_nIndex = i;
						m_arrVisit.add(miniitem);
						break;
					}
				}
			} else if (strGroup.compareToIgnoreCase("03") == 0) {
				for (int i = 0; i < m_arrLib.size(); i++) {
					shelfEDBData item = m_arrLib.get(i);
					if (item.m_strGUID.compareToIgnoreCase(strEBDGUID) == 0) {
						shelfEDBMiniData miniitem = new shelfEDBMiniData();
						miniitem.m_strGroupCode = "03";
						miniitem.m_strGUID = item.m_strGUID;
						miniitem.m_nIndex = i;
						m_arrVisit.add(miniitem);
						break;
					}
				}
			}

		}

		c.close();
		m_dbHelperVisit.close();

	}

	/**
	 * Inserts only when no row already has this GUID, so repeated calls duplicate neither the row
	 * nor the list item. nIndex is kept only in memory and is not written to the table.
	 */
	public void AddVisit(String strGrpupCode, String strGUID, int nIndex) {
		SQLiteDatabase db = m_dbHelperVisit.getWritableDatabase();
		Cursor c = db.rawQuery("SELECT * FROM visit WHERE ebdguid = ?",
				new String[] { String.valueOf(strGUID) });
		if (c.getCount() == 0) {
			db.execSQL("INSERT INTO visit VALUES (null, ?, ?)", new Object[] {
					String.valueOf(strGrpupCode), String.valueOf(strGUID) });
			shelfEDBMiniData visititem = new shelfEDBMiniData();
			visititem.m_strGroupCode = strGrpupCode;
			visititem.m_strGUID = strGUID;
			visititem.m_nIndex = nIndex;
			m_arrVisit.add(visititem);
		}
		c.close();
		m_dbHelperVisit.close();
	}

	/**
	 * The table is changed only when the GUID is in m_arrVisit, and only the first matching list
	 * item is removed.
	 */
	public void DeleteVisit(String strGUID) {
		for (int i = 0; i < m_arrVisit.size(); i++) {
			shelfEDBMiniData item = m_arrVisit.get(i);
			if (item.m_strGUID.compareToIgnoreCase(strGUID) == 0) {
				SQLiteDatabase db = m_dbHelperVisit.getWritableDatabase();
				db.execSQL("DELETE FROM visit WHERE ebdguid = ?",
						new Object[] { strGUID });
				m_dbHelperVisit.close();
				m_arrVisit.remove(i);
				break;
			}
		}
	}

	public void GetAutoLoginList() {
		int nCnt = m_arrAutoLogin.size() - 1;
		for (; nCnt >= 0; --nCnt) {
			m_arrAutoLogin.remove(nCnt);
		}
		SQLiteDatabase db = m_dbHelperAutoLogin.getWritableDatabase();
		Cursor c = db.rawQuery("SELECT * FROM autologin", null);

		while (c.moveToNext()) {
			shelfEDBMiniData item = new shelfEDBMiniData();
			// Columns 1 to 4 follow the order of the INSERT in AddAutoLogin. m_nIndex is not set
			// on loaded items.
			item.m_strGroupCode = c.getString(1);
			item.m_strGUID = c.getString(2);
			item.m_strID = c.getString(3);
			item.m_strPW = c.getString(4);
			m_arrAutoLogin.add(item);
		}

		c.close();
		m_dbHelperAutoLogin.close();

	}

	/**
	 * Uses the same GUID guard as AddVisit, so a second call with an existing GUID changes neither
	 * the table nor the list.
	 */
	public void AddAutoLogin(String strGroup, String strGUID, String strID,
			String strPW, int nIndex) {
		SQLiteDatabase db = m_dbHelperAutoLogin.getWritableDatabase();
		Cursor c = db.rawQuery("SELECT * FROM autologin WHERE ebdguid = ?",
				new String[] { String.valueOf(strGUID) });
		if (c.getCount() == 0) {
			db.execSQL("INSERT INTO autologin VALUES (null, ?, ?, ?, ?)",
					new Object[] { String.valueOf(strGroup),
							String.valueOf(strGUID), String.valueOf(strID),
							String.valueOf(strPW) });
			shelfEDBMiniData autoitem = new shelfEDBMiniData();
			autoitem.m_strGroupCode = strGroup;
			autoitem.m_strGUID = strGUID;
			autoitem.m_strID = strID;
			autoitem.m_strPW = strPW;
			autoitem.m_nIndex = nIndex;
			m_arrAutoLogin.add(autoitem);
		}
		c.close();
		m_dbHelperAutoLogin.close();
	}

	public void DeletAutoLogin(String strGUID) {
		for (int i = 0; i < m_arrAutoLogin.size(); i++) {
			shelfEDBMiniData item = m_arrAutoLogin.get(i);
			if (item.m_strGUID.compareToIgnoreCase(strGUID) == 0) {
				SQLiteDatabase db = m_dbHelperAutoLogin.getWritableDatabase();
				db.execSQL("DELETE FROM autologin WHERE ebdguid = ?",
						new Object[] { strGUID });
				m_dbHelperAutoLogin.close();
				m_arrAutoLogin.remove(i);
				break;
			}
		}
	}

	/**
	 * Returns the first cached record with a matching GUID, or null. It reads only m_arrAutoLogin,
	 * so it sees table changes only after GetAutoLoginList or the add and delete methods have run.
	 */
	public shelfEDBMiniData IsAutoLogin(String strGUID) {
		for (int i = 0; i < m_arrAutoLogin.size(); ++i) {
			shelfEDBMiniData item = m_arrAutoLogin.get(i);
			if (item.m_strGUID.compareToIgnoreCase(strGUID) == 0) {
				return item;
			}
		}
		return null;
	}
}

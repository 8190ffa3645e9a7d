/*
 * Checks shelfEbdManager in two ways: that ParserEBD splits a directory string into a library list
 * (group "03") and a store list (group "01"), and that visit and auto-login rows persist across
 * manager instances. Records in the directory are separated by '>' and their label=value fields by
 * '@'.
 */
package com.belverel.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import com.belverel.util.shelfBasicData.shelfEDBData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class shelfEbdManagerTest {
	/**
	 * Of these five records, X9 has group 02 and L2 has only four fields, so neither is kept; that
	 * leaves libraries L1 and L3 and store S1.
	 */
	static final String DIRECTORY = "ebdid=L1@name=Lib one@group=03@weburl=www.l1@url=h1:8080/cap/login.asp"
			+ ">ebdid=X9@name=Other@group=02@weburl=@url=h9/cap/login.asp"
			+ ">ebdid=S1@name=Shop@group=01@weburl=@url=shop/login.asp"
			+ ">ebdid=L2@name=Four fields@group=03@url=h2/cap/login.asp"
			+ ">ebdid=L3@name=Lib three@group=03@weburl=@url=h3/a/b/login.asp";

	shelfEbdManager manager() {
		return new shelfEbdManager(RuntimeEnvironment.getApplication());
	}

	@Test
	public void keepsFiveFieldRecordsOfTheStoreAndLibraryGroups() {
		shelfEbdManager m = manager();
		m.ParserEBD(DIRECTORY);
		assertEquals(2, m.m_arrLib.size());
		assertEquals(1, m.m_arrStore.size());
		shelfEDBData lib = m.m_arrLib.get(0);
		assertEquals("L1", lib.m_strGUID);
		assertEquals("Lib one", lib.m_strName);
		assertEquals("www.l1", lib.m_strWebURL);
		// The application host is the login URL with its last segment removed, and the host drops
		// one more segment, so "h3/a/b/login.asp" gives "h3/a/b" and "h3/a".
		assertEquals("h1:8080/cap", lib.m_strHostCappuccino);
		assertEquals("h1:8080", lib.m_strHost);
		assertEquals("h3/a/b", m.m_arrLib.get(1).m_strHostCappuccino);
		assertEquals("h3/a", m.m_arrLib.get(1).m_strHost);
		// A login URL with one '/' has no host part before its application path.
		assertEquals("shop", m.m_arrStore.get(0).m_strHostCappuccino);
		assertEquals("", m.m_arrStore.get(0).m_strHost);

		// Parsing again replaces both lists rather than adding to them.
		m.ParserEBD("ebdid=S1@name=Shop@group=01@weburl=@url=shop/login.asp");
		assertEquals(0, m.m_arrLib.size());
		assertEquals(1, m.m_arrStore.size());
		// A field shorter than its label throws.
		assertThrows(StringIndexOutOfBoundsException.class, () -> m.ParserEBD("id=L1@name=A@group=03@weburl=@url=h/c/l.asp"));
	}

	@Test
	public void visitsAndAutoLoginsLiveInTheirTables() {
		shelfEbdManager m = manager();
		// Records the same visit twice, one store visit and one visit to a GUID the directory
		// lacks, then two auto-logins for L3, of which the first is the one read back.
		m.AddVisit("03", "L3", 1);
		m.AddVisit("03", "L3", 1);
		m.AddVisit("01", "S1", 0);
		m.AddVisit("03", "GONE", 5);
		m.AddAutoLogin("03", "L3", "kim", "pw1", 1);
		m.AddAutoLogin("03", "L3", "lee", "pw2", 1);

		// A fresh manager reads the stored rows back when it parses a directory.
		shelfEbdManager next = manager();
		next.ParserEBD(DIRECTORY);
		// Rows whose GUID left the directory are dropped; indexes point into the new lists.
		assertEquals(2, next.m_arrVisit.size());
		assertEquals("L3", next.m_arrVisit.get(0).m_strGUID);
		assertEquals(1, next.m_arrVisit.get(0).m_nIndex);
		assertEquals("01", next.m_arrVisit.get(1).m_strGroupCode);
		// The GUID lookup ignores letter case: "l3" finds the row stored for L3.
		assertEquals("kim", next.IsAutoLogin("l3").m_strID);
		assertEquals("pw1", next.IsAutoLogin("L3").m_strPW);

		// Both deletions reach the tables, so a third manager finds no auto-login and only the L3
		// visit.
		next.DeletAutoLogin("L3");
		next.DeleteVisit("S1");
		shelfEbdManager last = manager();
		last.ParserEBD(DIRECTORY);
		assertNull(last.IsAutoLogin("L3"));
		assertEquals(1, last.m_arrVisit.size());
	}
}

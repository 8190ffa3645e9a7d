/*
 * Robolectric test of the start screen's shelf: rows are written straight into the book table,
 * then shelfMain is built and its list is checked. Clicking a row starts a reader picked by the
 * row's type column, and a row whose end time has passed starts nothing and shows a toast instead.
 * The rows must exist before the activity is built, because the list is filled during setup.
 */
package com.belverel.xdfplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.widget.ListView;
import android.widget.TextView;

import com.belverel.xdfplus.reader.XDFReaderMainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class shelfMainTest {
	/**
	 * Inserts one book row. The five arguments bind in order to the ? placeholders, and the other
	 * columns get fixed values that no test varies.
	 */
	static void addBook(String guid, String title, String type, String path, String end) {
		SQLiteDatabase db = new shelfDBHelperBook(RuntimeEnvironment.getApplication()).getWritableDatabase();
		db.execSQL("INSERT INTO book VALUES (null, '03', 'U1', ?, ?, 'A', 'P', ?, ?, '2024-01-01 10:00', ?)",
				new Object[] { guid, title, type, path, end });
		// Each call opens and closes its own database handle, so nothing stays open when the
		// activity reads the table.
		db.close();
	}

	@Test
	public void listsTheBooksAndOpensTheirReaders() {
		// Type "olxb" leads to xmlBookMain and "xdf" to XDFReaderMainActivity, as the clicks below
		// check.
		addBook("BK1", "Xml book", "olxb", "/books/BK1", "2999-12-31 23:59");
		addBook("BK2", "Xdf book", "xdf", "/books/BK2", "2999-12-31 23:59");
		// An end time in the past makes this the expired row that is clicked last.
		addBook("BK3", "Old book", "xdf", "/books/BK3", "2000-01-01 00:00");
		shelfMain main = Robolectric.buildActivity(shelfMain.class).setup().get();
		ListView list = (ListView) main.findViewById(R.id.list);
		// The expired book is still listed; only opening it is refused.
		assertEquals(3, list.getAdapter().getCount());
		TextView title = (TextView) list.getAdapter().getView(1, null, list).findViewById(R.id.cell_book_title);
		assertEquals("Xdf book", title.getText().toString());

		// A null view is enough, because the click handler only uses the position to find the row.
		list.performItemClick(null, 0, 0);
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(xmlBookMain.class.getName(), intent.getComponent().getClassName());
		assertEquals("/books/BK1", intent.getStringExtra("bookpath"));
		assertEquals("Xml book", intent.getStringExtra("booktitle"));

		list.performItemClick(null, 1, 1);
		intent = shadowOf(main).getNextStartedActivity();
		assertEquals(XDFReaderMainActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals("/books/BK2", intent.getStringExtra("bookpath"));

		list.performItemClick(null, 2, 2);
		// Null means no activity was started for the expired row.
		assertNull(shadowOf(main).getNextStartedActivity());
		assertEquals("열람 기간이 만료된 책입니다.", ShadowToast.getTextOfLatestToast());
	}
}

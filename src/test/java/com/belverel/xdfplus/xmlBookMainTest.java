/*
 * Robolectric tests that drive the xmlBookMain reader activity end to end against a packed book
 * that setUp writes into a temporary folder. The reader loads and lays out the book on worker
 * threads, so join and settle wait for those threads and then run what they posted to the main
 * looper before any assertion. The helpers make input the way a user would: taps at an x position,
 * key presses, touches on a view and choices from popup lists. draw and texts paint a view into a
 * bitmap and read back what the shadow canvas recorded. Activities started for a result are built
 * by hand from the request intent, and their results go back through receiveResult.
 */
package com.belverel.xdfplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.belverel.util.xmlBasicData.xmlPage;
import com.belverel.xdfplus.reader.XDFHelpActivity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class xmlBookMainTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	/**
	 * Threads alive before the test starts, so that join waits only for threads the reader starts
	 * during the test.
	 */
	Set<Thread> m_before;
	File m_book;

	@Before
	public void setUp() throws Exception {
		// The snapshot is taken first so that threads Robolectric already runs are never joined.
		m_before = new HashSet<>(Thread.getAllStackTraces().keySet());
		// The file is created under the rule's folder, so each test starts from a fresh book.
		m_book = XmlBookTestFile.book(tmp.newFile("book.olxb"), RuntimeEnvironment.getApplication(), true);
	}

	/** Waits for the reader's worker threads; true when one was running. */
	boolean join() throws Exception {
		// Becomes true once any matching thread is joined, even if that join timed out.
		boolean waited = false;
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			// Only threads started after setUp that still run and carry the default "Thread-" name
			// prefix count as reader workers; threads with other names are ignored.
			if (!m_before.contains(t) && t.getName().startsWith("Thread-") && t.isAlive()) {
				// The 20-second cap keeps a stuck worker from hanging the test, which then goes on
				// to its assertions.
				t.join(20000);
				waited = true;
			}
		}
		return waited;
	}

	/** Waits for the reader's worker threads, then runs what they posted, until all is quiet. */
	void settle() throws Exception {
		// Posted tasks can start new workers, so each round joins the workers and then idles the
		// looper; the loop stops after the first round that found no worker, and after 10 rounds
		// at most.
		for (int round = 0; round < 10; round++) {
			boolean waited = join();
			shadowOf(Looper.getMainLooper()).idle();
			// The looper is idled before this check, so work posted by the last workers still runs
			// on the quiet round.
			if (!waited) {
				return;
			}
		}
	}

	/**
	 * setup() runs create, start and resume, and settle lets the worker finish loading before the
	 * controller is returned.
	 */
	ActivityController<xmlBookMain> open(File book) throws Exception {
		Intent it = new Intent(RuntimeEnvironment.getApplication(), xmlBookMain.class)
				.putExtra("bookpath", book.getPath()).putExtra("booktitle", "Book");
		ActivityController<xmlBookMain> c = Robolectric.buildActivity(xmlBookMain.class, it).setup();
		settle();
		return c;
	}

	static String page(xmlBookMain m) {
		// The label reads as the one-based page over the page count, for example "3 / 7".
		return ((TextView) m.findViewById(R.id.page_value)).getText().toString().trim();
	}

	static ShadowCanvas draw(View v) {
		// A fixed 320x470 bitmap, whatever size the view was laid out to; the test of the tall
		// image reads its numbers against this size.
		Canvas canvas = new Canvas(Bitmap.createBitmap(320, 470, Bitmap.Config.ARGB_8888));
		v.draw(canvas);
		return shadowOf(canvas);
	}

	static List<String> texts(ShadowCanvas c) {
		List<String> l = new ArrayList<>();
		// Collects the string of each recorded text draw, in drawing order.
		for (int i = 0; i < c.getTextHistoryCount(); i++) {
			l.add(c.getDrawnTextEvent(i).text);
		}
		return l;
	}

	static void tap(Activity a, float x) {
		long t = SystemClock.uptimeMillis();
		// Down and up come at the same instant and at y=200; the tests use x=300 for the next
		// page, x=10 for the previous page and x=160 to show or hide the menu.
		a.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 200, 0));
		a.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, 200, 0));
	}

	static void key(Activity a, int code) {
		View decor = a.getWindow().getDecorView();
		// A full press, down then up, goes to the decor view so the activity's key handling sees
		// it.
		decor.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
		decor.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
	}

	static void touch(Activity a, int id) {
		View v = a.findViewById(id);
		long t = SystemClock.uptimeMillis();
		// The point (1,1) lies inside the view, and the events go to the view itself rather than
		// through the activity.
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 1, 1, 0));
	}

	static void choose(Activity a, int list, int position) {
		ListView l = (ListView) a.findViewById(list);
		// Also checks that the popup was open before the choice and closes after it.
		assertEquals(View.VISIBLE, l.getVisibility());
		// No row view is passed; the position doubles as the item id.
		l.performItemClick(null, position, position);
		assertEquals(View.INVISIBLE, l.getVisibility());
	}

	@Test
	public void opensFromTheShelfAndReopensAtThePageReadLast() throws Exception {
		// Registers the book on the shelf so that clicking row 0 starts the reader with the
		// shelf's own intent.
		shelfMainTest.addBook("BK9", "Xml book", "olxb", m_book.getPath(), "2999-12-31 23:59");
		shelfMain shelf = Robolectric.buildActivity(shelfMain.class).setup().get();
		((ListView) shelf.findViewById(R.id.list)).performItemClick(null, 0, 0);
		ActivityController<xmlBookMain> c = Robolectric.buildActivity(xmlBookMain.class,
				shadowOf(shelf).getNextStartedActivity()).setup();
		settle();
		xmlBookMain m = c.get();
		ProgressDialog wait = (ProgressDialog) ShadowDialog.getLatestDialog();
		// The progress dialog was shown during loading and is dismissed by the time settle
		// returns.
		assertTrue(ShadowDialog.getShownDialogs().contains(wait));
		assertFalse(wait.isShowing());
		assertEquals("Xml book", ((TextView) m.findViewById(R.id.book_title)).getText().toString());
		assertEquals("1 / 7", page(m));
		SeekBar slider = (SeekBar) m.findViewById(R.id.page_slider);
		// The slider runs over zero-based page indexes, so seven pages give a maximum of 6.
		assertEquals(6, slider.getMax());
		// The shadow's description records a bitmap draw, which is the picture on the first page.
		assertTrue(draw(m.m_bookView).getDescription().contains("Bitmap for"));

		slider.setProgress(2);
		assertEquals("3 / 7", page(m));
		SharedPreferences last = m.getSharedPreferences("xmlLastPara", 0);
		// The saved position, keyed by the book's path, is a paragraph index (10 for page 3) and
		// not a page number.
		assertEquals(10, last.getInt(m_book.getPath(), -1));
		c.pause().stop().destroy();

		c = open(m_book);
		m = c.get();
		assertEquals("3 / 7", page(m));
		// m_nCurPage is zero-based, so index 2 is shown as "3 / 7".
		assertEquals(2, m.m_bookView.m_nCurPage);
		ShadowCanvas drawn = draw(m.m_bookView);
		List<String> t = texts(drawn);
		assertTrue(t.contains("Chapter One"));
		assertTrue(t.contains("The picture caption"));
		assertTrue(drawn.getDescription().contains("Bitmap for"));

		// page 5 begins on the second line of paragraph 15, which page 4 holds too
		((SeekBar) m.findViewById(R.id.page_slider)).setProgress(4);
		c.pause().stop().destroy();
		// Paragraph 15 alone would point at page 4 as well, so the saved position must tell page 5
		// apart.
		assertEquals("5 / 7", page(open(m_book).get()));
	}

	@Test
	public void turnsPagesByTouchAndSliderAndRelaysOnRotationUnlessLocked() throws Exception {
		ActivityController<xmlBookMain> c = open(m_book);
		xmlBookMain m = c.get();
		View menu = m.findViewById(R.id.menuframe);
		// Two taps on the right turn from page 1 to page 3.
		tap(m, 300);
		tap(m, 300);
		assertEquals("3 / 7", page(m));
		tap(m, 10);
		assertEquals("2 / 7", page(m));
		assertEquals(1, m.m_bookView.m_nCurPage);
		// A tap in the middle shows the menu frame, and a second one hides it again.
		tap(m, 160);
		assertEquals(View.VISIBLE, menu.getVisibility());
		tap(m, 160);
		assertEquals(View.INVISIBLE, menu.getVisibility());
		((SeekBar) m.findViewById(R.id.page_slider)).setProgress(6);
		// On the last page a right tap does not move past 7.
		tap(m, 300);
		assertEquals("7 / 7", page(m));
		((SeekBar) m.findViewById(R.id.page_slider)).setProgress(5);
		assertEquals(5, m.m_bookView.m_nCurPage);
		// Remembers the last paragraph of the page shown, so the page chosen after rotation can be
		// checked against it.
		int para = m.m_book.m_pages.get(5).m_endParaIdx;
		List<xmlPage> before = m.m_book.m_pages;

		RuntimeEnvironment.setQualifiers("+land");
		// After the rotation the pages are laid out again into a new list, and the page shown must
		// be the one that now holds the remembered paragraph.
		c.configurationChange(RuntimeEnvironment.getApplication().getResources().getConfiguration());
		settle();
		assertNotSame(before, m.m_book.m_pages);
		int pages = m.m_book.m_pages.size();
		xmlPage shown = m.m_book.m_pages.get(m.m_bookView.m_nCurPage);
		assertTrue(shown.m_startParaIdx <= para && para <= shown.m_endParaIdx);
		assertEquals((m.m_bookView.m_nCurPage + 1) + " / " + pages, page(m));

		before = m.m_book.m_pages;
		// Once the lock is on, a rotation keeps the same page list, so no new layout happened.
		m.findViewById(R.id.menu_lock).performClick();
		RuntimeEnvironment.setQualifiers("+port");
		c.configurationChange(RuntimeEnvironment.getApplication().getResources().getConfiguration());
		settle();
		assertSame(before, m.m_book.m_pages);
	}

	@Test
	public void contentsListTheLinkedEntriesAndShowTheChosenPage() throws Exception {
		XmlBookTestFile.book(m_book, RuntimeEnvironment.getApplication(), false);
		xmlBookMain m = open(m_book).get();
		m.findViewById(R.id.menu_tableofcontent).performClick();
		// The contents screen is started for a result; the test builds it from the request intent.
		Intent request = shadowOf(m).getNextStartedActivityForResult().intent;
		xmlTableOfContents toc = Robolectric.buildActivity(xmlTableOfContents.class, request).setup().get();
		ListView list = (ListView) toc.findViewById(R.id.list);
		assertEquals(2, list.getAdapter().getCount());
		View row = list.getAdapter().getView(1, null, list);
		assertEquals("Chapter Two", ((TextView) row.findViewById(R.id.cell_title)).getText().toString());
		// The page column is one-based: Chapter Two begins on page index 5.
		assertEquals("6", ((TextView) row.findViewById(R.id.cell_page)).getText().toString());
		// The adapter's items are the title strings themselves.
		assertEquals("Chapter One", list.getAdapter().getItem(0));

		list.performItemClick(row, 1, 1);
		assertTrue(toc.isFinishing());
		// Robolectric does not carry the result between the two activities, so it is handed back
		// with receiveResult.
		shadowOf(m).receiveResult(request, Activity.RESULT_OK, shadowOf(toc).getResultIntent());
		assertEquals("6 / 7", page(m));
		assertTrue(texts(draw(m.m_bookView)).contains("Chapter Two"));
	}

	@Test
	public void searchListsHitsAndShowsTheChosenOneHighlighted() throws Exception {
		xmlBookMain m = open(m_book).get();
		m.findViewById(R.id.menu_search).performClick();
		Intent request = shadowOf(m).getNextStartedActivityForResult().intent;
		xmlSearch s = Robolectric.buildActivity(xmlSearch.class, request).setup().get();
		TextView edit = (TextView) s.findViewById(R.id.search_edit);
		View none = s.findViewById(R.id.txtNoSearch);
		ListView list = (ListView) s.findViewById(R.id.search_list);

		edit.setText("n");
		s.findViewById(R.id.search_btn).performClick();
		settle();
		// A one-letter query is refused with an alert, and no search runs.
		assertEquals("검색어를 두 자 이상 입력하세요", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

		edit.setText("haystack");
		s.findViewById(R.id.search_btn).performClick();
		settle();
		// With no hit, the empty-result label shows and the list holds no rows.
		assertEquals(View.VISIBLE, none.getVisibility());
		assertEquals(0, list.getAdapter().getCount());

		edit.setText("NEEDLE");
		// The editor's search action starts a search as the button does; the upper-case query
		// still finds "needle", so matching ignores case.
		edit.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		settle();
		assertEquals(View.GONE, none.getVisibility());
		assertEquals(2, list.getAdapter().getCount());
		View row = list.getAdapter().getView(0, null, list);
		// The row title is a snippet that starts at the hit and runs on from there, ending with a
		// space.
		assertEquals("needle word1121 ", ((TextView) row.findViewById(R.id.cell_title)).getText().toString());
		assertEquals("3", ((TextView) row.findViewById(R.id.cell_page)).getText().toString());

		row = list.getAdapter().getView(1, null, list);
		assertEquals("7", ((TextView) row.findViewById(R.id.cell_page)).getText().toString());

		list.performItemClick(row, 1, 1);
		shadowOf(m).receiveResult(request, Activity.RESULT_OK, shadowOf(s).getResultIntent());
		assertEquals("7 / 7", page(m));
		ShadowCanvas drawn = draw(m.m_bookView);
		// The chosen hit is marked by exactly one filled rect, drawn in opaque cyan.
		assertEquals(1, drawn.getRectPaintHistoryCount());
		assertEquals(0xff00ffff, drawn.getDrawnRect(0).paint.getColor());

		// the last word of paragraph 15 stands on its second line, on page 5 (page 4 ends after line 0)
		m.findViewById(R.id.menu_search).performClick();
		request = shadowOf(m).getNextStartedActivityForResult().intent;
		s = Robolectric.buildActivity(xmlSearch.class, request).setup().get();
		((TextView) s.findViewById(R.id.search_edit)).setText("word1739");
		s.findViewById(R.id.search_btn).performClick();
		list = (ListView) s.findViewById(R.id.search_list);
		// the list on screen keeps the two earlier rows until the search hands its own to the UI thread
		join();
		assertEquals(2, list.getAdapter().getCount());
		settle();
		// After settle the single hit is listed, on page 5.
		assertEquals("5", ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.cell_page)).getText().toString());
		list.performItemClick(null, 0, 0);
		shadowOf(m).receiveResult(request, Activity.RESULT_OK, shadowOf(s).getResultIntent());
		assertEquals("5 / 7", page(m));
		// The highlight is also drawn when the hit lies on a page that starts partway into its
		// paragraph.
		assertEquals(1, draw(m.m_bookView).getRectPaintHistoryCount());
	}

	@Test
	public void aLayoutIsShownOnlyOnceTheUiThreadTakesItsPage() throws Exception {
		xmlBookMain m = open(m_book).get();
		((SeekBar) m.findViewById(R.id.page_slider)).setProgress(6);
		// no spacing: six pages, so page 7 is gone until the handler opens the new last page
		m.getSharedPreferences("xmlSetting", 0).edit().putInt("linebetween", 0).commit();
		m.Recal();
		// The new layout is finished, but its handoff waits in the main looper, so the view draws
		// no text yet.
		join();
		assertTrue(texts(draw(m.m_bookView)).isEmpty());
		settle();
		// With six pages the shown page falls back from the former page 7 to the new last page.
		assertEquals("6 / 6", page(m));
		assertTrue(texts(draw(m.m_bookView)).toString().contains("needle"));
	}

	@Test
	public void aTallImageScaledToTheWidthIsScaledOnToThePageHeight() throws Exception {
		// A one-image book whose picture is 600x2000 pixels, written with the device key.
		File tall = XmlBookTestFile.write(tmp.newFile("tall.olxb"), XmlBookTestFile.deviceKey(RuntimeEnvironment.getApplication()),
				"tall.png", XmlBookTestFile.png(600, 2000), "b.ebk", "<book><p>a</p><chapter/><p><img src=\"tall.png\"/></p></book>".getBytes());
		xmlBookMain m = open(tall).get();
		// One right tap moves to the page that draws the image.
		tap(m, 300);
		// 600x2000 on a 300x426 text area: 300x1000 for the width, then 127x426 for the height
		assertTrue(draw(m.m_bookView).getDescription().contains("at (96,22) with height=426 and width=127"));
	}

	@Test
	public void settingsSavedByBackRelayTheBook() throws Exception {
		xmlBookMain m = open(m_book).get();
		m.findViewById(R.id.menu_setting).performClick();
		Intent request = shadowOf(m).getNextStartedActivityForResult().intent;
		xmlSetting s = Robolectric.buildActivity(xmlSetting.class, request).setup().get();
		touch(s, R.id.cell_fontface);
		// Row 2 of the font popup is Serif.
		choose(s, R.id.pop_font, 2);
		assertEquals("Serif", ((TextView) s.findViewById(R.id.setting_fontface)).getText().toString());
		((SeekBar) s.findViewById(R.id.setting_fontsize)).setProgress(30);
		s.findViewById(R.id.setting_fontunify_on).performClick();
		// Turning unify on and then off leaves it saved as false.
		s.findViewById(R.id.setting_fontunify_off).performClick();
		touch(s, R.id.cell_fontcolor);
		ListView colors = (ListView) s.findViewById(R.id.pop_font_color);
		// Row 40 of the text colours is labelled blue and is saved as "#0000ff".
		assertEquals("blue", ((TextView) colors.getAdapter().getView(40, null, colors).findViewById(R.id.pop_tag_color)).getText().toString());
		choose(s, R.id.pop_font_color, 40);
		touch(s, R.id.cell_backcolor);
		choose(s, R.id.pop_back_color, 24);
		((SeekBar) s.findViewById(R.id.setting_linebetween)).setProgress(20);
		touch(s, R.id.cell_align);
		key(s, KeyEvent.KEYCODE_BACK);
		// Back while a popup is open only closes the popup; the screen stays open.
		assertFalse(s.isFinishing());
		touch(s, R.id.cell_align);
		choose(s, R.id.pop_align, 2);
		// Back with no popup open saves the settings and finishes the screen.
		key(s, KeyEvent.KEYCODE_BACK);
		assertTrue(s.isFinishing());

		SharedPreferences p = m.getSharedPreferences("xmlSetting", 0);
		assertEquals("Serif", p.getString("fontface", ""));
		assertEquals(30, p.getInt("fontsize", 0));
		assertFalse(p.getBoolean("fontunity", true));
		assertEquals("#0000ff", p.getString("fontcolor", ""));
		assertEquals("#fffff0", p.getString("backcolor", ""));
		assertEquals(20, p.getInt("linebetween", 0));
		assertEquals(2, p.getInt("align", 0));
		// The size and spacing changed, so the result asks for a new layout, and the larger font
		// makes more than seven pages.
		assertTrue(shadowOf(s).getResultIntent().getBooleanExtra("changesetting", false));
		shadowOf(m).receiveResult(request, Activity.RESULT_OK, shadowOf(s).getResultIntent());
		settle();
		assertTrue(m.m_book.m_pages.size() > 7);
		assertEquals("#0000ff", m.m_book.m_settingData.strFontColor);

		// reset, then the settings menu: cancel leaves unsaved, OK saves
		m.findViewById(R.id.menu_setting).performClick();
		request = shadowOf(m).getNextStartedActivityForResult().intent;
		// Each pass builds a new settings screen from the same request, resets it and answers the
		// settings menu: first with cancel, then with OK.
		for (int id : new int[] { R.id.menu_setting_cancel, R.id.menu_setting_ok }) {
			s = Robolectric.buildActivity(xmlSetting.class, request).setup().get();
			s.findViewById(R.id.setting_init).performClick();
			key(s, KeyEvent.KEYCODE_MENU);
			Intent menuRequest = shadowOf(s).getNextStartedActivityForResult().intent;
			assertEquals(xmlSettingMenu.class.getName(), menuRequest.getComponent().getClassName());
			xmlSettingMenu menu = Robolectric.buildActivity(xmlSettingMenu.class, menuRequest).setup().get();
			menu.findViewById(id).performClick();
			shadowOf(s).receiveResult(menuRequest, Activity.RESULT_OK, shadowOf(menu).getResultIntent());
			assertTrue(s.isFinishing());
			// Cancel leaves Serif as saved before, while OK saves the reset values, whose font
			// face is Auto.
			assertEquals(id == R.id.menu_setting_ok ? "Auto" : "Serif", p.getString("fontface", ""));
		}
		assertEquals(15, p.getInt("fontsize", 0));
		assertEquals("#ffffff", p.getString("backcolor", ""));
		shadowOf(m).receiveResult(request, Activity.RESULT_OK, shadowOf(s).getResultIntent());
		settle();
		// With the reset values the book is laid out again into seven pages.
		assertEquals(7, m.m_book.m_pages.size());

		// colours alone (the last text colour row too) are saved, sizes kept, and redrawn without a new layout
		s = Robolectric.buildActivity(xmlSetting.class, request).setup().get();
		// A new settings screen starts from the saved values.
		assertEquals(15, ((SeekBar) s.findViewById(R.id.setting_fontsize)).getProgress());
		touch(s, R.id.cell_backcolor);
		choose(s, R.id.pop_back_color, 2);
		touch(s, R.id.cell_fontcolor);
		choose(s, R.id.pop_font_color, ((ListView) s.findViewById(R.id.pop_font_color)).getAdapter().getCount() - 1);
		key(s, KeyEvent.KEYCODE_BACK);
		// Only the colours changed, so the result does not ask for a new layout, and the page list
		// stays the same object.
		assertFalse(shadowOf(s).getResultIntent().getBooleanExtra("changesetting", true));
		assertEquals("#7b68ee", p.getString("fontcolor", ""));
		assertEquals(15, p.getInt("fontsize", 0));
		assertEquals(10, p.getInt("linebetween", 0));
		List<xmlPage> pages = m.m_book.m_pages;
		shadowOf(m).receiveResult(request, Activity.RESULT_OK, shadowOf(s).getResultIntent());
		settle();
		assertSame(pages, m.m_book.m_pages);
		// Background row 2 is "#808080".
		assertEquals("#808080", m.m_book.m_settingData.strBackColor);
	}

	@Test
	public void invertAndLockAreKeptInThePreferences() throws Exception {
		RuntimeEnvironment.setQualifiers("+land");
		ActivityController<xmlBookMain> c = open(m_book);
		xmlBookMain m = c.get();
		// Invert swaps the colours to white text on a black background and saves them at once.
		m.findViewById(R.id.menu_convert).performClick();
		SharedPreferences p = m.getSharedPreferences("xmlSetting", 0);
		assertEquals("#ffffff", p.getString("fontcolor", ""));
		assertEquals("#000000", p.getString("backcolor", ""));
		assertTrue(draw(m.m_bookView).getDescription().contains("draw color " + 0xff000000));
		m.findViewById(R.id.menu_lock).performClick();
		assertTrue(p.getBoolean("lock", false));
		// Locking fixes the orientation the screen has now (landscape), saves the lock and turns
		// the button into the unlock image.
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, m.getRequestedOrientation());
		assertEquals(R.drawable.xmlbtnunlock,
				shadowOf(m.findViewById(R.id.menu_lock).getBackground()).getCreatedFromResId());
		c.pause().stop().destroy();

		m = open(m_book).get();
		// The lock read from the preferences is applied again when the book is reopened.
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, m.getRequestedOrientation());
		m.findViewById(R.id.menu_convert).performClick();
		assertEquals("#000000", p.getString("fontcolor", ""));
		// Inverting back saves "#FFFFFF" in upper case, unlike the lower-case "#ffffff" that a
		// reset saves.
		assertEquals("#FFFFFF", p.getString("backcolor", ""));
		m.findViewById(R.id.menu_lock).performClick();
		assertFalse(p.getBoolean("lock", true));
		// Unlocking hands the orientation back to the sensor.
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR, m.getRequestedOrientation());
	}

	@Test
	public void menuKeyOpensHelpMenuWhoseHelpChoiceOpensTheHelp() throws Exception {
		xmlBookMain m = open(m_book).get();
		key(m, KeyEvent.KEYCODE_MENU);
		Intent request = shadowOf(m).getNextStartedActivityForResult().intent;
		assertEquals(HelpMenu.class.getName(), request.getComponent().getClassName());
		key(m, KeyEvent.KEYCODE_MENU);
		// The first request was already taken off the queue, and a second press while the help
		// menu is pending starts nothing new.
		assertNull(shadowOf(m).getNextStartedActivityForResult());
		HelpMenu menu = Robolectric.buildActivity(HelpMenu.class, request).setup().get();
		// A tap at the left edge closes the menu, and the cancelled result starts nothing.
		tap(menu, 10);
		assertTrue(menu.isFinishing());
		shadowOf(m).receiveResult(request, Activity.RESULT_CANCELED, shadowOf(menu).getResultIntent());
		assertNull(shadowOf(m).getNextStartedActivityForResult());

		key(m, KeyEvent.KEYCODE_MENU);
		request = shadowOf(m).getNextStartedActivityForResult().intent;
		menu = Robolectric.buildActivity(HelpMenu.class, request).setup().get();
		menu.findViewById(R.id.menu_help).performClick();
		shadowOf(m).receiveResult(request, Activity.RESULT_OK, shadowOf(menu).getResultIntent());
		assertEquals(XDFHelpActivity.class.getName(),
				shadowOf(m).getNextStartedActivityForResult().intent.getComponent().getClassName());

		Help help = Robolectric.buildActivity(Help.class).setup().get();
		// The help text is the first child of the root view that Help puts into its content frame.
		ViewGroup content = (ViewGroup) ((ViewGroup) help.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals(help.getString(R.string.help), ((TextView) content.getChildAt(0)).getText().toString());
	}

	@Test
	public void aFileThatIsNoBookShowsAnEmptyBook() throws Exception {
		File text = tmp.newFile("notes.txt");
		Files.write(text.toPath(), "These are plain notes, not a packed book at all.".getBytes());
		// a package cut short inside its first entry, as an interrupted download leaves it
		File cut = tmp.newFile("cut.olxb");
		// Keeps only the first 120 bytes of a real package.
		Files.write(cut.toPath(), Arrays.copyOf(Files.readAllBytes(m_book.toPath()), 120));
		// A plain text file, a cut-off package and a path with no file all show a single empty
		// page, close the progress dialog and ignore a page turn.
		for (File f : new File[] { text, cut, new File(tmp.getRoot(), "missing.olxb") }) {
			xmlBookMain m = open(f).get();
			assertEquals("1 / 1", page(m));
			assertFalse(((ProgressDialog) ShadowDialog.getLatestDialog()).isShowing());
			assertTrue(texts(draw(m.m_bookView)).isEmpty());
			tap(m, 300);
			assertEquals("1 / 1", page(m));
		}
	}
}

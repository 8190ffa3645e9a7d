/*
 * Drives the library screens end to end under Robolectric against a local ShelfServer that each
 * test starts as the HTTP proxy, so every request the screens send is answered by that server. The
 * helpers sign a library in with the same login requests the app sends. They build each screen
 * from the intent its caller started for a result and hand results back one level at a time, since
 * the runner does not start or finish activities on its own. Screens load on worker threads that
 * post to the main looper, so clicks are followed by settle, which idles the looper until no such
 * thread is left. The later tests seed the book database and check loans, returns and downloads.
 */
package com.belverel.xdfplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.BitmapDrawable;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.belverel.stub.ShelfServer;
import com.belverel.util.BmsNetwork;
import com.belverel.util.Codec;
import com.belverel.util.deviceUtil;
import com.belverel.util.shelfBasicData.shelfBookData;
import com.belverel.util.shelfBasicData.shelfEDBData;
import com.belverel.util.shelfBookDataContainer;
import com.belverel.util.shelfEbdManager;
import com.belverel.util.shelfEbdMgrDataContainer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * The download test expects an empty book table at its start, so rows added through addBook in one
 * test must not still be there in the next.
 */
@RunWith(RobolectricTestRunner.class)
public class shelfLibraryTest {
	/**
	 * Created before and stopped after each test; tests also lock its monitor to hold its answers
	 * back and load book files into it.
	 */
	ShelfServer server;

	@Before
	public void startServer() {
		server = ShelfServer.start();
		// Sends the app's HTTP connections through the server, so the hosts named in the library
		// directory get its answers.
		server.useAsProxy();
		// Covers and book files are written under external storage, and the assertions read them
		// back from there, so storage must report as mounted.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	@After
	public void stopServer() {
		// As an @After method this runs even when the test fails, so a held or failed test does
		// not leave the server running.
		server.stop();
	}

	/** Whether a screen's worker thread is alive (one not yet running has no frames yet). */
	static boolean busy() {
		// The current thread is left out because this test class's own name also starts with the
		// shelf prefix; daemon threads are ignored whatever they run.
		return Thread.getAllStackTraces().entrySet().stream().anyMatch(e -> e.getKey() != Thread.currentThread() && !e.getKey().isDaemon()
				&& (e.getValue().length == 0 || Arrays.stream(e.getValue()).anyMatch(f -> f.getClassName().startsWith("com.belverel.xdfplus.shelf"))));
	}

	/** Runs the main looper, to which the worker threads post, until no worker thread is left. */
	static void settle() throws InterruptedException {
		// At most 1000 rounds with a 10 ms sleep each, so the wait is at least about ten seconds
		// before failing.
		for (int i = 0; i < 1000; i++) {
			// Idling first delivers what finished workers posted; running those messages can start
			// new workers, which is why busy is checked only afterwards.
			shadowOf(Looper.getMainLooper()).idle();
			if (!busy()) {
				// A second idle and check catch a worker that posted and ended between the first
				// idle and the first check, or one that a delivered message just started.
				shadowOf(Looper.getMainLooper()).idle();
				if (!busy())
					return;
			}
			Thread.sleep(10);
		}
		fail("the screens are still busy");
	}

	/** The manager as shelfVisit leaves it: the stand-in's directory, library lib signed in. */
	static shelfEbdManager signedIn(int lib, String id, String pw) throws Exception {
		shelfEbdManager m = new shelfEbdManager(RuntimeEnvironment.getApplication());
		// Fetches and parses the library directory the way the app does, filling m_arrLib; the
		// reply bytes are decoded as EUC-KR.
		m.ParserEBD(new String(BmsNetwork.getNetData("http://ebd.shelfservice.example/main/login_list.asp",
				"time=APP_GUID_PLACEHOLDER".getBytes(), null), "euc-kr"));
		// lib indexes m_arrLib in directory order, so an index past its end throws here.
		shelfEDBData e = m.m_arrLib.get(lib);
		// Posts the id and password to this library's own login address and keeps the reply text
		// for the fields below.
		String answer = new String(BmsNetwork.getNetData("http://" + e.m_strLoginURL,
				("id=" + id + "&pw=" + pw + "&url_code=00&group_code=03").getBytes(), null), "euc-kr");
		e.m_strID = id;
		e.m_strPW = pw;
		// The pattern keeps what lies between "userguid=" and the first "@", so a reply
		// "userguid=U-L1-0001@..." gives "U-L1-0001"; a reply that does not match the whole
		// pattern is left unchanged by replaceFirst.
		e.m_strUserGUID = answer.replaceFirst("^userguid=([^@]*).*$", "$1");
		e.m_bLandR = answer.contains("cap_version=L&R");
		// Setting the login flag by hand lets any screen opened with this manager treat library
		// lib as signed in.
		e.m_bLogin = true;
		return m;
	}

	/**
	 * Starts screen c directly with the extras the screens read: the manager in its container, the
	 * library index and, if given, the book; setup runs the lifecycle to resumed, then settle
	 * waits for the screen's first load.
	 */
	static <T extends Activity> T open(Class<T> c, shelfEbdManager m, int lib, shelfBookData book) throws InterruptedException {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), c)
				.putExtra("ebdmanager", new shelfEbdMgrDataContainer(m)).putExtra("libraryindex", lib);
		if (book != null)
			i.putExtra("book", new shelfBookDataContainer(book));
		T a = Robolectric.buildActivity(c, i).setup().get();
		settle();
		return a;
	}

	static shelfLibraryMain home(String id, String pw) throws Exception {
		// Always the first library of the directory, at index 0.
		return open(shelfLibraryMain.class, signedIn(0, id, pw), 0, null);
	}

	/** Builds the screen that from started for a result, once it has loaded. */
	static <T extends Activity> T next(Activity from, Class<T> c) throws InterruptedException {
		// Settling first lets a worker whose answer starts the next screen finish before the
		// intent is read.
		settle();
		// Takes the next intent started for a result and checks its target, so a click that opened
		// a different screen fails here rather than later.
		Intent i = shadowOf(from).getNextStartedActivityForResult().intent;
		assertEquals(c.getName(), i.getComponent().getClassName());
		T a = Robolectric.buildActivity(c, i).setup().get();
		settle();
		return a;
	}

	/** Hands the result child finished with to parent, as the framework does. */
	static void back(Activity child, Activity parent) {
		// Only a finished child has a result to return; this catches a screen that stayed open.
		assertTrue(child.isFinishing());
		// Passing the child's own intent lets the shadow find the request code the parent used
		// when it started that intent.
		shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
	}

	static void click(Activity a, int id) throws InterruptedException {
		// performClick runs the listener on this thread; settle then waits for whatever load it
		// started.
		a.findViewById(id).performClick();
		settle();
	}

	/** Taps the visit row and signs in through its dialog. */
	static void signIn(shelfVisit visit, String id, String pw) throws InterruptedException {
		clickRow(visit, 0);
		// The row's tap shows a login dialog, which is the latest one shown.
		AlertDialog login = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		((EditText) login.findViewById(R.id.txt_id)).setText(id);
		((EditText) login.findViewById(R.id.txt_pw)).setText(pw);
		// No settle here: the caller's next() settles before reading the started screen.
		login.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
	}

	static View row(Activity a, int i) {
		ListView list = a.findViewById(R.id.list);
		// Asks the adapter for a fresh view instead of reading the laid-out child, so rows below
		// the visible area exist and show the adapter's current data.
		return list.getAdapter().getView(i, null, list);
	}

	static void clickRow(Activity a, int i) throws InterruptedException {
		ListView list = a.findViewById(R.id.list);
		// With a null view, the position doubles as the row id.
		list.performItemClick(null, i, i);
		settle();
	}

	static void clickIn(Activity a, int i, int id) throws InterruptedException {
		row(a, i).findViewById(id).performClick();
		settle();
	}

	static int count(Activity a) {
		// Includes the page row when one is shown, so a full page of 20 books counts as 21.
		return ((ListView) a.findViewById(R.id.list)).getAdapter().getCount();
	}

	static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	static String text(Activity a, int id) {
		// Searches the whole window's tree from the decor view, not only the content view.
		return text(a.getWindow().getDecorView(), id);
	}

	static String title(Activity a, int i) {
		return text(row(a, i), R.id.cell_book_title);
	}

	static File cover(String guid) {
		// Screens store the small cover of a book as "<guid>_low" in the xdfcover directory on
		// external storage.
		return new File(Environment.getExternalStorageDirectory(), "xdfcover/" + guid + "_low");
	}

	@Test
	public void homeAfterSignInShowsTheNewBooksAsCovers() throws Exception {
		// Starts at the shelf screen so the whole path runs: library button, first directory
		// entry, visit screen, login dialog.
		shelfMain main = Robolectric.buildActivity(shelfMain.class).setup().get();
		click(main, R.id.library_btn);
		// The library button shows a chooser; its first item starts the visit screen without a
		// result, hence getNextStartedActivity below.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		shelfVisit visit = Robolectric.buildActivity(shelfVisit.class, shadowOf(main).getNextStartedActivity()).setup().get();
		signIn(visit, "kim", "kim1234");

		shelfLibraryMain home = next(visit, shelfLibraryMain.class);
		shelfEDBData lib = home.m_shelf.m_arrLib.get(0);
		assertEquals("lib1.example/cap/mybook.asp", lib.m_strBookListURL);
		assertEquals("lib1.example/cap/cover.asp", lib.m_strCoverURL);
		assertEquals("lib1.example/cap/down.asp", lib.m_strBookDownURL);
		LinearLayout covers = home.findViewById(R.id.subview_newbook);
		// Twelve new-book covers, one per m_arrNewList entry, the first being L1B00009.
		assertEquals(12, covers.getChildCount());
		assertEquals("L1B00009", lib.m_arrNewList.get(0).m_strBookGUID);
		assertTrue(cover("L1B00009").length() > 0);
		// The last cover's button already holds a loaded bitmap once the screen has settled.
		assertNotNull(((BitmapDrawable) ((ImageButton) covers.getChildAt(11)).getDrawable()).getBitmap());

		click(home, R.id.arrow_right);
		click(home, R.id.arrow_right);
		click(home, R.id.arrow_left);
		// Two steps right and one left leave a net single step, so one arrow step scrolls 80
		// pixels.
		assertEquals(80, home.findViewById(R.id.view_newbook).getScrollX());

		// The second cover opens the second new book, L1B00008.
		covers.getChildAt(1).performClick();
		assertEquals("L1B00008", next(home, shelfLibraryDetail.class).m_book.m_strBookGUID);
	}

	@Test
	public void searchListsTheHitsInBothSortsWithPageButtons() throws Exception {
		shelfLibraryMain home = home("kim", "kim1234");
		EditText word = home.findViewById(R.id.search_edit);
		// A one-character word is refused with a dialog before any search request.
		word.setText("바");
		click(home, R.id.search_btn);
		assertEquals("검색어를 두 자 이상 입력하세요", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

		word.setText("바람");
		// The keyboard's search action runs the same search as the button.
		word.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		settle();
		assertEquals("검색", text(home, R.id.library_title));
		assertEquals(View.GONE, home.findViewById(R.id.view_main).getVisibility());
		assertEquals(View.VISIBLE, home.findViewById(R.id.layout_sort).getVisibility());
		assertEquals(21, count(home));	// 24 hits: a page of 20 and the page row
		// The default sort lists the highest number first, so page one runs from 24 down to 05.
		assertEquals("바람의 기록 24", title(home, 0));
		View pager = row(home, 20);
		assertEquals("1", text(pager, R.id.cell_page));
		assertEquals(View.GONE, pager.findViewById(R.id.btn_pre).getVisibility());
		// Page 2 holds the 24 - 20 = 4 remaining hits plus the page row.
		clickIn(home, 20, R.id.btn_next);
		assertEquals(5, count(home));
		assertEquals("바람의 기록 04", title(home, 0));
		pager = row(home, 4);
		assertEquals("2", text(pager, R.id.cell_page));
		assertEquals(View.VISIBLE, pager.findViewById(R.id.btn_pre).getVisibility());
		assertEquals(View.GONE, pager.findViewById(R.id.btn_next).getVisibility());
		// Tapping the page number lists one item per page, ceil(24 / 20) = 2; picking the first
		// reloads page 1.
		clickIn(home, 4, R.id.cell_page);
		AlertDialog pages = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(2, pages.getListView().getAdapter().getCount());
		shadowOf(pages).clickOnItem(0);
		settle();
		assertEquals("바람의 기록 24", title(home, 0));

		// The third tab switches the sort, which here puts the lowest number first and starts
		// again at page 1.
		click(home, R.id.menu_tab3);
		assertEquals(21, count(home));
		assertEquals("바람의 기록 01", title(home, 0));
		// Row 3 is number 04; since 05 to 24 are L1B00014 to L1B00033, 04 is L1B00013.
		clickRow(home, 3);
		assertEquals("L1B00013", next(home, shelfLibraryDetail.class).m_book.m_strBookGUID);

		// A word with no hits shows a toast and the empty-search label.
		word.setText("없는낱말");
		click(home, R.id.search_btn);
		assertEquals("신규 등록된 책이 없습니다", ShadowToast.getTextOfLatestToast());
		assertEquals(View.VISIBLE, home.findViewById(R.id.txtNoSearch).getVisibility());
	}

	@Test
	public void listsAndCategoriesPageThroughTheCatalogue() throws Exception {
		shelfLibraryMain home = home("kim", "kim1234");
		// Each row: home button, expected list title, row count and first title.
		Object[][] lists = { { R.id.home_new, "신규도서", 21, "새들의 아침" }, { R.id.home_best, "인기도서", 21, "산책하는 고양이" },
				{ R.id.home_recommend, "추천도서", 4, "새들의 아침" } };
		for (Object[] l : lists) {
			click(home, (Integer) l[0]);
			shelfLibraryBookList list = next(home, shelfLibraryBookList.class);
			assertEquals(l[1], text(list, R.id.list_title));
			// These fixed lists hide the sort tabs, unlike the full catalogue below.
			assertEquals(View.GONE, list.findViewById(R.id.layout_sort).getVisibility());
			assertEquals(l[2], count(list));
			assertEquals(l[3], title(list, 0));
		}

		click(home, R.id.home_allbook);
		shelfLibraryBookList all = next(home, shelfLibraryBookList.class);
		assertEquals(View.VISIBLE, all.findViewById(R.id.layout_sort).getVisibility());
		assertEquals(21, count(all));	// 33 books
		// Row 20 is the page row; 33 books at 20 per page give 2 items in the page dialog.
		clickIn(all, 20, R.id.cell_page);
		AlertDialog pages = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(2, pages.getListView().getAdapter().getCount());
		shadowOf(pages).clickOnItem(1);
		settle();
		// Page 2 holds 33 - 20 = 13 books, so the page row is row 13.
		assertEquals(14, count(all));
		assertEquals("2", text(row(all, 13), R.id.cell_page));
		// Previous on page 2 goes back to the full first page.
		clickIn(all, 13, R.id.btn_pre);
		assertEquals(21, count(all));
		click(all, R.id.menu_tab3);
		assertEquals("Cloud Notes", title(all, 0));

		click(home, R.id.home_category);
		shelfLibraryCategory topics = next(home, shelfLibraryCategory.class);
		// Three categories; a category opens the same list screen titled with its name.
		assertEquals(3, count(topics));
		assertEquals("과학과 기술", text(row(topics, 1), R.id.cell_category_title));
		clickRow(topics, 1);
		shelfLibraryBookList science = next(topics, shelfLibraryBookList.class);
		assertEquals("과학과 기술", text(science, R.id.list_title));
		assertEquals(11, count(science));
		click(science, R.id.menu_tab3);
		assertEquals("Cloud Notes", title(science, 0));
	}

	@Test
	public void detailShowsTheBookAndALendOpensMyLoans() throws Exception {
		shelfLibraryMain home = home("park", "park1234");
		click(home, R.id.home_recommend);
		shelfLibraryBookList list = next(home, shelfLibraryBookList.class);
		// Row 3 of the recommended list is the book whose detail is checked below.
		clickRow(list, 3);
		shelfLibraryDetail detail = next(list, shelfLibraryDetail.class);
		assertEquals(View.VISIBLE, detail.findViewById(R.id.layout_main).getVisibility());
		assertEquals("작은 별의 노래", text(detail, R.id.detail_book_title));
		assertEquals("한가람 / 새벽출판", text(detail, R.id.detail_book_author_publisher));
		assertEquals("출판일 : 2023-11-20 / 등록일 : 2024-01-05", text(detail, R.id.detail_book_pubdate_regdate));
		assertEquals("공급처 : 새벽출판 전자책", text(detail, R.id.detail_book_distributor));
		// One line built from the file type, the size in KB, whether a copy can be lent, and the
		// reserve count.
		assertEquals("형태 : XDF / 용량 : 1KB / 대출가능 / 예약 :(0)", text(detail, R.id.detail_lent_info));
		assertEquals("밤하늘을 올려다보는 아이의 이야기.\n짧은 동화 열두 편.", text(detail, R.id.book_description));
		assertTrue(text(detail, R.id.author_description).startsWith("한가람 작가"));

		// A lend from the detail opens the loans screen, where this user's new loan is the only
		// one.
		click(detail, R.id.btn_lent);
		shelfMyLibrary loans = next(detail, shelfMyLibrary.class);
		assertEquals(1, count(loans));
		assertEquals("작은 별의 노래", title(loans, 0));
	}

	@Test
	public void aRowLendChecksThatACopyIsLeftBeforeAsking() throws Exception {
		shelfLibraryMain home = home("kim", "kim1234");
		click(home, R.id.home_allbook);
		shelfLibraryBookList all = next(home, shelfLibraryBookList.class);
		for (int i : new int[] { 5, 8 }) {	// L1B00002: 1 of 1 copy lent; L1B00007: no copy held
			ShadowToast.reset();
			// Each tap of these rows only shows the toast; no loans screen starts from the list.
			clickIn(all, i, R.id.btn_lent);
			assertEquals("보유수량이 모두 대출되었습니다.\n원하시면 PC를 통해 예약해 주세요.", ShadowToast.getTextOfLatestToast());
		}
		((EditText) home.findViewById(R.id.search_edit)).setText("바다");
		click(home, R.id.search_btn);
		ShadowToast.reset();
		// The first hit of this search is in the same state, and the home screen starts nothing
		// either.
		clickIn(home, 0, R.id.btn_lent);
		assertEquals("보유수량이 모두 대출되었습니다.\n원하시면 PC를 통해 예약해 주세요.", ShadowToast.getTextOfLatestToast());
		assertEquals(null, shadowOf(home).peekNextStartedActivityForResult());

		clickIn(all, 2, R.id.btn_lent);	// L1B00006: 1 of 2 copies lent
		shelfMyLibrary loans = next(all, shelfMyLibrary.class);
		// Three loans afterwards, the new one last.
		assertEquals(3, count(loans));
		assertEquals("도시의 나무들", title(loans, 2));
	}

	@Test
	public void refusedLendsSayWhyAndStay() throws Exception {
		// Each case: user id, book GUID and the toast text expected when the server refuses the
		// lend.
		String[][] cases = { { "kim", "L1B00007", "대출되는 책이 아닙니다." }, { "kim", "L1B00001", "이미 대출하신 책입니다." },
				{ "kim", "L1B00004", "이미 예약하신 책입니다." }, { "lee", "L1B00009", "대출받은 책의 권수가 대출한도를 초과하였습니다." },
				{ "kim", "L1B00002", "선택하신 책은 이미 다른 사용자에게 대출 되었습니다." }, { "kim", "L1B00005", "먼저 예약하신 분이 있습니다." } };
		for (String[] c : cases) {
			shelfBookData book = new shelfBookData();
			book.m_strBookGUID = c[1];
			// Only the GUID is set, so all the screen shows comes from its own fetch; each
			// password is the user id followed by "1234".
			shelfLibraryDetail detail = open(shelfLibraryDetail.class, signedIn(0, c[0], c[0] + "1234"), 0, book);
			assertTrue(text(detail, R.id.detail_lent_info).contains("/ 대출불가능 /"));
			click(detail, R.id.btn_lent);
			// The GUID is the assertion message, so a failing case names its book.
			assertEquals(c[1], c[2], ShadowToast.getTextOfLatestToast());
			// A refusal neither opens the loans screen nor closes the detail.
			assertEquals(null, shadowOf(detail).peekNextStartedActivityForResult());
			assertFalse(detail.isFinishing());
		}
	}

	@Test
	public void listAnswersFillEveryFieldOfTheirBooks() throws Exception {
		shelfLibraryMain home = home("kim", "kim1234");
		click(home, R.id.home_allbook);
		shelfLibraryBookList all = next(home, shelfLibraryBookList.class);
		// The total comes from the list answer, not from the 20 books on the page.
		assertEquals(33, all.m_nTotalCount);
		shelfBookData cat = all.m_arrBookList.get(4);
		// Every field a list answer fills, in the same order as the getters below; the counts are
		// kept as strings.
		assertEquals(Arrays.asList("L1B00004", "/cover/L1B00004.png", "산책하는 고양이", "민들레", "달빛문고", "2024-03-20 11:15", "xdf", "1", "1", "1", "N"),
				Arrays.asList(cat.m_strBookGUID, cat.m_strCoverURL, cat.m_strTitle, cat.m_strAuthor, cat.m_strPublisher, cat.m_strRegDate,
						cat.m_strFileType, cat.m_strRentalCount, cat.m_strHoldingCount, cat.m_strReserveCount, cat.m_strLentFlag));
		assertEquals("Y", all.m_arrBookList.get(6).m_strLentFlag);	// kim's own loan L1B00001
		View v = row(all, 4);
		// The row shows only the date part of the registration time.
		assertEquals("등록일:2024-03-20", text(v, R.id.cell_book_getdate));
		assertEquals("대출 : 1 / 예약 : 1 / 보유수량 : 1", text(v, R.id.cell_book_lent_info));
		assertEquals("민들레 / 달빛문고", text(v, R.id.cell_book_author_publisher));
		assertEquals("Mina Park / Bluebird & Sky", text(row(all, 1), R.id.cell_book_author_publisher));	// sent as &amp;
		assertTrue(cover("L1B00004").length() > 0);

		((EditText) home.findViewById(R.id.search_edit)).setText("산책");
		click(home, R.id.search_btn);
		assertEquals(1, home.m_nTotalCount);
		shelfBookData hit = home.m_arrBookList.get(0);
		// The search answer for the same book must give the same cover address, date and counts as
		// the catalogue list.
		assertEquals(Arrays.asList(cat.m_strCoverURL, cat.m_strRegDate, cat.m_strRentalCount, cat.m_strHoldingCount, cat.m_strReserveCount),
				Arrays.asList(hit.m_strCoverURL, hit.m_strRegDate, hit.m_strRentalCount, hit.m_strHoldingCount, hit.m_strReserveCount));
	}

	@Test
	public void aDetailThatCannotBeFetchedSaysSoAndShowsTheListsFields() throws Exception {
		shelfEbdManager m = signedIn(0, "kim", "kim1234");
		m.m_arrLib.get(0).m_strHostCappuccino = "lib9.example/cap";	// no such server
		shelfBookData book = new shelfBookData();
		book.m_strBookGUID = "L1B00001";
		book.m_strTitle = "작은 별의 노래";
		// The book carries only what a list row would have, a GUID and a title.
		shelfLibraryDetail detail = open(shelfLibraryDetail.class, m, 0, book);
		assertEquals("도서 정보를 가져오는데 실패하였습니다.", ShadowToast.getTextOfLatestToast());
		assertEquals("작은 별의 노래", text(detail, R.id.detail_book_title));
		// With no detail fetched, the line shows 0KB, not lendable and an empty reserve count.
		assertEquals("형태 : XDF / 용량 : 0KB / 대출불가능 / 예약 :()", text(detail, R.id.detail_lent_info));
	}

	/** Shows a fetched list while the stand-in is held, and runs change once its cover thread waits for an answer. */
	void whileACoverLoads(Runnable change) throws InterruptedException {
		// Lets the list worker end, so its answer waits in the looper without being shown yet.
		for (int i = 0; i < 1000 && busy(); i++)
			Thread.sleep(10);
		// While this monitor is held the server does not answer, so the cover request started
		// below stays open.
		synchronized (server) {
			// Delivering the list to the screen starts its cover thread.
			shadowOf(Looper.getMainLooper()).idle();
			// Polls for at most about five seconds for a thread inside RealDownCover that also has
			// a sun.net frame, meaning it is waiting on its request.
			for (int i = 0; i < 1000 && !Thread.getAllStackTraces().values().stream().anyMatch(s -> Arrays.stream(s).anyMatch(
					f -> f.getMethodName().equals("RealDownCover")) && Arrays.stream(s).anyMatch(f -> f.getClassName().startsWith("sun.net"))); i++)
				Thread.sleep(5);
			change.run();
		}
		// After the monitor is released, the held cover and the work started by change both run to
		// their end.
		settle();
	}

	@Test
	public void coversOfTheListShownKeepComingWhenANewListStartsMidway() throws Exception {
		shelfLibraryMain home = home("kim", "kim1234");
		// Clicked without settling, so the list screen has not been built before the server is
		// held.
		home.findViewById(R.id.home_allbook).performClick();
		shelfLibraryBookList all;
		synchronized (server) {	// the list's answer waits, so that the screen's set-up does not show it yet
			all = Robolectric.buildActivity(shelfLibraryBookList.class, shadowOf(home).getNextStartedActivityForResult().intent).setup().get();
		}
		// The sort switch starts a new list while a cover of the first list is still loading.
		whileACoverLoads(() -> all.findViewById(R.id.menu_tab3).performClick());
		// Back to the default sort, so m_arrBookList again holds a page of 20 whose covers must
		// all be on disk.
		click(all, R.id.menu_tab2);
		assertEquals(20, all.m_arrBookList.size());
		for (shelfBookData b : all.m_arrBookList)
			assertTrue(b.m_strBookGUID, cover(b.m_strBookGUID).exists());

		// Empties the cover directory so the search part starts with no cover files.
		for (File f : cover("").getParentFile().listFiles())
			f.delete();

		EditText word = home.findViewById(R.id.search_edit);
		word.setText("바람");
		home.findViewById(R.id.search_btn).performClick();
		// A second search starts while a cover of the first search is still loading.
		whileACoverLoads(() -> {
			word.setText("산책");
			home.findViewById(R.id.search_btn).performClick();
		});
		// The format pads to five digits, so 14 gives L1B00014; these twenty are page one of the
		// first search.
		for (int i = 14; i <= 33; i++)	// 바람의 기록 05 to 24
			assertTrue(cover(String.format("L1B%05d", i)).exists());
	}

	@Test
	public void aListLaidOutWhileANewSearchRunsStillMatchesItsAdapter() throws Exception {
		shelfLibraryMain home = home("kim", "kim1234");
		EditText word = home.findViewById(R.id.search_edit);
		word.setText("바람");
		click(home, R.id.search_btn);
		word.setText("산책");
		// No settle: the second search is still running.
		home.findViewById(R.id.search_btn).performClick();
		// Waits until the search worker has ended; its answer is posted but not yet delivered.
		for (int i = 0; i < 1000 && busy(); i++)
			Thread.sleep(10);
		ListView list = home.findViewById(R.id.list);
		list.layout(0, 0, list.getWidth(), list.getHeight() + 1);	// a frame drawn while the search runs
		settle();
		// Once the answer is delivered, the list shows the second search's hit.
		assertEquals("산책하는 고양이", title(home, 0));
	}

	@Test
	public void navigationResultsTravelBackToTheStart() throws Exception {
		shelfEbdManager m = signedIn(0, "kim", "kim1234");
		// Adds this library to the manager's visits, so the visit screen shows it as row 0.
		m.AddVisit("03", "LIB-0001", 0);
		shelfVisit visit = Robolectric.buildActivity(shelfVisit.class,
				new Intent().putExtra("ebdmanager", new shelfEbdMgrDataContainer(m))).setup().get();
		// The library is already signed in on this manager, so the tap opens the home screen with
		// no login dialog.
		clickRow(visit, 0);
		shelfLibraryMain home = next(visit, shelfLibraryMain.class);
		click(home, R.id.home_allbook);
		shelfLibraryBookList list = next(home, shelfLibraryBookList.class);
		clickRow(list, 0);
		shelfLibraryDetail detail = next(list, shelfLibraryDetail.class);
		click(detail, R.id.menu_mylibrary);
		shelfMyLibrary loans = next(detail, shelfMyLibrary.class);

		click(loans, R.id.menu_home);	// gotlibhome: the lists close, the home stays
		// The result goes back one level at a time, each parent passing it on or stopping it.
		back(loans, detail);
		back(detail, list);
		back(list, home);
		assertFalse(home.isFinishing());

		((EditText) home.findViewById(R.id.search_edit)).setText("바람");
		click(home, R.id.search_btn);
		clickRow(home, 0);
		detail = next(home, shelfLibraryDetail.class);
		click(detail, R.id.menu_home);
		back(detail, home);
		assertFalse(home.isFinishing());
		// Home from a detail opened from the search restores the main view, hides the hit list and
		// shows the library's name as title.
		assertEquals(View.VISIBLE, home.findViewById(R.id.view_main).getVisibility());
		assertEquals(View.GONE, home.findViewById(R.id.list).getVisibility());
		assertEquals(home.m_shelf.m_arrLib.get(home.m_nLibraryIndex).m_strName, text(home, R.id.library_title));

		click(home, R.id.home_category);
		shelfLibraryCategory topics = next(home, shelfLibraryCategory.class);
		clickRow(topics, 0);
		list = next(topics, shelfLibraryBookList.class);
		click(list, R.id.menu_stand);	// gotostand: every screen closes
		back(list, topics);
		back(topics, home);
		back(home, visit);
		assertTrue(visit.isFinishing());
		assertTrue(shadowOf(visit).getResultIntent().getBooleanExtra("gotostand", false));

		// A new visit screen on the same manager, which is still signed in.
		visit = Robolectric.buildActivity(shelfVisit.class, new Intent().putExtra("ebdmanager", new shelfEbdMgrDataContainer(m))).setup().get();
		clickRow(visit, 0);
		home = next(visit, shelfLibraryMain.class);
		click(home, R.id.menu_logout);	// logout: the visit list stays, the library signed out
		back(home, visit);
		assertFalse(visit.isFinishing());
		// Logout clears the sign-in flag and the user GUID on the manager the screens share.
		assertFalse(visit.m_arrList.get(0).m_bLogin);
		assertEquals("", m.m_arrLib.get(0).m_strUserGUID);

		// The row is signed out now, so the tap goes through the login dialog again.
		signIn(visit, "park", "park1234");
		home = next(visit, shelfLibraryMain.class);
		click(home, R.id.menu_shelf);	// gotoshelf: back to the start
		back(home, visit);
		assertTrue(visit.isFinishing());
	}

	// ------------------------------------------------------------------------------ my loans and their downloads

	static int bookRows() {
		// Counts every row of the book table; the try block closes the cursor and the database.
		try (SQLiteDatabase db = new shelfDBHelperBook(RuntimeEnvironment.getApplication()).getWritableDatabase();
				Cursor c = db.rawQuery("SELECT * FROM book", null)) {
			return c.getCount();
		}
	}

	static void addBook(String user, String guid, String type) {
		try (SQLiteDatabase db = new shelfDBHelperBook(RuntimeEnvironment.getApplication()).getWritableDatabase()) {
			// Values go in by position, so this depends on the table's column order; the far end
			// date is what the return tests expect to stay on rows a return must leave alone.
			db.execSQL("INSERT INTO book VALUES (null, '03', ?, ?, 'T', 'A', 'P', ?, 'path', '2024-01-01 10:00', '2999-12-31 23:59')",
					new Object[] { user, guid, type });
		}
	}

	static String endDate(String user, String guid) {
		try (SQLiteDatabase db = new shelfDBHelperBook(RuntimeEnvironment.getApplication()).getWritableDatabase();
				Cursor c = db.rawQuery("SELECT enddate FROM book WHERE userguid=? AND bookguid=?", new String[] { user, guid })) {
			// With no matching row, moveToFirst returns false and getString throws.
			c.moveToFirst();
			return c.getString(0);
		}
	}

	static shelfMyLibrary myLoans(String id, String pw) throws Exception {
		// Goes through the home screen's my-shelf button, as a user would.
		shelfLibraryMain home = home(id, pw);
		click(home, R.id.home_myshelf);
		return next(home, shelfMyLibrary.class);
	}

	@Test
	public void myLoansShowAndReturnTheLoans() throws Exception {
		BmsNetwork.getNetData("http://lib1.example/cap/down.asp",	// L1B00003 was downloaded before
				"user_id=kim&user_pw=kim1234&url_code=10&group_code=03&book_num=L1B00003".getBytes(), null);
		// Two stored rows for the same book under different user GUIDs; a return must end only the
		// signed-in user's row.
		addBook("U-L1-0001", "L1B00001", "xdf");
		addBook("U-L1-0002", "L1B00001", "xdf");
		shelfMyLibrary loans = myLoans("kim", "kim1234");
		assertEquals("내서재", text(loans, R.id.library_title));
		assertEquals(2, count(loans));
		shelfBookData first = loans.m_shelf.m_arrLib.get(0).m_arrBookList.get(0);
		View r = row(loans, 0);
		assertEquals("작은 별의 노래", text(r, R.id.cell_book_title));
		// The row shows the first ten characters, the yyyy-MM-dd part, of the loan's start and end
		// times.
		assertEquals("대출일:" + first.m_strStartDate.substring(0, 10), text(r, R.id.cell_book_getdate));
		assertEquals(" / 반납일:" + first.m_strEndDate.substring(0, 10), text(r, R.id.cell_book_retdate));
		assertNotNull(((BitmapDrawable) ((ImageView) r.findViewById(R.id.img_bookcover)).getDrawable()).getBitmap());
		// Row 0 is not downloaded: no download mark, with download and return shown; row 1 was
		// downloaded by the request above, so it shows the mark and hides download.
		assertEquals(View.INVISIBLE, r.findViewById(R.id.img_bookdown).getVisibility());
		assertEquals(View.VISIBLE, r.findViewById(R.id.btn_down).getVisibility());
		assertEquals(View.VISIBLE, r.findViewById(R.id.btn_return).getVisibility());
		r = row(loans, 1);
		assertEquals(View.VISIBLE, r.findViewById(R.id.img_bookdown).getVisibility());
		assertEquals(View.GONE, r.findViewById(R.id.btn_down).getVisibility());

		clickIn(loans, 0, R.id.btn_return);
		assertEquals(1, count(loans));
		assertEquals("자바 첫걸음", text(row(loans, 0), R.id.cell_book_title));
		// The returned row of this user gets today's date as its end; the other user's row keeps
		// the far date.
		assertTrue(endDate("U-L1-0001", "L1B00001").startsWith(new SimpleDateFormat("yyyy-MM-dd").format(new Date())));
		assertEquals("2999-12-31 23:59", endDate("U-L1-0002", "L1B00001"));
		// A refresh fetches the loans again and still finds one.
		click(loans, R.id.menu_refresh);
		assertEquals(1, count(loans));

		// Logout finishes the screen with the "logout" flag and empties this library's loan list.
		click(loans, R.id.menu_logout);
		assertTrue(loans.isFinishing());
		assertTrue(shadowOf(loans).getResultIntent().getBooleanExtra("logout", false));
		assertFalse(loans.m_shelf.m_arrLib.get(0).m_bLogin);
		assertEquals(0, loans.m_shelf.m_arrLib.get(0).m_arrBookList.size());

		loans = open(shelfMyLibrary.class, signedIn(1, "choi", "choi1234"), 1, null);	// LIB-0002: no return, no library home
		assertEquals(1, count(loans));
		assertEquals(View.GONE, row(loans, 0).findViewById(R.id.btn_return).getVisibility());
		assertEquals(View.GONE, loans.findViewById(R.id.menu_home).getVisibility());
	}

	@Test
	public void aReturnEndsEveryStoredPartOfTheBookOnly() throws Exception {
		// Two stored parts of L1B00003 for this user, the second with a "-2" suffix, the same book
		// for another user, and one other book.
		addBook("U-L1-0001", "L1B00003", "olxb");
		addBook("U-L1-0001", "L1B00003-2", "olxb");
		addBook("U-L1-0002", "L1B00003", "olxb");
		addBook("U-L1-0001", "L1B00001", "xdf");
		shelfMyLibrary loans = myLoans("kim", "kim1234");
		BmsNetwork.getNetData("http://lib1.example/cap/lendingReturn.asp",	// returned elsewhere meanwhile
				"url_code=24&group_code=03&user_guid=U-L1-0001&flag=2&book_num=L1B00001".getBytes(), null);
		// Row 0 is L1B00001, no longer lent on the server, so the return is refused and its stored
		// row keeps the far date.
		clickIn(loans, 0, R.id.btn_return);
		assertEquals("대출하신 책이 아닙니다.", ShadowToast.getTextOfLatestToast());
		assertEquals("2999-12-31 23:59", endDate("U-L1-0001", "L1B00001"));
		assertEquals(2, count(loans));

		clickIn(loans, 1, R.id.btn_return);
		assertEquals(0, count(loans));	// the refresh lists what the server still lends
		String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
		// Both stored parts of the returned book end today, while the other user's copy and the
		// other book keep their dates.
		assertTrue(endDate("U-L1-0001", "L1B00003").startsWith(today));
		assertTrue(endDate("U-L1-0001", "L1B00003-2").startsWith(today));
		assertEquals("2999-12-31 23:59", endDate("U-L1-0002", "L1B00003"));
		assertEquals("2999-12-31 23:59", endDate("U-L1-0001", "L1B00001"));
	}

	@Test
	public void aDownloadTheLicenceServerRefusesStoresNothing() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		// The key puts this device's identifier between fixed text; decodeIpbook2 uses it below on
		// the first 25 bytes of the file.
		String key = "cc081010" + deviceUtil.GetIdentifier((WifiManager) app.getSystemService(Context.WIFI_SERVICE),
				new shelfDBHelperDeviceKey(app)) + "784f4c02301605110592";
		byte[] file = "L0107ABCDEFGHI0000000123X and the rest of the packed book".getBytes();
		Codec.decodeIpbook2(file, 25, key.getBytes(), key.length());	// its head coded for this device
		// The server hands these bytes out as the file of L1B00003.
		server.setBookFile("L1B00003", file);
		shelfMyLibrary loans = myLoans("kim", "kim1234");
		// Row 1 is L1B00003, the olxb loan.
		clickIn(loans, 1, R.id.btn_down);
		shelfBookDownSimple down = next(loans, shelfBookDownSimple.class);
		assertEquals("자바 첫걸음", text(down, R.id.down_book_title));
		assertEquals("L0112343", down.m_book.m_strLibId);	// read from the head as verify.asp gets it
		assertEquals("0000000123", down.m_book.m_strBookNum);
		// The licence answer is a refusal: the screen finishes with "bookdown", the file stays
		// written at full size, yet no book row is added.
		assertEquals("대출하신 책이 없습니다.", ShadowToast.getTextOfLatestToast());
		assertTrue(down.isFinishing());
		assertTrue(shadowOf(down).getResultIntent().getBooleanExtra("bookdown", false));
		assertEquals(file.length, new File(Environment.getExternalStorageDirectory(), "bookfile/L1B00003U-L1-0001").length());
		assertEquals(0, bookRows());
		back(down, loans);
		// Back on the loans screen the book counts as not downloaded, so its download button shows
		// again.
		assertEquals("N", down.m_book.m_strDownFlag);
		assertEquals(View.VISIBLE, row(loans, 1).findViewById(R.id.btn_down).getVisibility());
	}

	@Test
	public void anXdfDownloadNeedsAValidFileAndTheCertification() throws Exception {
		shelfMyLibrary loans = myLoans("kim", "kim1234");
		clickIn(loans, 0, R.id.btn_down);	// the stand-in's file is no XDF
		next(loans, shelfBookDownSimple.class);
		assertEquals("전자책 다운로드에 실패하였습니다.", ShadowToast.getTextOfLatestToast());

		byte[] guid = XdfTestFile.GUID.getBytes();
		ByteArrayOutputStream xdf = new ByteArrayOutputStream();	// header, GUID, one mark: the DRM block at 60
		// 18 bytes of header, then 36 coded GUID bytes, one byte and 5 coded bytes: 18 + 36 + 1 +
		// 5 = 60, where the block written next starts.
		xdf.writeBytes("XDF Version 1.01\0\0".getBytes());
		xdf.writeBytes(Codec.codec(guid, 36, null));
		xdf.write(1);
		xdf.writeBytes(Codec.codec(new byte[] { (byte) 0xB9, 60, 0, 0, 0 }, 5, guid));
		byte[] drm = new byte[37];	// security type 0 (no dates, no accounts) and the DRM GUID
		System.arraycopy(guid, 0, drm, 1, 36);
		xdf.writeBytes(new byte[] { 0, 37, 0, 0, 0 });
		xdf.writeBytes(Codec.codec(drm, 37, guid));
		server.setBookFile("L1B00001", xdf.toByteArray());
		clickIn(loans, 0, R.id.btn_down);
		shelfBookDownSimple down = next(loans, shelfBookDownSimple.class);
		// A valid file gets as far as the certification host taken from it; that request fails
		// with a toast and no row is stored.
		assertEquals("인터넷 서재에 연결할 수 없습니다.", ShadowToast.getTextOfLatestToast());
		assertEquals("auth-server.example/iphone_libcertify.asp", down.m_book.m_strCertHost);
		assertTrue(down.isFinishing());
		assertEquals(0, bookRows());
	}

	// ------------------------------------------------------------------------------ my loans: threads and refresh

	@Test
	public void aReturnReleasesTheLicenceOffTheUiThread() throws Exception {
		ProxySelector proxies = ProxySelector.getDefault();
		List<Boolean> onUi = Collections.synchronizedList(new ArrayList<>());
		ProxySelector.setDefault(new ProxySelector() {	// sees every request's URI on the thread that sends it
			public List<Proxy> select(URI uri) {
				// Records, for each return.asp request, whether it runs on the main thread.
				if (uri.getPath().endsWith("/return.asp"))
					onUi.add(Looper.getMainLooper().isCurrentThread());
				// Delegating keeps the server as the proxy for every request.
				return proxies.select(uri);
			}

			public void connectFailed(URI uri, SocketAddress sa, IOException e) {
				proxies.connectFailed(uri, sa, e);
			}
		});
		try {
			shelfMyLibrary loans = myLoans("kim", "kim1234");
			clickIn(loans, 1, R.id.btn_return);	// L1B00003, olxb: its licence goes back to the DRM server
			// Exactly one licence request, and it was not sent from the main thread.
			assertEquals(Arrays.asList(false), onUi);
			assertEquals(1, count(loans));
		} finally {
			// Restored in finally, so a failure does not leave this selector in place for later
			// tests.
			ProxySelector.setDefault(proxies);
		}
	}

	@Test
	public void aRefreshKeepsMyLoansInStepWithTheirRows() throws Exception {
		shelfMyLibrary loans = myLoans("kim", "kim1234");
		BmsNetwork.getNetData("http://lib1.example/cap/lendingReturn.asp",	// a third loan, made elsewhere meanwhile
				"url_code=24&group_code=03&user_guid=U-L1-0001&flag=1&book_num=L1B00006".getBytes(), null);
		// Not settled, so the refresh's answer can be held back before delivery.
		loans.findViewById(R.id.menu_refresh).performClick();
		for (int i = 0; i < 1000 && busy(); i++)	// the list thread ends; its message still waits
			Thread.sleep(10);
		ListView list = loans.findViewById(R.id.list);
		assertEquals(list.getCount(), list.getAdapter().getCount());	// else the list's next layout throws
		settle();
		// After delivery the list shows all three loans.
		assertEquals(3, count(loans));
	}
}

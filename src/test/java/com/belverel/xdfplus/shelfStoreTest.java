/*
 * Robolectric tests of the store path: shelfMain's store button and pick dialog, shelfVisit's
 * sign-in, shelfStoreBookList's purchase list, then shelfBookDown's download, back to the shelf
 * and into the reader. A ShelfServer stub is started for each test and set as proxy, and each test
 * seeds purchases and book files on it before opening the store. Lists, covers and downloads
 * finish on other threads, so the polling helpers from shelfVisitTest run the main looper until a
 * condition holds. Robolectric does not pass results between separately built activities, so each
 * result intent is handed back with receiveResult.
 */
package com.belverel.xdfplus;

import static com.belverel.xdfplus.shelfVisitTest.login;
import static com.belverel.xdfplus.shelfVisitTest.opened;
import static com.belverel.xdfplus.shelfVisitTest.toast;
import static com.belverel.xdfplus.shelfVisitTest.until;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.belverel.stub.ShelfServer;
import com.belverel.xdfplus.core.XDFLoader;
import com.belverel.xdfplus.reader.XDFReaderMainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.time.LocalDate;

@RunWith(RobolectricTestRunner.class)
public class shelfStoreTest {
	ShelfServer server;
	/**
	 * Kept as a controller so the test can pause and resume the start screen after a download.
	 */
	ActivityController<shelfMain> main;
	shelfVisit visit;
	/**
	 * Kept so the store's result can later be delivered to the visit screen that started it.
	 */
	IntentForResult toStore;
	shelfStoreBookList store;

	@Before
	public void start() {
		server = ShelfServer.start();
		// Makes the app's requests reach the stub instead of the network.
		server.useAsProxy();
		// Covers and book files are written under external storage, which must report mounted for
		// those writes.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	@After
	public void stop() {
		// A new stub is started for each test in start, so purchases added in one test do not
		// carry over.
		server.stop();
	}

	/** From the start: the store button, the store, its sign-in; waits for the purchase list. */
	void openStore(String id, String pw, int books) throws Exception {
		// Every step below is consumed in order: each started intent is taken once from its shadow
		// activity.
		main = Robolectric.buildActivity(shelfMain.class).setup();
		main.get().findViewById(R.id.store_btn).performClick();
		// The store button first shows a progress dialog; the store pick list replaces it once the
		// stores are known.
		until(() -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		// The pick starts shelfVisit for a result, and the visit screen is built from that same
		// intent.
		visit = Robolectric.buildActivity(shelfVisit.class, shadowOf(main.get()).getNextStartedActivityForResult().intent).setup().get();
		login(visit, 0, id, pw, false);
		toStore = opened(visit);
		store = Robolectric.buildActivity(shelfStoreBookList.class, toStore.intent).setup().get();
		// Waits for both the row count and the closed waiting dialog, since the count can be
		// reached before the dialog is dismissed.
		until(() -> list(store).getAdapter().getCount() == books && !store.m_watingDlg.isShowing());
	}

	static ListView list(Activity a) {
		return (ListView) a.findViewById(R.id.list);
	}

	/**
	 * Throws ClassCastException if the id does not name a TextView.
	 */
	static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	@Test
	public void listsThePurchasesWithCoversAndRefreshes() throws Exception {
		server.addPurchase("han", "S0B00001");
		openStore("han", "han1234", 1);
		assertEquals("책마루 전자책방", text(store.getWindow().getDecorView(), R.id.store_title));
		// The cover file name is the book GUID with a _low suffix. It is written in the
		// background, hence the wait.
		File cover = new File(Environment.getExternalStorageDirectory(), "xdfcover/S0B00001_low");
		until(cover::exists);
		View row = list(store).getAdapter().getView(0, null, list(store));
		assertEquals("여행자의 지도", text(row, R.id.cell_book_title));
		assertEquals("정바람 / 여행출판", text(row, R.id.cell_book_author_publisher));
		// Both dates are compared with today, so the stub dates the purchase today and ends its
		// viewing 365 days later.
		assertEquals("구입일:" + LocalDate.now(), text(row, R.id.cell_book_getdate));
		assertEquals("기기 열람만료일:" + LocalDate.now().plusDays(365), text(row, R.id.cell_book_lent_info));
		assertNotNull(((BitmapDrawable) ((ImageView) row.findViewById(R.id.img_bookcover)).getDrawable()).getBitmap());

		server.addPurchase("han", "S0B00003");
		// The refresh must fetch the list again, because the second purchase was added after the
		// first load.
		store.findViewById(R.id.menu_refresh).performClick();
		until(() -> list(store).getAdapter().getCount() == 2 && !store.m_watingDlg.isShowing());
		// The adapter's items are the title strings.
		assertEquals("고요한 오후", list(store).getAdapter().getItem(1));

		store.findViewById(R.id.menu_logout).performClick();
		assertTrue(store.isFinishing());
		assertTrue(shadowOf(store).getResultIntent().getBooleanExtra("logout", false));
		// The flag is read through the visit screen's m_shelf although the store's result was
		// never delivered to it, so both screens share that store entry.
		assertFalse(visit.m_shelf.m_arrStore.get(0).m_bLogin);
	}

	@Test
	public void downloadsAnXdfBookThatOpensFromTheStart() throws Exception {
		// The book has two entries, which the reader reports as two pages at the end of the test.
		File xdf = XdfTestFile.write(File.createTempFile("book", ".xdf"), "apple", "pear");
		byte[] bytes = Files.readAllBytes(xdf.toPath());
		server.setBookFile("S0B00001", bytes);
		server.addPurchase("han", "S0B00001");
		openStore("han", "han1234", 1);
		list(store).performItemClick(null, 0, 0);
		IntentForResult toDown = shadowOf(store).getNextStartedActivityForResult();
		// The store starts the download screen for a result with request code 107.
		assertEquals(107, toDown.requestCode);
		shelfBookDown down = Robolectric.buildActivity(shelfBookDown.class, toDown.intent).setup().get();
		assertEquals("여행자의 지도", text(down.getWindow().getDecorView(), R.id.down_book_title));
		assertEquals("구입일 : " + LocalDate.now(), text(down.getWindow().getDecorView(), R.id.down_book_getdate));

		down.findViewById(R.id.store_nodown_btn).performClick();
		// The download runs off the main thread, so the test waits for the screen to finish by
		// itself.
		until(down::isFinishing);
		assertEquals(100, ((ProgressBar) down.findViewById(R.id.store_nodown_progress)).getProgress());
		Intent result = shadowOf(down).getResultIntent();
		assertTrue(result.getBooleanExtra("bookdown", false));
		// The saved name joins the book GUID and the signed-in user's GUID.
		File file = new File(Environment.getExternalStorageDirectory(), "bookfile/S0B00001U-ST-0002");
		assertArrayEquals(bytes, Files.readAllBytes(file.toPath()));
		// Only after this result arrives does the store mark the book as downloaded.
		shadowOf(store).receiveResult(toDown.intent, Activity.RESULT_OK, result);
		assertEquals("Y", store.m_shelf.m_arrStore.get(0).m_arrBookList.get(0).m_strDownFlag);

		store.findViewById(R.id.menu_stand).performClick();
		// The store's result goes back to the visit screen, which finishes so the flow returns to
		// the start screen.
		shadowOf(visit).receiveResult(toStore.intent, Activity.RESULT_OK, shadowOf(store).getResultIntent());
		assertTrue(visit.isFinishing());
		// Pausing and resuming makes the start screen reload its list, which now holds the
		// downloaded book.
		main.pause().resume();
		assertEquals(1, list(main.get()).getAdapter().getCount());
		assertEquals("구입일:" + LocalDate.now(), text(list(main.get()).getAdapter().getView(0, null, list(main.get())), R.id.cell_book_getdate));
		list(main.get()).performItemClick(null, 0, 0);
		Intent toReader = shadowOf(main.get()).getNextStartedActivity();
		assertEquals(XDFReaderMainActivity.class.getName(), toReader.getComponent().getClassName());
		assertEquals(file.getPath(), toReader.getStringExtra("bookpath"));
		XDFReaderMainActivity reader = Robolectric.buildActivity(XDFReaderMainActivity.class, toReader).setup().get();
		// Reads a private flag by reflection, because the reader exposes no other sign that
		// loading is done.
		until(() -> ReflectionHelpers.<Boolean>getField(reader, "mDoneLoadingReflowData"));
		assertEquals(2, XDFLoader.getInstance().getXDFObject().getTotalPage());
		assertFalse(reader.isFinishing());
		// Backs out of the reader so it does not stay open after the test.
		reader.onBackPressed();
	}

	@Test
	public void refusedDownloadsRecordNoBook() throws Exception {
		server.addPurchase("han", "S0B00001");
		openStore("han", "han1234", 1);
		list(store).performItemClick(null, 0, 0);
		shelfBookDown down = Robolectric.buildActivity(shelfBookDown.class, shadowOf(store).getNextStartedActivityForResult().intent).setup().get();
		// The server knows no such book: FAIL_BOOK_INFO.
		down.m_book.m_strBookGUID = "S0B00099";
		down.findViewById(R.id.store_nodown_btn).performClick();
		toast("책 정보가 없습니다.");
		// The file comes, but the server does not confirm it (DownSet answers DOWNSETFAIL).
		down.m_book.m_strBookGUID = "S0B00001";
		// Together with the known GUID, this changes the request enough for the stub to send the
		// file but refuse the confirmation.
		down.m_book.m_strIndex = "1";
		down.findViewById(R.id.store_nodown_btn).performClick();
		toast("인터넷 서재에 연결할 수 없습니다.");
		// After the failed confirmation the screen stays open, no file is kept, the flag stays N
		// and the book table stays empty.
		assertFalse(down.isFinishing());
		assertFalse(new File(Environment.getExternalStorageDirectory(), "bookfile/S0B00001U-ST-0002").exists());
		assertEquals("N", down.m_book.m_strDownFlag);
		// A separate helper reads the table directly, independent of the activities' own handles.
		shelfDBHelperBook books = new shelfDBHelperBook(RuntimeEnvironment.getApplication());
		Cursor c = books.getReadableDatabase().rawQuery("SELECT * FROM book", null);
		assertEquals(0, c.getCount());
		c.close();
		books.close();
	}

	// ------------------------------------------------------------------------------ the purchase list's rows

	@Test
	public void aPurchaseWithNoViewingEndIsListedWithoutAnExpiryLine() throws Exception {
		server.addPurchase("han", "S0B00001");
		// The second purchase comes with no viewing end.
		server.addPurchaseWithoutDrmEnd("han", "S0B00003");
		openStore("han", "han1234", 2);
		ListView list = list(store);
		// The first row has an end date and shows the expiry line, so reusing its view checks that
		// the adapter hides the line again.
		View row = list.getAdapter().getView(1, list.getAdapter().getView(0, null, list), list);	// the first row's view, recycled
		assertEquals("고요한 오후", text(row, R.id.cell_book_title));
		// A missing viewing end is stored as an empty string.
		assertEquals("", store.m_shelf.m_arrStore.get(0).m_arrBookList.get(1).m_strEndDate);
		assertEquals(View.GONE, row.findViewById(R.id.cell_book_lent_info).getVisibility());
	}

	@Test
	public void aRefreshKeepsTheListInStepWithItsRows() throws Exception {
		server.addPurchase("han", "S0B00001");
		openStore("han", "han1234", 1);
		// Added after the first load, so only the refresh can bring it in.
		server.addPurchase("han", "S0B00003");
		store.findViewById(R.id.menu_refresh).performClick();
		for (int i = 0; i < 1000 && shelfLibraryTest.busy(); i++)	// the list thread ends; its message still waits
			Thread.sleep(10);
		ListView list = list(store);
		assertEquals(list.getCount(), list.getAdapter().getCount());	// else the list's next layout throws
		// Row 1 is the purchase added after the first load.
		until(() -> list.getAdapter().getCount() == 2 && !store.m_watingDlg.isShowing());
		assertEquals("고요한 오후", list.getAdapter().getItem(1));
	}
}

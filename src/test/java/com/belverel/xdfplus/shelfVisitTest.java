/*
 * Robolectric tests of shelfVisit, the sign-in list for stores and libraries: input checks in the
 * login dialog, auto-login saved through shelfEbdManager, and which screen opens after a sign-in.
 * A ShelfServer stub is started for each test and set as proxy. The static helpers are shared with
 * shelfStoreTest. until polls a condition while running the main looper, toast waits for a message
 * and clears it, login fills in and submits the dialog, and opened waits for the next
 * started-for-result intent.
 */
package com.belverel.xdfplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.belverel.stub.ShelfServer;
import com.belverel.util.shelfEbdManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class shelfVisitTest {
	ShelfServer server;

	@Before
	public void start() {
		server = ShelfServer.start();
		server.useAsProxy();
	}

	@After
	public void stop() {
		server.stop();
	}

	/**
	 * Checks the condition before any sleep, then polls up to 1000 times 10 ms apart, about ten
	 * seconds. Each idle runs main-looper messages posted by background threads. If the condition
	 * is still false after 1000 polls, ok stays false and the assertion fails the test.
	 */
	static void until(BooleanSupplier done) throws InterruptedException {
		boolean ok;
		for (int i = 0; !(ok = done.getAsBoolean()) && i < 1000; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(ok);
	}

	static void toast(String text) throws InterruptedException {
		until(() -> text.equals(ShadowToast.getTextOfLatestToast()));
		// The reset keeps a later call from matching the same message left over from this one.
		ShadowToast.reset();
	}

	/** Taps a row and answers the login dialog. */
	static void login(shelfVisit visit, int row, String id, String pw, boolean auto) {
		((ListView) visit.findViewById(R.id.list)).performItemClick(null, row, row);
		// The row click opens the login dialog, so the latest alert dialog is that one.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		View v = shadowOf(dialog).getView();
		((EditText) v.findViewById(R.id.txt_id)).setText(id);
		((EditText) v.findViewById(R.id.txt_pw)).setText(pw);
		((CheckBox) v.findViewById(R.id.auto_login)).setChecked(auto);
		// The positive button submits; empty fields are rejected with a toast before any request.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
	}

	static IntentForResult opened(Activity a) throws InterruptedException {
		// A one-element array lets the lambda store the intent it found, which a local variable
		// could not hold.
		IntentForResult[] next = new IntentForResult[1];
		// getNextStartedActivityForResult removes the entry it returns, so each started screen is
		// returned once.
		until(() -> (next[0] = shadowOf(a).getNextStartedActivityForResult()) != null);
		return next[0];
	}

	static View row(shelfVisit visit, int i) {
		ListView list = (ListView) visit.findViewById(R.id.list);
		// Builds a fresh row view with no view to reuse.
		return list.getAdapter().getView(i, null, list);
	}

	static int marker(shelfVisit visit, int i) {
		ImageView img = (ImageView) row(visit, i).findViewById(R.id.cell_ebd_login);
		// Returns the resource the row's marker was made from: btn_detail when signed out,
		// btn_detail_over when signed in, as the tests check.
		return shadowOf(img.getDrawable()).getCreatedFromResId();
	}

	/** Opens the visit list from the start's visit button. */
	static shelfVisit openVisits() throws InterruptedException {
		shelfMain main = Robolectric.buildActivity(shelfMain.class).setup().get();
		main.findViewById(R.id.visit_btn).performClick();
		shelfVisit visit = Robolectric.buildActivity(shelfVisit.class, shadowOf(main).getNextStartedActivityForResult().intent).setup().get();
		// The visit list loads in the background, so this waits for entries and a closed waiting
		// dialog.
		until(() -> visit.m_shelf.m_arrLib.size() > 0 && !visit.m_watingDlg.isShowing());
		return visit;
	}

	@Test
	public void picksTheStoreAndSignsIn() throws Exception {
		shelfMain main = Robolectric.buildActivity(shelfMain.class).setup().get();
		main.findViewById(R.id.store_btn).performClick();
		until(() -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
		AlertDialog pick = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("책마루 전자책방", shadowOf(pick).getItems()[0].toString());
		shadowOf(pick).clickOnItem(0);
		Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
		shelfVisit visit = Robolectric.buildActivity(shelfVisit.class, intent).setup().get();
		assertEquals(1, ((ListView) visit.findViewById(R.id.list)).getAdapter().getCount());
		assertEquals("책마루 전자책방", ((TextView) row(visit, 0).findViewById(R.id.cell_ebd_title)).getText().toString());
		assertEquals("www.shop.example", ((TextView) row(visit, 0).findViewById(R.id.cell_ebd_url)).getText().toString());
		assertEquals(R.drawable.btn_detail, marker(visit, 0));

		// An empty id, then an empty password, are each rejected with their own toast.
		login(visit, 0, "", "x", false);
		toast("아이디를 입력해 주세요.");
		login(visit, 0, "han", "", false);
		toast("비밀번호를 입력해 주세요.");
		// Gives any stray waiting dialog time to appear, then checks that the rejected inputs
		// never left one shown.
		Thread.sleep(100);
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(ShadowDialog.getShownDialogs().contains(visit.m_watingDlg));

		login(visit, 0, "han", "wrong", false);
		toast("아이디나 비밀번호가 맞지 않습니다.");
		// A wrong password starts nothing.
		assertNull(shadowOf(visit).getNextStartedActivityForResult());

		// The auto-login box is ticked, so the password should be saved along with the sign-in.
		login(visit, 0, "han", "han1234", true);
		IntentForResult store = opened(visit);
		assertEquals(shelfStoreBookList.class.getName(), store.intent.getComponent().getClassName());
		// The store list is started for a result with request code 106 and the store's position in
		// the list.
		assertEquals(106, store.requestCode);
		assertEquals(0, store.intent.getIntExtra("storeindex", -1));
		assertEquals(R.drawable.btn_detail_over, marker(visit, 0));
		// A new manager reads the saved state; GetAutoLoginList loads it before IsAutoLogin looks
		// the entry up.
		shelfEbdManager saved = new shelfEbdManager(RuntimeEnvironment.getApplication());
		saved.GetAutoLoginList();
		assertEquals("han1234", saved.IsAutoLogin("STO-0001").m_strPW);
	}

	@Test
	public void autoLoginSignsInWithoutAskingUntilLogout() throws Exception {
		shelfEbdManager m = new shelfEbdManager(RuntimeEnvironment.getApplication());
		// The visit entry and the saved credentials exist before the activity is built, so a tap
		// signs in without a dialog.
		m.AddVisit("01", "STO-0001", 0);
		m.AddAutoLogin("01", "STO-0001", "han", "han1234", 0);
		shelfVisit visit = openVisits();
		assertEquals(1, ((ListView) visit.findViewById(R.id.list)).getAdapter().getCount());
		((ListView) visit.findViewById(R.id.list)).performItemClick(null, 0, 0);
		IntentForResult next = opened(visit);
		assertEquals("U-ST-0002", visit.m_shelf.m_arrStore.get(0).m_strUserGUID);

		shelfStoreBookList store = Robolectric.buildActivity(shelfStoreBookList.class, next.intent).setup().get();
		// The stub has no purchases for this account, so the store shows this toast.
		toast("구매하신 책이 없습니다.");
		store.findViewById(R.id.menu_logout).performClick();
		assertTrue(store.isFinishing());
		// Delivering the logout result makes the visit screen clear its marker and drop the saved
		// auto-login entry.
		shadowOf(visit).receiveResult(next.intent, Activity.RESULT_OK, shadowOf(store).getResultIntent());
		assertEquals(R.drawable.btn_detail, marker(visit, 0));
		m.GetAutoLoginList();
		assertNull(m.IsAutoLogin("STO-0001"));
		((ListView) visit.findViewById(R.id.list)).performItemClick(null, 0, 0);
		// With auto-login gone, the tap shows the login dialog instead of a progress dialog, and
		// nothing starts.
		assertFalse(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog);
		assertNull(shadowOf(visit).getNextStartedActivityForResult());
	}

	@Test
	public void signsInToTheLendingLibraryAndTheOther() throws Exception {
		shelfEbdManager m = new shelfEbdManager(RuntimeEnvironment.getApplication());
		// Two libraries are registered, at positions 0 and 1 of the visit list.
		m.AddVisit("03", "LIB-0001", 0);
		m.AddVisit("03", "LIB-0002", 1);
		shelfVisit visit = openVisits();
		login(visit, 0, "kim", "kim1234", false);
		IntentForResult next = opened(visit);
		// The library at position 0 opens shelfLibraryMain, and the one at position 1 opens
		// shelfMyLibrary.
		assertEquals(shelfLibraryMain.class.getName(), next.intent.getComponent().getClassName());
		assertEquals(0, next.intent.getIntExtra("libraryindex", -1));

		// An answer with no userguid signs nobody in.
		String url = visit.m_shelf.m_arrLib.get(1).m_strLoginURL;
		// Points the sign-in at a page whose answer holds no userguid. The saved URL is restored
		// below so the next attempt succeeds.
		visit.m_shelf.m_arrLib.get(1).m_strLoginURL = "ebd.shelfservice.example/main/etc_list.asp";
		login(visit, 1, "choi", "choi1234", false);
		toast("인터넷 연결 상태가 불안정 합니다.\n잠시 후 다시 시도해 주세요.");
		// The failed answer leaves the library signed out.
		assertFalse(visit.m_shelf.m_arrLib.get(1).m_bLogin);
		visit.m_shelf.m_arrLib.get(1).m_strLoginURL = url;
		login(visit, 1, "choi", "choi1234", false);
		next = opened(visit);
		assertEquals(shelfMyLibrary.class.getName(), next.intent.getComponent().getClassName());
		assertEquals(1, next.intent.getIntExtra("libraryindex", -1));
	}
}

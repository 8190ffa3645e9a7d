/*
 * Drives XDFReaderMainActivity end to end under Robolectric. Each test inserts a book row, taps it
 * on shelfMain and builds the reader from the intent that shelfMain starts. The book is written by
 * XdfTestFile with the four pages "apple", "pear", "plum" and "fig", with or without reflow text.
 * Decoding runs on background threads, so waitFor sleeps and idles the main looper until a
 * condition holds, and helpers check what the portrait and landscape views draw. close backs out
 * of the reader and drains late posts, so the next test starts with no loader or decoder running.
 */
package com.belverel.xdfplus.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.belverel.util.XDFDBAdapter;
import com.belverel.xdfplus.R;
import com.belverel.xdfplus.XdfTestFile;
import com.belverel.xdfplus.core.XDFLoader;
import com.belverel.xdfplus.core.XDFObject;
import com.belverel.xdfplus.shelfDBHelperBook;
import com.belverel.xdfplus.shelfMain;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class XDFReaderMainActivityTest {
	/**
	 * Set by open; close uses it to back out of whatever reader the test left open.
	 */
	ActivityController<XDFReaderMainActivity> ctl;

	@After
	public void close() throws Exception {
		// Back releases the loader and stops the decoder; the last posts of its threads run here.
		while (ctl != null && !ctl.get().isFinishing()) {
			// Back may first close an open menu, so it is pressed until the activity is finishing.
			ctl.get().onBackPressed();
		}
		XDFLoader.releaseInstance();
		Thread.sleep(300);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
	}

	/** The book as the start lists it, tapped: the reader built from the intent shelfMain sends. */
	XDFReaderMainActivity open(File book) {
		SQLiteDatabase db = new shelfDBHelperBook(RuntimeEnvironment.getApplication()).getWritableDatabase();
		// The path column takes the file, the type 'xdf' selects the XDF reader, and the far end
		// date keeps the book from being refused as expired.
		db.execSQL("INSERT INTO book VALUES (null, '03', 'U1', 'BK1', 'Fruit', 'A', 'P', 'xdf', ?, '2024-01-01 10:00', '2999-12-31 23:59')",
				new Object[] { book.getPath() });
		db.close();
		// setup runs onResume, which loads the rows into the list, and position 0 is the row
		// inserted first.
		shelfMain main = Robolectric.buildActivity(shelfMain.class).setup().get();
		((ListView) main.findViewById(R.id.list)).performItemClick(null, 0, 0);
		// The reader is built from the very intent shelfMain started, so its path and title extras
		// are exactly what shelfMain sends.
		ctl = Robolectric.buildActivity(XDFReaderMainActivity.class, shadowOf(main).getNextStartedActivity()).setup();
		return ctl.get();
	}

	static File book(boolean reflow) throws Exception {
		return XdfTestFile.write(File.createTempFile("book", ".xdf"), reflow, "apple", "pear", "plum", "fig");
	}

	static void waitFor(BooleanSupplier cond) throws InterruptedException {
		// Allows 20 s. Each pass sleeps 50 ms for the worker threads, then idles the looper 50 ms
		// so their posted messages run.
		long end = System.currentTimeMillis() + 20000;
		while (!cond.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		}
	}

	static XDFObject xdf() {
		return XDFLoader.getInstance().getXDFObject();
	}

	/** Waits until the portrait view shows its page decoded for its mode (type 2 full, 1 no margins). */
	static XDFPortraitView shown(Activity a) throws InterruptedException {
		XDFPortraitView v = (XDFPortraitView) a.findViewById(R.id.pageView);
		// The view mode and the image type follow type = 3 - mode: full view (1) wants type 2 and
		// no margins (2) wants type 1. The drawable must be the decoded image itself, not a
		// placeholder.
		waitFor(() -> v.getDrawable() != null && xdf().getImage(v.getCurrentPage()) != null
				&& ((BitmapDrawable) v.getDrawable()).getBitmap() == xdf().getImage(v.getCurrentPage())
				&& xdf().getDecodedImageType(v.getCurrentPage()) == 3 - v.getViewMode());
		return v;
	}

	static Bitmap bitmap(XDFPortraitView v) {
		return ((BitmapDrawable) v.getDrawable()).getBitmap();
	}

	static Bitmap draw(View v) {
		Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
		v.draw(new Canvas(b));
		return b;
	}

	/** Whether the view draws the page's image decoded as type (whatever the canvas transform does). */
	static boolean draws(View v, int page, int type) {
		Bitmap img = xdf().getImage(page);
		// A view that has not been laid out has no width and cannot be drawn into a bitmap.
		if (v.getWidth() == 0) {
			return false;
		}
		List<Bitmap> drawn = new ArrayList<Bitmap>();
		// This canvas records the bitmaps it is given instead of painting them, so the check holds
		// whatever translation or scaling the view applies.
		v.draw(new Canvas(Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888)) {
			@Override
			public void drawBitmap(Bitmap b, float left, float top, Paint p) {
				drawn.add(b);
			}

			@Override
			public void drawBitmap(Bitmap b, Rect src, RectF dst, Paint p) {
				drawn.add(b);
			}
		});
		// True only when the page is decoded as the asked type and that very bitmap was drawn.
		return img != null && xdf().getDecodedImageType(page) == type && drawn.contains(img);
	}

	/** A page key as the device sends it (only its scan code says which): the reader makes it a fling. */
	static void pageKey(Activity a, int scanCode) {
		// The key code is unknown and only the scan code is set; in these tests 106 turns forward
		// and 105 turns back.
		a.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_UNKNOWN, 0, 0, 0, scanCode));
	}

	/** Back pressed while the next page still loads: the reader closes, and what its threads post later is dropped. */
	static void backWhileTurning(Activity a) throws Exception {
		// Turns forward, then presses Back at once while that page's decode is still running.
		pageKey(a, 106);
		a.onBackPressed();
		assertTrue(a.isFinishing());
		Thread.sleep(500);
		// The pause and the 5 s of looper time give the decode threads a chance to finish and
		// post.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
	}

	/** A tap in the middle of the page, which toggles the menu. */
	static void tapMiddle(Activity a, View page) {
		long t = SystemClock.uptimeMillis();
		float x = page.getWidth() / 2f, y = page.getHeight() / 2f;
		// Down and up at the same point, 50 ms apart, make a tap rather than a fling.
		a.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		a.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
	}

	void rotate(String qualifiers) {
		// Applies the new qualifiers, then passes the resulting configuration to the activity as a
		// device rotation would.
		RuntimeEnvironment.setQualifiers(qualifiers);
		ctl.configurationChange(ctl.get().getResources().getConfiguration());
	}

	static int visibility(Activity a, int id) {
		return a.findViewById(id).getVisibility();
	}

	@Test
	public void opensTheBookAtItsCoverDecodedAndShown() throws Exception {
		XDFReaderMainActivity a = open(book(true));
		ProgressDialog dlg = (ProgressDialog) ShadowDialog.getLatestDialog();
		// Loading shows a progress dialog with the loading message, and it is closed once the
		// cover is shown.
		assertEquals(a.getString(R.string.loadingMessage), shadowOf(dlg).getMessage().toString());
		assertEquals("Fruit", ((TextView) a.findViewById(R.id.bookTitleView)).getText().toString());
		XDFPortraitView view = shown(a);
		assertFalse(dlg.isShowing());
		// The cover is page -1; the slider and the label count the four pages, with the cover at
		// 0.
		assertEquals(-1, view.getCurrentPage());
		Bitmap bmp = bitmap(view);
		assertTrue(Color.red(bmp.getPixel(bmp.getWidth() / 2, bmp.getHeight() / 2)) < 64);
		assertTrue(Color.red(bmp.getPixel(3, 3)) > 192);
		SeekBar seek = (SeekBar) a.findViewById(R.id.seekPage);
		assertEquals(4, seek.getMax());
		assertEquals("0 / 4", ((TextView) a.findViewById(R.id.pageTextView)).getText().toString());
	}

	@Test
	public void turnsPagesAndReopensAtTheLastPageRead() throws Exception {
		File f = book(true);
		XDFReaderMainActivity a = open(f);
		XDFPortraitView view = shown(a);
		// Two turns forward and one back go from the cover to page 0, then 1, then back to 0.
		pageKey(a, 106);
		pageKey(a, 106);
		pageKey(a, 105);
		assertEquals(0, view.getCurrentPage());
		SeekBar seek = (SeekBar) a.findViewById(R.id.seekPage);
		assertEquals("1 / 4", ((TextView) a.findViewById(R.id.pageTextView)).getText().toString());
		// letting go of the slider where it stands keeps the page
		shadowOf(seek).getOnSeekBarChangeListener().onStopTrackingTouch(seek);
		assertEquals(0, view.getCurrentPage());
		// Slider progress 3 opens page 2, one less than the progress.
		seek.setProgress(3);
		shadowOf(seek).getOnSeekBarChangeListener().onStopTrackingTouch(seek);
		assertEquals(2, shown(a).getCurrentPage());
		XDFDBAdapter db = new XDFDBAdapter(a).open();
		// The last page read is saved under the book's GUID, and the reopened reader starts there.
		assertEquals(2, (int) db.getLastPage(XdfTestFile.GUID));
		db.close();

		a.onBackPressed();
		assertTrue(a.isFinishing());
		a = open(f);
		assertEquals(2, shown(a).getCurrentPage());
		backWhileTurning(a);
	}

	@Test
	public void switchesPortraitViewModesOnceTheTextHasLoaded() throws Exception {
		XDFReaderMainActivity a = open(book(true));
		XDFPortraitView view = shown(a);
		pageKey(a, 106);
		// The no-margin mode becomes available only once the reflow text has loaded in the
		// background.
		waitFor(view::isEnabledRemoveMarginMode);
		shown(a);
		tapMiddle(a, view);
		a.findViewById(R.id.menuSetting).performClick();
		assertEquals(View.VISIBLE, visibility(a, R.id.settingView));
		Button full = (Button) a.findViewById(R.id.menuFullView);
		Button noMargin = (Button) a.findViewById(R.id.menuRemoveMarginView);
		// The button of the mode in use is drawn in the highlight colour and the other in black.
		assertEquals(0xFF1A7EDA, full.getCurrentTextColor());
		assertEquals(Color.BLACK, noMargin.getCurrentTextColor());

		noMargin.performClick();
		assertEquals(View.GONE, visibility(a, R.id.settingView));
		assertEquals(2, view.getViewMode());
		// the page's text box (50 x 20 in the page) fills the width
		Bitmap bmp = bitmap(shown(a));
		assertEquals(view.getWidth(), bmp.getWidth());
		// The text box is 50x20, so when fitted to the view's width its height is 2/5 of that
		// width.
		assertEquals(view.getWidth() * 2 / 5, bmp.getHeight(), 1);
		tapMiddle(a, view);
		a.findViewById(R.id.menuSetting).performClick();
		assertEquals(Color.BLACK, full.getCurrentTextColor());
		assertEquals(0xFF1A7EDA, noMargin.getCurrentTextColor());
		ctl.pause();
		// Pausing saves the portrait view mode in the private preferences file.
		assertEquals(2, a.getSharedPreferences("XDFReaderPref", Context.MODE_PRIVATE).getInt("PortraitViewMode", 0));
	}

	@Test
	public void landscapeViewAndPageModesKeepThePageFromPortrait() throws Exception {
		XDFReaderMainActivity a = open(book(true));
		shown(a);
		// Turns forward twice, to page 1, before turning sideways.
		pageKey(a, 106);
		pageKey(a, 106);
		rotate("+land");
		XDFLandscapeView view = (XDFLandscapeView) a.findViewById(R.id.landscapePageView);
		assertEquals(View.VISIBLE, view.getVisibility());
		assertEquals(View.GONE, visibility(a, R.id.pageView));
		assertEquals(1, view.getCurrentPage());
		// page width (3), then one page whole (4), then two pages (5)
		waitFor(() -> draws(view, 1, 3));
		assertEquals(450, xdf().getImage(1).getWidth());

		tapMiddle(a, view);
		assertEquals(View.VISIBLE, visibility(a, R.id.menuLandscapeView));
		assertEquals(View.GONE, visibility(a, R.id.menuView));
		a.findViewById(R.id.menuSetting_Landscape).performClick();
		assertEquals(View.VISIBLE, visibility(a, R.id.settingLandscapeView));
		// The button of the landscape mode in use is disabled.
		assertFalse(a.findViewById(R.id.menuOnePageWidthView).isEnabled());
		a.findViewById(R.id.menuOnePageFullView).performClick();
		assertEquals(3, view.getViewMode());
		waitFor(() -> draws(view, 1, 4));
		// A whole page fits by height, so the 200x300 page is decoded 300 high.
		assertEquals(300, xdf().getImage(1).getHeight());

		tapMiddle(a, view);
		a.findViewById(R.id.menuTwoPage).performClick();
		assertEquals(1, view.getPageMode());
		// Two-page mode moves to the first page of the spread, which is 0 for page 1.
		assertEquals(0, view.getCurrentPage());
		assertEquals(View.VISIBLE, visibility(a, R.id.menuOnePage));
		assertEquals(View.GONE, visibility(a, R.id.menuTwoPage));
		// Settings are disabled while two pages show and are enabled again with one page.
		assertFalse(a.findViewById(R.id.menuSetting_Landscape).isEnabled());
		waitFor(() -> draws(view, 0, 5) && draws(view, 1, 5));
		ctl.pause().resume();
		assertEquals(1, a.getSharedPreferences("XDFReaderPref", Context.MODE_PRIVATE).getInt("LandscapePageMode", 0));
		a.findViewById(R.id.menuOnePage).performClick();
		assertEquals(0, view.getPageMode());
		assertTrue(a.findViewById(R.id.menuSetting_Landscape).isEnabled());

		tapMiddle(a, view);
		backWhileTurning(a);
	}

	@Test
	public void keepsItsSettingsPrivateSoANewerTargetStillOpensTheBook() throws Exception {
		// from target 24 on, world-readable or -writeable settings throw SecurityException
		RuntimeEnvironment.getApplication().getApplicationInfo().targetSdkVersion = 24;
		XDFReaderMainActivity a = open(book(true));
		waitFor(shown(a)::isEnabledRemoveMarginMode);
		ctl.pause().resume();
		assertEquals(1, a.getSharedPreferences("XDFReaderPref", Context.MODE_PRIVATE).getInt("PortraitViewMode", 0));
	}

	@Test
	public void aWholePageShorterThanTheLandscapeViewStandsInItsMiddle() throws Exception {
		XDFReaderMainActivity a = open(book(true));
		shown(a);
		// With a height of 100 the 200-wide page is twice as wide as high, so fitting it whole is
		// limited by width and leaves space above and below.
		xdf().getRasterImageInfo()[0].height = 100;	// a book of pages twice as wide as high
		rotate("+land");
		XDFLandscapeView view = (XDFLandscapeView) a.findViewById(R.id.landscapePageView);
		tapMiddle(a, view);
		a.findViewById(R.id.menuSetting_Landscape).performClick();
		a.findViewById(R.id.menuOnePageFullView).performClick();
		// The cover, page -1, is the page showing.
		waitFor(() -> draws(view, -1, 4));
		Bitmap img = xdf().getImage(-1);
		float[] at = new float[2];
		// where the page's bitmap lands: the view translates the canvas, then draws it at (0, 0)
		view.draw(new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888)) {
			float dx, dy;

			@Override
			public void translate(float x, float y) {
				dx = x;
				dy = y;
			}

			@Override
			public void drawBitmap(Bitmap b, float x, float y, Paint p) {
				if (b == img) {
					at[0] = dx + x;
					at[1] = dy + y;
				}
			}
		});
		// 450 x 225 in a 470 x 320 view
		assertEquals((view.getWidth() - img.getWidth()) / 2f, at[0], 1);
		assertEquals((view.getHeight() - img.getHeight()) / 2f, at[1], 1);
	}

	@Test
	public void turningBackToPortraitDrawsThePageAgain() throws Exception {
		RuntimeEnvironment.setQualifiers("w320dp-h450dp");	// the page placeholder fits 300 x 450 whole
		XDFReaderMainActivity a = open(book(true));
		XDFPortraitView view = shown(a);
		pageKey(a, 106);
		assertTrue(bitmap(view) != xdf().getImage(0));	// the placeholder, while page 1 decodes
		// Rotating while page 0 still decodes, and rotating twice more later, must each end with
		// page 0 decoded full (type 2) and drawn.
		rotate("+land");
		rotate("+port");
		assertEquals(0, shown(a).getCurrentPage());
		assertTrue(draws(view, 0, 2));

		rotate("+land");
		rotate("+port");
		assertEquals(0, shown(a).getCurrentPage());
		assertTrue(draws(view, 0, 2));
	}

	@Test
	public void menuKeyTapLockAndHelp() throws Exception {
		XDFReaderMainActivity a = open(book(true));
		XDFPortraitView view = shown(a);
		assertEquals(View.GONE, visibility(a, R.id.btnHelp));
		// The Menu key shows only the help button, not the menu.
		a.getWindow().getDecorView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		a.getWindow().getDecorView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
		assertEquals(View.VISIBLE, visibility(a, R.id.btnHelp));
		assertEquals(View.GONE, visibility(a, R.id.menuView));

		tapMiddle(a, view);
		assertEquals(View.GONE, visibility(a, R.id.btnHelp));
		assertEquals(View.VISIBLE, visibility(a, R.id.menuView));
		assertEquals(View.VISIBLE, visibility(a, R.id.pageProgressView));
		a.findViewById(R.id.menuLock).performClick();
		// Lock fixes the present orientation, portrait here, and swaps in the Unlock button;
		// Unlock returns the screen to the sensor.
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, a.getRequestedOrientation());
		assertEquals(View.VISIBLE, visibility(a, R.id.menuUnlock));
		a.findViewById(R.id.menuUnlock).performClick();
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR, a.getRequestedOrientation());
		assertEquals(View.VISIBLE, visibility(a, R.id.menuLock));
		tapMiddle(a, view);
		assertEquals(View.GONE, visibility(a, R.id.menuView));
		assertEquals(View.GONE, visibility(a, R.id.pageProgressView));

		a.getWindow().getDecorView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		a.findViewById(R.id.btnHelp).performClick();
		Intent intent = shadowOf(a).getNextStartedActivity();
		XDFHelpActivity help = Robolectric.buildActivity(XDFHelpActivity.class, intent).setup().get();
		assertEquals("Help", ((TextView) help.findViewById(R.id.titleTextView)).getText().toString());
		WebView web = (WebView) help.findViewById(R.id.helpWebView);
		assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("two or more characters"));
	}

	@Test
	public void findsAWordAndOpensItsPageHighlighted() throws Exception {
		XDFReaderMainActivity a = open(book(true));
		XDFPortraitView view = shown(a);
		waitFor(view::isEnabledRemoveMarginMode);
		tapMiddle(a, view);
		a.findViewById(R.id.menuFind).performClick();
		Intent intent = shadowOf(a).getNextStartedActivityForResult().intent;
		XDFFindWordActivity find = Robolectric.buildActivity(XDFFindWordActivity.class, intent).setup().get();
		EditText edit = (EditText) find.findViewById(R.id.findEditView);
		ListView list = (ListView) find.findViewById(R.id.findResultListView);
		TextView notFound = (TextView) find.findViewById(R.id.notFoundTextView);

		// A single character is refused with an alert, and "zz" matches nothing, so the not-found
		// text is shown.
		edit.setText("p");
		find.findViewById(R.id.btnFind).performClick();
		assertEquals(find.getString(R.string.short_find_word),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		edit.setText("zz");
		find.findViewById(R.id.btnFind).performClick();
		waitFor(() -> notFound.getVisibility() == View.VISIBLE);
		assertEquals(find.getString(R.string.not_found), notFound.getText().toString());
		// The search ignores letter case, so "PL" matches both "apple" and "plum".
		edit.setText("PL");
		find.findViewById(R.id.btnFind).performClick();
		waitFor(() -> list.getAdapter().getCount() == 2 && !ShadowDialog.getLatestDialog().isShowing());
		assertEquals(View.GONE, notFound.getVisibility());
		View row = list.getAdapter().getView(1, null, list);
		assertEquals("plum", ((TextView) row.findViewById(R.id.resultText)).getText().toString());
		// "plum" is page index 2 and is listed as page 3.
		assertEquals("3", ((TextView) row.findViewById(R.id.pageText)).getText().toString());

		list.performItemClick(row, 1, 1);
		assertTrue(find.isFinishing());
		// Hands the finder's result back to the reader as the framework would.
		shadowOf(a).receiveResult(intent, shadowOf(find).getResultCode(), shadowOf(find).getResultIntent());
		assertEquals(2, view.getCurrentPage());
		Bitmap page = bitmap(shown(a));
		// "pl" lies at (40,60)-(60,80) of the 200 x 300 page: purple over its ink, none beside it
		Bitmap drawn = draw(view);
		// r scales page coordinates to the decoded bitmap, which is centred in the view. (50,70)
		// lies on the marked "l", and (75,70) on the unmarked "m".
		float r = page.getWidth() / 200f;
		int left = (view.getWidth() - page.getWidth()) / 2, top = (view.getHeight() - page.getHeight()) / 2;
		assertTrue(Color.blue(drawn.getPixel(left + (int) (50 * r), top + (int) (70 * r))) > 64);
		assertTrue(Color.blue(drawn.getPixel(left + (int) (75 * r), top + (int) (70 * r))) < 32);
	}

	@Test
	public void aBookWithoutTextRefusesFindAndRemoveMargin() throws Exception {
		XDFReaderMainActivity a = open(book(false));
		XDFPortraitView view = shown(a);
		tapMiddle(a, view);
		a.findViewById(R.id.menuFind).performClick();
		// Without reflow text, Find only shows a toast and starts nothing. The no-margin button is
		// grey, and pressing it keeps the full view (mode 1).
		assertEquals(a.getString(R.string.reflow_data_is_not_loaded), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(a).getNextStartedActivity());
		a.findViewById(R.id.menuSetting).performClick();
		Button noMargin = (Button) a.findViewById(R.id.menuRemoveMarginView);
		assertEquals(Color.LTGRAY, noMargin.getCurrentTextColor());
		noMargin.performClick();
		assertEquals(1, view.getViewMode());
	}

	@Test
	public void aFileThatIsNoBookFailsAndCloses() throws Exception {
		File f = File.createTempFile("notabook", ".xdf");
		FileOutputStream out = new FileOutputStream(f);
		out.write("This is a plain text file, no XDF book.".getBytes());
		out.close();
		XDFReaderMainActivity a = open(f);
		// The load fails on a worker thread, so the toast and the finish arrive later, and the
		// loading dialog ends up closed.
		waitFor(a::isFinishing);
		assertEquals(a.getString(R.string.fail_loading_xdf), ShadowToast.getTextOfLatestToast());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}
}

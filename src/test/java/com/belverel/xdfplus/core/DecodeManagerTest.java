/*
 * Exercises DecodeManager's background page decoding on a three-page XDF book written by
 * XdfTestFile. The tests check which decoded-image type each view and page mode stores, and when
 * an image already decoded is kept rather than replaced. The decode threads report to a handler on
 * the main looper, and waitForPages idles that looper until enough reports have arrived. fitModes
 * checks GlobalUtil's rectangle fitting on its own.
 */
package com.belverel.xdfplus.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.belverel.util.GlobalUtil;
import com.belverel.xdfplus.XdfTestFile;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DecodeManagerTest {
	XDFObject xdf;
	/**
	 * A singleton, so threads started in one test can outlive it; load stops them before binding
	 * the new book.
	 */
	DecodeManager dm = DecodeManager.getInstance();
	List<Integer> pagesDone = new ArrayList<Integer>();
	/**
	 * Each finished page arrives as SUCCESS_LOADING_IMAGE with its page number in arg1, and the
	 * numbers are recorded in arrival order.
	 */
	Handler handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			assertEquals(Constants.MessageType.SUCCESS_LOADING_IMAGE, msg.what);
			pagesDone.add(msg.arg1);
		}
	};
	/**
	 * A 1x1 bitmap set as a page's image, so a test can tell whether the decoder replaced it.
	 */
	Bitmap old = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);

	@Before
	public void load() throws Exception {
		File f = XdfTestFile.write(File.createTempFile("book", ".xdf"), "apple", "pear", "plum");
		assertTrue(XDFLoader.getInstance().loadXDF(f.getPath()));
		xdf = XDFLoader.getInstance().getXDFObject();
		// as a reader closing does: whatever the last test left running stops
		dm.stopThread();
		dm.setXDFObject(xdf);
	}

	@After
	public void release() {
		XDFLoader.releaseInstance();
	}

	/**
	 * Polls for up to 10 s: each sleep lets the decode threads progress, and each idle of the main
	 * looper delivers their messages to handler.
	 */
	void waitForPages(int count) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		while (pagesDone.size() < count) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		}
	}

	@Test
	public void portraitDecodesAgainOnlyForAnotherViewsType() throws Exception {
		Rect view = new Rect(0, 0, 100, 150);
		// Type 2 is what the full view needs, so the first request keeps old and only reports the
		// page.
		xdf.setImage(0, old, 2);
		assertTrue(dm.decode(0, handler, view, Constants.ViewMode.VIEW_FULL));
		waitForPages(1);
		assertSame(old, xdf.getImage(0));
		// the thread that found the page decoded has ended: the next request starts a new one
		assertTrue(dm.decode(0, handler, view, Constants.ViewMode.VIEW_REMOVE_MARGIN_VIEW));
		waitForPages(2);
		assertNotSame(old, xdf.getImage(0));
		// The no-margin mode stores type 1, a bitmap as wide as the 100-pixel view.
		assertEquals(1, xdf.getDecodedImageType(0));
		assertEquals(100, xdf.getImage(0).getWidth());
	}

	@Test
	public void landscapeTypesByPageModeAndTheOddLastPage() throws Exception {
		RectF[] rects = { new RectF(0, 0, 100, 150), new RectF(0, 0, 100, 150) };
		// a decoder stopped by a reader that closed still reports to the next one; a whole page
		// (type 4) does not do for the page width (3)
		xdf.setImage(0, old, 4);
		// One page at page width stores type 3, and the two-page request then stores type 5 for
		// both pages of the spread, reporting each of them.
		dm.decode(0, handler, rects, Constants.PageMode.PAGE_ONEPAGE, Constants.ViewMode.VIEW_ONEPAGE_WIDTH);
		waitForPages(1);
		assertEquals(3, xdf.getDecodedImageType(0));
		dm.decode(0, handler, rects, Constants.PageMode.PAGE_TWOPAGE, Constants.ViewMode.VIEW_ONEPAGE_FULL);
		waitForPages(3);
		assertEquals(5, xdf.getDecodedImageType(0));
		assertEquals(5, xdf.getDecodedImageType(1));
		// the spread's second page is free again for one page
		dm.decode(1, handler, rects, Constants.PageMode.PAGE_ONEPAGE, Constants.ViewMode.VIEW_ONEPAGE_WIDTH);
		waitForPages(4);
		assertEquals(3, xdf.getDecodedImageType(1));
		// of an odd page count the last spread is page 2 alone
		dm.decode(2, handler, rects, Constants.PageMode.PAGE_TWOPAGE, Constants.ViewMode.VIEW_ONEPAGE_FULL);
		waitForPages(6);
		assertEquals(5, xdf.getDecodedImageType(2));
		assertNull(xdf.getImage(3));
		// Type 4 is what a whole single page needs, so this request keeps old.
		xdf.setImage(1, old, 4);
		dm.decode(1, handler, rects, Constants.PageMode.PAGE_ONEPAGE, Constants.ViewMode.VIEW_ONEPAGE_FULL);
		waitForPages(7);
		assertSame(old, xdf.getImage(1));
		// After one report for the first request and two for the spread, the spread at page 2
		// reports page 2 twice.
		assertEquals(List.of(0, 0, 1, 1, 2, 2, 1), pagesDone);
	}

	@Test
	public void fitModes() {
		RectF view = new RectF(0, 0, 300, 200);
		RectF tall = new RectF(0, 0, 100, 200);
		// FIT_WIDTH scales the 100x200 rect by 300/100 = 3 to 300x600 and ignores the height,
		// while FIT_HEIGHT scales it by 200/200 = 1. FIT_BOTH takes the smaller factor: 1 here,
		// and for 200x50 it takes min(1.5, 4) = 1.5, giving 300x75.
		assertEquals(new RectF(0, 0, 300, 600), GlobalUtil.calcImageRect(view, tall, Constants.FitMode.FIT_WIDTH));
		assertEquals(new RectF(0, 0, 100, 200), GlobalUtil.calcImageRect(view, tall, Constants.FitMode.FIT_HEIGHT));
		assertEquals(new RectF(0, 0, 100, 200), GlobalUtil.calcImageRect(view, tall, Constants.FitMode.FIT_BOTH));
		assertEquals(new RectF(0, 0, 300, 75), GlobalUtil.calcImageRect(view, new RectF(0, 0, 200, 50), Constants.FitMode.FIT_BOTH));
		// The 50x20 part fits by min(300/50, 200/20) = 6, and every coordinate is multiplied by
		// that ratio: (40,60,90,80) becomes (240,360,540,480).
		GlobalUtil.ResizeInfo part = GlobalUtil.calcImageRectInfo(view, new RectF(40, 60, 90, 80), Constants.FitMode.FIT_BOTH);
		assertEquals(6f, part.ratio, 0f);
		assertEquals(new RectF(240, 360, 540, 480), part.rectF);
	}
}

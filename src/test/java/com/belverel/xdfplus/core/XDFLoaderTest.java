/*
 * Loads XDF books written by XdfTestFile through the XDFLoader singleton, which is released after
 * each test. The tests check the page count and GUID, the reflow text and each page's ink box, and
 * the pixels of a decoded page. They also check that a marker offset which is odd, points at
 * another section or lies past the end of the file is rejected, and that section 0xA3's view byte
 * sets the reflow flag.
 */
package com.belverel.xdfplus.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.RectF;

import com.belverel.util.Codec;
import com.belverel.xdfplus.XdfTestFile;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class XDFLoaderTest {
	@After
	public void release() {
		XDFLoader.releaseInstance();
	}

	@Test
	public void loadsTextAndDecodesAPage() throws Exception {
		File f = XdfTestFile.write(File.createTempFile("book", ".xdf"), "apple", "pear");
		XDFLoader loader = XDFLoader.getInstance();
		assertTrue(loader.loadXDF(f.getPath()));
		XDFObject xdf = loader.getXDFObject();
		assertEquals(2, xdf.getTotalPage());
		assertEquals(XdfTestFile.GUID, new String(xdf.getXDFGuid()));

		// The reflow text must be loaded before calcRealPageRect bounds each page's characters.
		// "apple" has five 10x20 boxes from (40,60), so its box is (40,60) to (90,80).
		ReflowDataManager rdm = new ReflowDataManager();
		assertTrue(rdm.loadReflowData(xdf));
		assertTrue(rdm.calcRealPageRect(xdf));
		assertEquals('p', xdf.getTextPageData()[1].groupData[0].objectData[0].ch);
		assertEquals(new Rect(40, 60, 90, 80), xdf.getRealPageRect(0));

		DjvuDecoder decoder = new DjvuDecoder();
		RectF rc = new RectF(0, 0, 100, 150);
		decoder.init(xdf, 0, rc, rc, null, false, Constants.ViewMode.VIEW_FULL);
		Bitmap bmp = decoder.PerformDecode();
		assertEquals(100, bmp.getWidth());
		assertEquals(150, bmp.getHeight());
		// The centre of the page must come out dark and the corner light.
		assertTrue(Color.red(bmp.getPixel(50, 75)) < 64);	// the page's ink
		assertTrue(Color.red(bmp.getPixel(5, 5)) > 192);	// its margin
	}

	/** The book with one marker's offset (in the coded marker table after the header) replaced. */
	static boolean loadsWithMarkerAt(File book, int mark, int offset) throws Exception {
		byte[] b = Files.readAllBytes(book.toPath());
		byte[] key = XdfTestFile.GUID.getBytes();
		// The marker table starts at byte 55: 16 bytes of version text, 2 zero bytes, the 36-byte
		// coded GUID and 1 count byte. Its 18 markers of 5 bytes each make 90 bytes. Codec.codec
		// with the GUID as key makes the table plain, and the same call codes it again below.
		byte[] table = Codec.codec(Arrays.copyOfRange(b, 55, 55 + 90), 90, key);
		for (int i = 0; i < 4; i++) {
			// Bytes 1 to 4 of a marker's entry hold its offset, least significant byte first.
			table[(mark - 0xA0) * 5 + 1 + i] = (byte) (offset >> (8 * i));
		}
		System.arraycopy(Codec.codec(table, 90, key), 0, b, 55, 90);
		File f = File.createTempFile("bad", ".xdf");
		Files.write(f.toPath(), b);
		// The loader is a singleton, so it is released before the changed file is read.
		XDFLoader.releaseInstance();
		return XDFLoader.getInstance().loadXDF(f.getPath());
	}

	@Test
	public void rejectsAMarkerAtAnOddWrongOrOutsideOffset() throws Exception {
		File f = XdfTestFile.write(File.createTempFile("book", ".xdf"), "apple", "pear");
		byte[] table = Codec.codec(Arrays.copyOfRange(Files.readAllBytes(f.toPath()), 55, 145), 90,
				XdfTestFile.GUID.getBytes());
		int a0 = Codec.byteToInt(Arrays.copyOfRange(table, 1, 5));
		int a1 = Codec.byteToInt(Arrays.copyOfRange(table, 6, 10));
		// The unchanged offset loads. One byte later is odd, a0 belongs to section 0xA0, and the
		// file length rounded up to even lies past the end.
		assertTrue(loadsWithMarkerAt(f, 0xA1, a1));
		assertFalse(loadsWithMarkerAt(f, 0xA1, a1 + 1));
		assertFalse(loadsWithMarkerAt(f, 0xA1, a0));
		assertFalse(loadsWithMarkerAt(f, 0xA1, (int) (f.length() + f.length() % 2)));
	}

	@Test
	public void readsTheReflowViewFlagFromTheViewBytesTopBit() throws Exception {
		File f = XdfTestFile.write(File.createTempFile("book", ".xdf"), "apple", "pear");
		byte[] b = Files.readAllBytes(f.toPath());
		byte[] table = Codec.codec(Arrays.copyOfRange(b, 55, 145), 90, XdfTestFile.GUID.getBytes());
		// 0xA3: mark, 2 bytes, default x and y, then the view byte
		b[Codec.byteToInt(Arrays.copyOfRange(table, 16, 20)) + 7] = (byte) 0x82;
		Files.write(f.toPath(), b);
		assertTrue(XDFLoader.getInstance().loadXDF(f.getPath()));
		// 0x82 has its top bit set, which gives bReflowView, and its remaining bits give page
		// layout 2.
		XDFType.DefaultViewInfo view = XDFLoader.getInstance().getXDFObject().getDefaultViewInfo();
		assertTrue(view.bReflowView);
		assertEquals(2, view.pageLayout);
	}
}

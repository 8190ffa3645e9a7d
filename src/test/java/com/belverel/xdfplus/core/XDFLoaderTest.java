package com.belverel.xdfplus.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.RectF;

import com.belverel.xdfplus.XdfTestFile;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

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
		assertTrue(Color.red(bmp.getPixel(50, 75)) < 64);	// the page's ink
		assertTrue(Color.red(bmp.getPixel(5, 5)) > 192);	// its margin
	}
}

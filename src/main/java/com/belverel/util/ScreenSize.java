/*
 * Keeps the display's pixel width and height in static fields that init fills from an Activity's
 * default display; before init both getters return 0.
 */
package com.belverel.util;

import android.app.Activity;
import android.util.DisplayMetrics;

/** The display size, taken once when the reader starts. */
public class ScreenSize {
	private static int m_nWidth;
	private static int m_nHeight;

	public static void init(Activity a) {
		DisplayMetrics dm = new DisplayMetrics();
		a.getWindowManager().getDefaultDisplay().getMetrics(dm);
		m_nWidth = dm.widthPixels;
		m_nHeight = dm.heightPixels;
	}

	public static int getWidth() {
		return m_nWidth;
	}

	public static int getHeight() {
		return m_nHeight;
	}
}

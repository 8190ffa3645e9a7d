/*
 * Groups plain data holders and defaults for an XML text viewer: display constants, page and
 * search positions, link targets, setting tag names with their defaults, and the entries of a
 * packed book file. Only the constructors assign values.
 */
package com.belverel.util;

public class xmlBasicData {
	public static class xmlDisplayData {
		/**
		 * These are static and not final, so any assignment changes the value for every user in
		 * the process.
		 */
		public static int MARGIN_X = 10;
		public static int MARGIN_Y = 22;
		public static int VIEW_WIDTH = 320;
		public static int VIEW_HEIGHT = 480;
	}

	public static class xmlPage {
		public int m_startParaIdx;
		public int m_startLine;
		public int m_endParaIdx;
		public int m_endLine;
		public int m_height;

		/**
		 * Only the start fields are set here. The end fields and the height stay at Java's default
		 * of 0.
		 */
		public xmlPage() {
			m_startParaIdx = 0;
			m_startLine = 0;
		}
	}

	public static class xmlSearchedData {
		public int m_nParagraph;
		public int m_nPage;
		public int m_nLineInx;
		public int m_nCharIdx;
	}

	public static class xmlLinkData {
		public int m_nParaIndx = -1;
		public String m_strName = "";
	}

	public static class xmlSettingTag {
		public static String TAG_FONT_FACE = "fontface";
		public static String TAG_FONT_UNITY = "fontunity";
		public static String TAG_FONT_SIZE = "fontsize";
		public static String TAG_FONT_COLOR = "fontcolor";
		public static String TAG_BACK_COLOR = "backcolor";
		public static String TAG_LINE_BETWEEN = "linebetween";
		public static String TAG_ALIGN = "align";
		public static String TAG_LOCK = "lock";

		public static int DEFAULT_FONTSIZE = 15;
		public static int DEFAULT_LINE_BETWEEN = 10;
		public static int DEFAULT_ALIGN = 0x00;
	}

	public static class xmlSettingData {
		public xmlSettingData() {
			// The defaults are read from xmlSettingTag's mutable statics, so changing those
			// changes what new instances start with.
			bFontUnity = false;
			nFontSize = xmlSettingTag.DEFAULT_FONTSIZE;
			strFontColor = "#000000";
			strBackColor = "#ffffff";
			nLineBetween = xmlSettingTag.DEFAULT_LINE_BETWEEN;
			nAlign = xmlSettingTag.DEFAULT_ALIGN;
			bLock = false;
		}

		public String strFontFace = "Monospace";
		/**
		 * This is a boxed Boolean, unlike bLock. The constructor sets it, so it is never null on a
		 * new instance.
		 */
		public Boolean bFontUnity;
		public int nFontSize;
		public String strFontColor;
		public String strBackColor;
		public int nLineBetween;
		public int nAlign;
		public boolean bLock;
	}

	public static class xmlFileData {
		public String m_strFileName;
		public int m_nFileSize;
		public byte[] m_file;
		/**
		 * Set once the bytes have been decoded in place, so the finder methods do not decode the
		 * same entry twice.
		 */
		public boolean m_bDecoding;
	}

}

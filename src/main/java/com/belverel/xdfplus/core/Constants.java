/*
 * Holds the shared constants: the preference file and key names, the message codes that decoding
 * threads post to a Handler, gesture and touch-area thresholds, and the integer codes for view,
 * page and fit modes.
 */
package com.belverel.xdfplus.core;

public class Constants {
	public static final String PREFERENCE_NAME = "XDFReaderPref";
	/**
	 * ARGB colour with alpha 0xFF, so it is fully opaque.
	 */
	public static final int ACTIVE_MODE_TEXT_COLOR = 0xFF1A7EDA;
	public static final int SEARCH_RESULT_MAX_LENGTH = 50;

	public static final class PreferenceKey {
		public static final String PORTRAIT_VIEW_MODE = "PortraitViewMode";
		public static final String LANDSCAPE_PAGE_MODE = "LandscapePageMode";
		public static final String LANDSCAPE_ONEPAGE_VIEW_MODE = "LandscapeViewMode";
	}

	public static final class MessageType {
		/**
		 * DecodeManager posts these as Message.what and puts the page index in arg1.
		 */
		public static final int UPDATE_IMAGE = 1001;
		public static final int SUCCESS_LOADING_XDF = 1002;
		public static final int FAIL_LOADING_XDF = 1003;
		public static final int SUCCESS_LOADING_IMAGE = 1004;
		public static final int FAIL_LOADING_IMAGE = 1005;
		public static final int SHOW_WAIT_DIALOG = 1006;
		public static final int SUCCESS_LOADING_REFLOW_DATA = 1007;
		public static final int END_FIND_WORD = 1008;
		public static final int UPDATE_FIND_LISTVIEW = 1009;
		public static final int RELOAD_IMAGE = 1010;
	}

	public static final class GestureConstant {
		public static final int MIN_DISTANCE = 100;
		public static final int MIN_VELOCITY = 150;
	}

	public static final class ViewOption {
		public static final int MOVEPAGE_TOUCHAREA_WIDTH = 100;
		public static final int DEFAULT_PAGE_MARGIN = 10;
	}

	public static final class ViewMode {
		/**
		 * VIEW_FULL and VIEW_REMOVE_MARGIN_VIEW select the single-image decode paths in
		 * DecodeManager; the two ONEPAGE modes are read together with PageMode when a spread is
		 * decoded.
		 */
		public static final int VIEW_FULL = 1;
		public static final int VIEW_REMOVE_MARGIN_VIEW = 2;
		public static final int VIEW_ONEPAGE_FULL = 3;
		public static final int VIEW_ONEPAGE_WIDTH = 4;
	}

	public static final class PageMode {
		/**
		 * With PAGE_TWOPAGE, DecodeManager loads the given page and the next one and marks both as
		 * busy.
		 */
		public static final int PAGE_ONEPAGE = 0;
		public static final int PAGE_TWOPAGE = 1;
	}

	public static final class FitMode {
		/**
		 * The Rect-based decode in DecodeManager always passes FIT_BOTH.
		 */
		public static final int FIT_WIDTH = 1;
		public static final int FIT_HEIGHT = 2;
		public static final int FIT_BOTH = 3;
	}
}

package com.belverel.xdfplus.reader;

import java.util.ArrayList;

/**
 * One search hit: the rects of its matched characters, one per character.<br>
 * Pages are 0-based and rects are in source-image pixels (the space of
 * XDFObject.getImageSize and ReflowDataManager.TextObjectData x/y/w/h).
 */
public class XDFFindResultData {
	public ArrayList<FindWordRectData> positionArray;

	public XDFFindResultData() {
		positionArray = new ArrayList<FindWordRectData>();
	}

	/**
	 * Deep copy, so each page view can keep its own result.
	 */
	public XDFFindResultData(XDFFindResultData other) {
		positionArray = new ArrayList<FindWordRectData>();
		if (other == null || other.positionArray == null) {
			return;
		}

		for (FindWordRectData src : other.positionArray) {
			FindWordRectData dst = new FindWordRectData();
			dst.page = src.page;
			dst.x = src.x;
			dst.y = src.y;
			dst.w = src.w;
			dst.h = src.h;
			positionArray.add(dst);
		}
	}

	public static class FindWordRectData {
		public int page;
		public int x;
		public int y;
		public int w;
		public int h;
	}
}

package com.belverel.util;

import android.graphics.RectF;

import com.belverel.xdfplus.core.Constants;

public class GlobalUtil {
	/** A scale factor and the rect scaled by it. */
	public static class ResizeInfo {
		public RectF rectF;
		public float ratio;
	}

	/**
	 * Ratio that fits imageRect into viewRect: fitMode 1 by width, 2 by height, 3 the whole rect.
	 */
	private static float calcRatio(RectF viewRect, RectF imageRect, int fitMode) {
		float w = viewRect.width() / imageRect.width();
		float h = viewRect.height() / imageRect.height();
		if (fitMode == Constants.FitMode.FIT_WIDTH) {
			return w;
		}
		if (fitMode == Constants.FitMode.FIT_HEIGHT) {
			return h;
		}
		return Math.min(w, h);
	}

	/**
	 * The image scaled to fit the view, at the origin.
	 */
	public static RectF calcImageRect(RectF viewRect, RectF imageRect, int fitMode) {
		float ratio = calcRatio(viewRect, imageRect, fitMode);
		return new RectF(0, 0, imageRect.width() * ratio, imageRect.height() * ratio);
	}

	/**
	 * The part of a page scaled to fit the view; the scaled rect keeps its scaled left and top.
	 */
	public static ResizeInfo calcImageRectInfo(RectF viewRect, RectF partRect, int fitMode) {
		ResizeInfo info = new ResizeInfo();
		info.ratio = calcRatio(viewRect, partRect, fitMode);
		info.rectF = new RectF(partRect.left * info.ratio, partRect.top * info.ratio,
				partRect.right * info.ratio, partRect.bottom * info.ratio);
		return info;
	}
}

package com.belverel.xdfplus.core;

import android.graphics.Bitmap;

/**
 * Structures of an XDF file, one for each marker that XDFLoader reads.
 */
public class XDFType {
	/** Marker 0xAF (size) and 0xB1 (type and offset) of one page image. */
	public static class RasterImageInfo {
		public int width;
		public int height;
		public byte type;
		public long offset;
	}

	/** Marker 0xA3. */
	public static class DefaultViewInfo {
		public short defaultX;
		public short defaultY;
		public byte pageLayout;
		public boolean bReflowView;
		public byte align;
		public boolean bReverse;
	}

	/** Marker 0xA4. */
	public static class UserTimeInfo {
		public short size;
		public short lastPage;
	}

	/** Marker 0xA9: the page images. */
	public static class RasterImage {
		public int size;
		public long startOffset;
	}

	/** Marker 0xAA. */
	public static class ThumbnailImages {
		public int[] offsetList;
		public long startOffset;
	}

	/** Marker 0xAB: six cover images, 0 the front and 2 the back. */
	public static class CoverInfo {
		public int[] size;
		public long startIndex;
	}

	/** Marker 0xAC: the compressed reflow text. */
	public static class ReflowData {
		public byte[] zippedData;
		public int unzippedSize;
	}

	/** A decoded page bitmap and the kind of decoding that made it. */
	public static class DecodedImageInfo {
		public int type;
		public Bitmap img;
	}
}

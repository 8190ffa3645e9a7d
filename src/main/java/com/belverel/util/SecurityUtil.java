package com.belverel.util;

/**
 * Codings of the XDF reader: the header (GUID and marker table) and the page images.
 */
public class SecurityUtil {
	/** Key of the page images. */
	private static final byte[] IMAGE_KEY = "DJVU".getBytes();

	public static byte[] codec(byte[] data, int len, byte[] key) {
		return Codec.codec(data, len, key);
	}

	/**
	 * Returns the plain DjVu bytes of a page image read from the file, or null when there are none.
	 */
	public static byte[] decryptToDjvu(byte[] data) {
		if (data == null) {
			return null;
		}
		return Codec.codec(data, data.length, IMAGE_KEY);
	}
}

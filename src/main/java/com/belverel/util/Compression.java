/*
 * Inflates one zlib block into a buffer of exactly the expected size; bad data or a short result
 * becomes an IOException, and the Inflater is ended either way.
 */
package com.belverel.util;

import java.io.IOException;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

public class Compression {
	/**
	 * Inflates a zlib block whose inflated size is known.
	 */
	public static byte[] uncompress(byte[] zipped, int unzippedSize) throws IOException {
		Inflater inflater = new Inflater();
		inflater.setInput(zipped);
		byte[] out = new byte[unzippedSize];
		try {
			int n = inflater.inflate(out);
			// A block that yields 900 of 1000 expected bytes is refused, not returned half filled.
			if (n != unzippedSize) {
				throw new IOException("inflated " + n + " of " + unzippedSize + " bytes");
			}
		} catch (DataFormatException e) {
			throw new IOException(e);
		} finally {
			inflater.end();
		}
		return out;
	}
}

package com.belverel.util;

/**
 * Byte helpers and the codec of the book and XDF file formats. Each coding is its own inverse:
 * the same call encodes and decodes.
 */
public class Codec {
	/** Used when no key is given (the GUID at the head of an XDF file). */
	private static final byte[] DEFAULT_KEY = "XDF Version 1.01".getBytes();

	// Little-endian 4-byte value
	public static int byteToInt(byte[] b) {
		return (b[0] & 0xFF) + ((b[1] & 0xFF) << 8) + ((b[2] & 0xFF) << 16) + ((b[3] & 0xFF) << 24);
	}

	// Little-endian 2-byte value
	public static short byteToShort(byte[] b) {
		return (short) ((b[0] & 0xFF) + ((b[1] & 0xFF) << 8));
	}

	/**
	 * Returns a coded copy of the first len bytes, keyed by key (null for the built-in key).
	 */
	public static byte[] codec(byte[] data, int len, byte[] key) {
		byte[] k = (key == null || key.length == 0) ? DEFAULT_KEY : key;
		byte[] out = new byte[len];
		for (int i = 0; i < len; i++) {
			out[i] = (byte) (data[i] ^ k[i % k.length] ^ (i * 31 + 7));
		}
		return out;
	}

	/**
	 * Codes a downloaded book in place with the first keyLen bytes of the device key.
	 */
	public static void decodeIpbook2(byte[] data, int len, byte[] key, int keyLen) {
		int n = Math.min(keyLen, key.length);
		for (int i = 0; i < len; i++) {
			data[i] ^= key[i % n] + i / n;
		}
	}
}

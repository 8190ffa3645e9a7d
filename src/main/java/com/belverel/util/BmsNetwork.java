package com.belverel.util;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Requests of the shelf screens: the parameters are posted as they are, and the answer's body
 * comes back.
 */
public class BmsNetwork {
	/** The Date header of the last answer received. */
	private static long m_lServerTime = 0;

	/**
	 * Posts param to url and returns the body, or an empty array when anything fails. The key (the
	 * service's GUID, or null) is not needed by the servers' plain HTTP answers.
	 */
	public static byte[] getNetData(String url, byte[] param, byte[] key) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(15000);
			conn.setReadTimeout(30000);
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			OutputStream out = conn.getOutputStream();
			out.write(param);
			out.close();
			if (conn.getDate() != 0) {
				m_lServerTime = conn.getDate();
			}
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			int n;
			while ((n = in.read(buf)) > 0) {
				body.write(buf, 0, n);
			}
			in.close();
			return body.toByteArray();
		} catch (Exception e) {
			return new byte[0];
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	/**
	 * The server's clock as "yyyy-MM-dd HH:mm", or "" when no answer has been received.
	 */
	public static String GetServerTime() {
		if (m_lServerTime == 0) {
			return "";
		}
		return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.KOREA).format(new Date(m_lServerTime));
	}
}

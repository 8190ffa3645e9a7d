package com.belverel.xdfplus;

import android.content.Context;
import android.net.wifi.WifiManager;

import com.belverel.util.Codec;
import com.belverel.util.deviceUtil;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;

import javax.imageio.ImageIO;

/**
 * Writes packed XML books as xmlBookManager reads them: a 25-byte head, the entry count at 25,
 * a table (name length, x-windows-949 name, size) and the entries, each coded with the reader's
 * device key. A .sty style entry (version 1.1) names the images that EtcObject tags take.
 */
public class XmlBookTestFile {
	/** The key exactly as xmlBookMain.Init builds it. */
	public static String deviceKey(Context ctx) {
		WifiManager wm = (WifiManager) ctx.getSystemService(Context.WIFI_SERVICE);
		return "DEVICE_KEY_PREFIX" + deviceUtil.GetIdentifier(wm, new shelfDBHelperDeviceKey(ctx)) + "DEVICE_KEY_SUFFIX";
	}

	/** Entries as name, bytes, name, bytes, ... each coded with key (null: left plain). */
	public static File write(File file, String key, Object... entries) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write("OLXB packed book 1.0     ".getBytes());
		le(out, entries.length / 2);
		for (int i = 0; i < entries.length; i += 2) {
			byte[] name = ((String) entries[i]).getBytes("x-windows-949");
			out.write(name.length);
			out.write(name);
			le(out, ((byte[]) entries[i + 1]).length);
		}
		for (int i = 1; i < entries.length; i += 2) {
			byte[] data = ((byte[]) entries[i]).clone();
			if (key != null) {
				Codec.decodeIpbook2(data, data.length, key.getBytes(), 40);
			}
			out.write(data);
		}
		FileOutputStream f = new FileOutputStream(file);
		f.write(out.toByteArray());
		f.close();
		return file;
	}

	/** The usual book: cover.png, its style entry and the text as .ksx (UTF-16) or .ebk (949). */
	public static File book(File file, Context ctx, boolean ksx) throws Exception {
		String xml = xml();
		return write(file, deviceKey(ctx), "book.sty", sty(1, 1, "cover.png"), "cover.png", png(40, 60),
				ksx ? "book.ksx" : "book.ebk", ksx ? xml.getBytes("UTF-16") : xml.getBytes("x-windows-949"));
	}

	/**
	 * Cover image (paragraph 0), contents (break 1, entries 2-3 linking to c1 and c2), then two
	 * chapters, each a break, a titled anchor paragraph and eight body paragraphs. "needle" is in
	 * the second body paragraph of chapter one and the last of chapter two; chapter one opens with a captioned image.
	 */
	public static String xml() {
		StringBuilder sb = new StringBuilder("<book><cover><EtcObject/></cover>");
		sb.append("<toc><p><a href=\"c1\">Chapter One</a></p><p><a href=\"c2\">Chapter Two</a></p></toc>");
		for (int c = 1; c <= 2; c++) {
			sb.append("<chapter/><p align=\"center\"><a name=\"c").append(c).append("\"/><b>Chapter ")
					.append(c == 1 ? "One" : "Two").append("</b></p>\n");
			if (c == 1) {
				sb.append("<p><img src=\"cover.png\"/>The picture caption</p>");
			}
			for (int p = 0; p < 8; p++) {
				sb.append("<p text-indent=\"8\"><font size=\"2\" color=\"#202020\">");
				for (int w = 0; w < 40; w++) {
					sb.append(p == (c == 1 ? 1 : 7) && w == 20 ? "needle " : "word" + c + p + w + " ");
				}
				sb.append("</font></p>\n");
			}
		}
		return sb.append("</book>").toString();
	}

	/** Style file v major.minor: no paragraph or font records, one image record a name. */
	public static byte[] sty(int major, int minor, String... images) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(new byte[2]);
		le(out, major);
		le(out, minor);
		out.write(new byte[8]);
		le(out, 0);
		le(out, 0);
		le(out, images.length);
		out.write(new byte[16]);
		le(out, 0);
		out.write(new byte[4]);
		for (String image : images) {
			le(out, image.length());
			out.write(new byte[12]);
			le(out, 0x08);
			out.write(image.getBytes("UTF-16LE"));
		}
		return out.toByteArray();
	}

	public static byte[] png(int w, int h) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB), "png", out);
		return out.toByteArray();
	}

	static void le(ByteArrayOutputStream out, int v) {
		for (int i = 0; i < 4; i++) {
			out.write(v >> (8 * i));
		}
	}
}

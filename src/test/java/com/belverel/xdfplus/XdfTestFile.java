package com.belverel.xdfplus;

import com.belverel.util.Codec;
import com.belverel.util.SecurityUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.zip.Deflater;

/**
 * Writes XDF books as XDFLoader reads them: header, coded GUID and marker table, the sections
 * 0xA0..0xB1, page images coded with the project's own codec, and a zipped reflow text block
 * whose characters sit on each page's ink.
 */
public class XdfTestFile {
	public static final String GUID = "0F1E2D3C-4B5A-6978-8796-A5B4C3D2E1F0";
	public static final int W = 200, H = 300;

	/** Page i shows resource djvu/page(i%2+1).djvu and holds words[i] written across its ink. */
	public static File write(File file, String... words) throws Exception {
		return write(file, true, words);
	}

	/** Without reflow the 0xAC section is empty: the book has no text to find or crop by. */
	public static File write(File file, boolean reflow, String... words) throws Exception {
		int pages = words.length;
		byte[][] img = new byte[pages][];
		for (int i = 0; i < pages; i++) {
			img[i] = SecurityUtil.decryptToDjvu(resource("djvu/page" + (i % 2 + 1) + ".djvu"));
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write("XDF Version 1.01".getBytes());
		out.write(new byte[2]);
		out.write(Codec.codec(GUID.getBytes(), 36, null));
		int marks = 0xB1 - 0xA0 + 1;
		out.write(marks);
		int tableAt = out.size();
		out.write(new byte[marks * 5]);
		byte[] table = new byte[marks * 5];
		for (int m = 0; m < marks; m++) {
			if (out.size() % 2 == 1) {
				out.write(0);
			}
			table[m * 5] = (byte) (0xA0 + m);
			putInt(table, m * 5 + 1, out.size());
			out.write(0xA0 + m);
			switch (0xA0 + m) {
			case 0xA0: le(out, 0, 4); break;
			case 0xA1: le(out, pages, 2); break;
			case 0xA3: le(out, 0, 2); le(out, 0, 2); le(out, 0, 2); le(out, 0, 4); break;
			case 0xA4: le(out, 20, 2); out.write(new byte[16]); le(out, 0, 2); break;
			case 0xA9:
				le(out, 0, 4); le(out, 0, 4);
				for (byte[] b : img) {
					out.write(b);
				}
				break;
			case 0xAA: le(out, 0, 4); out.write(new byte[(pages + 1) * 4]); break;
			case 0xAB:
				le(out, img[0].length, 4);
				le(out, img[0].length, 4);
				for (int k = 1; k < 6; k++) {
					le(out, 0, 4);
				}
				out.write(img[0]);
				break;
			case 0xAC:
				if (!reflow) {
					le(out, 0, 10);
					break;
				}
				byte[] text = reflow(words);
				Deflater d = new Deflater();
				d.setInput(text);
				d.finish();
				byte[] z = new byte[text.length + 64];
				int n = d.deflate(z);
				le(out, n + 6, 4); le(out, text.length, 4); le(out, 0, 2);
				out.write(z, 0, n);
				break;
			case 0xAF:
				le(out, 0, 2);
				for (int i = 0; i < pages; i++) {
					le(out, W, 2); le(out, H, 2);
				}
				break;
			case 0xB1:
				le(out, pages * 8, 2);
				long off = 0;
				for (int i = 0; i <= pages; i++) {
					le(out, off << 8, 8);
					off += i < pages ? img[i].length : 0;
				}
				break;
			default:
				break;
			}
		}
		byte[] all = out.toByteArray();
		System.arraycopy(Codec.codec(table, table.length, GUID.getBytes()), 0, all, tableAt, table.length);
		FileOutputStream f = new FileOutputStream(file);
		f.write(all);
		f.close();
		return file;
	}

	/** Each page: number, one group, one text object a character, 10 px apart from (40,60). */
	static byte[] reflow(String[] words) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int i = 0; i < words.length; i++) {
			le(out, i + 1, 2); le(out, 1, 2); le(out, words[i].length(), 2);
			for (int k = 0; k < words[i].length(); k++) {
				out.write(1);
				le(out, words[i].charAt(k), 2);
				le(out, 40 + k * 10, 2); le(out, 60, 2); le(out, 10, 2); le(out, 20, 2);
				out.write(new byte[6]);
			}
		}
		return out.toByteArray();
	}

	static byte[] resource(String name) throws Exception {
		InputStream in = XdfTestFile.class.getClassLoader().getResourceAsStream(name);
		return in.readAllBytes();
	}

	static void le(ByteArrayOutputStream out, long v, int n) {
		for (int i = 0; i < n; i++) {
			out.write((int) (v >> (8 * i)));
		}
	}

	static void putInt(byte[] b, int at, int v) {
		for (int i = 0; i < 4; i++) {
			b[at + i] = (byte) (v >> (8 * i));
		}
	}
}

/*
 * Tests xmlBookManager's reading of packed books and xmlBook's parsing and page breaking directly,
 * with no activity. Packages and style files come from XmlBookTestFile, and every manager is built
 * with the same device key. Page tests measure one line through a probe paragraph and size the
 * screen in lines, so the expected page bounds follow from line counts and do not depend on font
 * metrics.
 */
package com.belverel.xdfplus;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.belverel.util.xmlBasicData.xmlPage;
import com.belverel.util.xmlBasicData.xmlSettingData;
import com.belverel.util.xmlBookManager;
import com.belverel.util.xmlParagraph;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.RandomAccessFile;

@RunWith(RobolectricTestRunner.class)
public class xmlBookTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	String KEY;

	@Before
	public void setUp() {
		KEY = XmlBookTestFile.deviceKey(RuntimeEnvironment.getApplication());
	}

	xmlBookManager load(File f) {
		// Builds a new manager with the device key and loads the package at the file's path.
		xmlBookManager bm = new xmlBookManager(KEY);
		bm.LoadFile(f.getPath());
		return bm;
	}

	@Test
	public void managerRejectsBadTablesAndReadsTheFirstTextEntry() throws Exception {
		String ksx = "<p>ksx text</p>", ebk = "<p>한글 본문</p>";
		// The .ksx entry is stored as UTF-16 and the .ebk entry as Windows-949; when both are
		// present, GetXML reads the .ksx entry.
		File both = XmlBookTestFile.write(tmp.newFile(), KEY, "a.ksx", ksx.getBytes("UTF-16"),
				"b.ebk", ebk.getBytes("x-windows-949"));
		xmlBookManager bm = load(both);
		assertTrue(bm.hasKSX());
		assertEquals(ksx, bm.GetXML());
		bm = load(XmlBookTestFile.write(tmp.newFile(), KEY, "b.ebk", ebk.getBytes("x-windows-949")));
		assertFalse(bm.hasKSX());
		assertEquals(ebk, bm.GetXML());

		// count past what the file can hold, a negative count, an entry larger than the file
		for (long[] patch : new long[][] { { 25, 1000 }, { 25, -1 }, { 25 + 4 + 1 + 5, 1 << 20 } }) {
			File bad = XmlBookTestFile.write(tmp.newFile(), KEY, "a.ksx", ksx.getBytes("UTF-16"));
			RandomAccessFile raf = new RandomAccessFile(bad, "rw");
			raf.seek(patch[0]);
			// RandomAccessFile writes big-endian, so the bytes are reversed to store the value
			// little-endian.
			raf.writeInt(Integer.reverseBytes((int) patch[1]));
			raf.close();
			bm = load(bad);
			// A rejected package keeps no entries, its text is empty, and looking up an entry by
			// extension gives -1.
			assertEquals(0, bm.m_files.size());
			assertEquals("", bm.GetXML());
			assertEquals(-1, bm.DecodeFile(".sty"));
		}
	}

	@Test
	public void styleFileNamesImagesOnlyForVersionsOneZeroAndOneOne() throws Exception {
		int[][] versions = { { 1, 0 }, { 1, 1 }, { 1, 2 }, { 2, 0 } };
		for (int[] v : versions) {
			xmlBookManager bm = new xmlBookManager(KEY);
			boolean ok = bm.LoadKsxStyleFile(XmlBookTestFile.sty(v[0], v[1], "cover.png", "map.png"));
			// Only major version 1 with minor 0 or 1 is accepted; otherwise m_images stays null.
			assertEquals(v[0] == 1 && v[1] < 2, ok);
			if (ok) {
				assertArrayEquals(new String[] { "cover.png", "map.png" }, bm.m_images);
			} else {
				assertNull(bm.m_images);
			}
		}
	}

	@Test
	public void pagesBreakAtMarkersAndSplitOrMoveParagraphs() {
		xmlBook b = new xmlBook(new xmlSettingData(), KEY);
		StringBuilder x = new StringBuilder();
		for (int i = 0; i < 350; i++) {
			x.append('x');
		}
		b.ParserContent("<book><p>a</p><p>b</p><nextpage/><nextpage/><p>c</p><p>" + x
				+ "</p><p>d</p><p>e</p></book>");
		// The two page markers count as paragraphs, so the long x paragraph is index 5.
		assertEquals(8, b.m_paragraphs.size());
		xmlParagraph probe = new xmlParagraph();
		probe.m_contents = "a";
		// The height of a one-character paragraph serves as the height of one line.
		int line = probe.GetHeight(b.m_bookManager, 111, 1000, 15, 10, false);
		// 100 characters a line on a 131-wide screen; three and a half lines a page
		b.CalculatePage(131, 44 + line * 7 / 2);
		assertEquals(4, b.m_paragraphs.get(5).GetLineCount());
		int[][] expect = { { 0, 0, 2, -2 }, { 3, 0, 5, 1 }, { 5, 2, 6, -1 }, { 7, 0, 7, -1 } };
		assertEquals(expect.length, b.m_pages.size());
		for (int i = 0; i < expect.length; i++) {
			xmlPage p = b.m_pages.get(i);
			assertArrayEquals(expect[i], new int[] { p.m_startParaIdx, p.m_startLine, p.m_endParaIdx, p.m_endLine });
		}

		// Indexes out of range clamp to the first or last page, and paragraph 5, which spans pages
		// 1 and 2, maps to the first of them.
		int[][] pageFor = { { -5, 0 }, { 3, 1 }, { 5, 1 }, { 6, 2 }, { 99, 3 } };
		for (int[] pf : pageFor) {
			assertEquals(pf[1], b.GetPageForParagraph(pf[0]));
		}
		// Page -1 gives paragraph 0, and page 99 gives paragraph 7, which opens the last page.
		int[][] firstAt = { { -1, 0 }, { 1, 3 }, { 2, 6 }, { 99, 7 } };
		for (int[] fa : firstAt) {
			assertEquals(fa[1], b.GetFirstParagraphAtPage(fa[0]));
		}
	}

	@Test
	public void footnotesAndContentsEndAtTheirOwnEndTags() {
		xmlBook b = new xmlBook(new xmlSettingData(), KEY);
		b.ParserContent("<book><toc><p><a href=\"c1\">One</a></p></toc><chapter/><p><a name=\"c1\"/>One</p>"
				+ "<p>see<footnote>1</footnote> the <a href=\"n1\">note</a></p><p><a name=\"n1\"/>A note</p></book>");
		// The footnote's body up to its end tag is dropped, while the text of the link is kept.
		assertEquals("see the note", b.m_paragraphs.get(4).m_contents);
		b.ResolveLinks();
		b.CalculatePage(320, 480);
		b.MakeTableOfContents();
		assertArrayEquals(new String[] { "One" }, b.m_TableOfContentTitles);
	}

	@Test
	public void aParagraphTallerThanAPageIsSplitWhenItStartsOne() {
		xmlBook b = new xmlBook(new xmlSettingData(), KEY);
		b.ParserContent("<book><p>a</p><p>b</p><p>c</p><p>" + new String(new char[350]).replace('\0', 'x')
				+ "</p><p>d</p></book>");
		xmlParagraph probe = new xmlParagraph();
		probe.m_contents = "a";
		int line = probe.GetHeight(b.m_bookManager, 111, 1000, 15, 10, false);
		// four lines of x, three and a half lines a page, half a line left after c
		b.CalculatePage(131, 44 + line * 7 / 2);
		// The half line left after c cannot hold the start of the x paragraph, so that paragraph
		// opens page 1 and is split after its third line; its last line shares page 2 with d.
		int[][] expect = { { 0, 0, 2, -1 }, { 3, 0, 3, 2 }, { 3, 3, 4, -1 } };
		assertEquals(expect.length, b.m_pages.size());
		for (int i = 0; i < expect.length; i++) {
			xmlPage p = b.m_pages.get(i);
			assertArrayEquals(expect[i], new int[] { p.m_startParaIdx, p.m_startLine, p.m_endParaIdx, p.m_endLine });
		}
	}
}

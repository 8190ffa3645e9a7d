/*
 * Reads a packed book file into memory as named byte entries, decodes entries on demand with a
 * device key, and extracts the main text and image names. LoadFile must run first. DecodeFile,
 * GetImage and GetXML find entries by name and decode each one in place at most once, which the
 * m_bDecoding flag tracks. Their returned indexes feed GetFileData and GetFileSize.
 * LoadKsxStyleFile reads a separate style buffer and fills m_images.
 */
package com.belverel.util;

import com.belverel.util.xmlBasicData.xmlFileData;

import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;

public class xmlBookManager {
	public String m_strDeviceKey;
	public ArrayList<xmlFileData> m_files;
	public String[] m_images;

	public xmlBookManager(String strDeviceKey) {
		m_strDeviceKey = strDeviceKey;
		m_files=new ArrayList<xmlFileData>();
	}

	/**
	 * All errors are swallowed. A failure leaves no entries, so the book comes out empty.
	 */
	public void LoadFile(String filepath) {
		RandomAccessFile xbook=null;
		try {
			xbook = new RandomAccessFile(filepath, "r");

			// file count at offset 25, then per file: name length, name, size; contents follow the table
			byte[] data = new byte[4];
			xbook.seek(25);
			xbook.read(data);

			int nTotalCnt = Codec.byteToInt(data);
			// each table entry takes at least 5 bytes (name length and size)
			long nRemain = xbook.length() - xbook.getFilePointer();
			// For example, with 100 bytes left after the count, at most 20 entries are accepted.
			if (nTotalCnt < 0 || nTotalCnt > nRemain / 5) {
				throw new IOException("invalid file count");
			}
			for (int i = 0; i < nTotalCnt; ++i) {
				xmlFileData oneFile = new xmlFileData();

				byte[] buf = new byte[1];
				xbook.read(buf);
				// The mask gives 0 to 255, so a length byte above 127 is not read as negative.
				int nlen = buf[0] & 0x000000ff;

				buf = new byte[nlen];
				xbook.read(buf);
				oneFile.m_strFileName = new String(buf, "x-windows-949");

				buf = new byte[4];
				xbook.read(buf);
				oneFile.m_nFileSize = Codec.byteToInt(buf);
				m_files.add(oneFile);
			}
			// Contents follow the whole table, back to back and in table order. Each size is
			// checked against the bytes left before the buffer is allocated.
			for (int i = 0; i < nTotalCnt; ++i) {
				xmlFileData oneFile = m_files.get(i);
				if (oneFile.m_nFileSize < 0
						|| oneFile.m_nFileSize > xbook.length()
								- xbook.getFilePointer()) {
					throw new IOException("invalid file size");
				}
				oneFile.m_file = new byte[oneFile.m_nFileSize];
				xbook.read(oneFile.m_file);
			}
		} catch (FileNotFoundException e) {
		} catch (Exception e) {
			m_files.clear();
		}
		// Closing runs on both the success and the failure paths.
		try {
			if (xbook != null) {
				xbook.close();
			}
		} catch (Exception e) {
		}

	}

	/**
	 * Finds the first entry whose name contains the extension, decodes it in place on first use
	 * with the device key bytes and 40 as the last argument, and returns its index. Returns -1
	 * when no name matches.
	 */
	public int DecodeFile(String extension) {
		int i = 0;
		for (; i < m_files.size(); ++i) {
			xmlFileData oneFile = m_files.get(i);
			if (oneFile.m_strFileName.contains(extension)) {
				if (oneFile.m_bDecoding) {
					return i;
				}
				oneFile.m_bDecoding = true;
				Codec.decodeIpbook2(oneFile.m_file, oneFile.m_nFileSize,
						   m_strDeviceKey.getBytes(), 40);
				break;
			}
		}
		// A break leaves i below the size, so -1 comes only from a full scan with no match.
		if (i == m_files.size()) {
			i = -1;
		}
		return i;

	}

	/**
	 * Works like DecodeFile, but the whole name must match, ignoring case.
	 */
	public int GetImage(String fileName) {
		int i = 0;
		for (; i < m_files.size(); ++i) {
			xmlFileData oneFile = m_files.get(i);
			if (oneFile.m_strFileName.compareToIgnoreCase(fileName) == 0) {
				if (oneFile.m_bDecoding) {
					return i;
				}
				oneFile.m_bDecoding = true;
				Codec.decodeIpbook2(oneFile.m_file, oneFile.m_nFileSize,
						m_strDeviceKey.getBytes(), 40);
				break;
			}
		}
		if (i == m_files.size()) {
			i = -1;
		}
		return i;
	}

	/**
	 * The index must come from a successful find, because -1 throws IndexOutOfBoundsException.
	 */
	public byte[] GetFileData(int nFileIndex) {
		return m_files.get(nFileIndex).m_file;
	}

	public int GetFileSize(int nFileIndex) {
		return m_files.get(nFileIndex).m_nFileSize;
	}

	public boolean hasKSX() {
		boolean bRet = false;
		for (int i = 0; i < m_files.size(); ++i) {
			xmlFileData oneFile = m_files.get(i);
			if (oneFile.m_strFileName.contains(".ksx")) {
				bRet = true;
				break;
			}
		}
		return bRet;
	}

	/**
	 * Returns the text of the first entry whose name contains ".ebk", read as x-windows-949, or
	 * ".ksx", read as UTF-16, decoding it first if needed. A charset failure moves on to later
	 * entries, and the result is "" when none applies.
	 */
	public String GetXML() {
		for (int i = 0; i < m_files.size(); ++i) {
			xmlFileData oneFile = m_files.get(i);
			if (oneFile.m_strFileName.contains(".ebk")) {
				if (!oneFile.m_bDecoding) {
					DecodeFile(".ebk");
				}
				try {
					return new String(oneFile.m_file, "x-windows-949");
				} catch (Exception e) {
				}
			} else if (oneFile.m_strFileName.contains(".ksx")) {
				if (!oneFile.m_bDecoding) {
					DecodeFile(".ksx");
				}
				try {
					return new String(oneFile.m_file, "utf-16");
				} catch (Exception e) {

				}
			}
		}
		return "";
	}

	/**
	 * Accepts only versions 1.0 and 1.1, read after the first 2 bytes. It skips the cover string,
	 * the paragraph records and the font records to reach the etc records. Returns false on any
	 * other version, on oversized counts or on short data.
	 */
	public boolean LoadKsxStyleFile(byte[] stylefile) {
		int nVersion = 1;
		byte[] VersionMajor = new byte[4];
		byte[] VersionMinor = new byte[4];
		int nMajor = 0;
		int nMinor = 0;
		ByteArrayInputStream stream = new ByteArrayInputStream(stylefile);
		stream.skip(2);
		stream.read(VersionMajor, 0, 4);
		stream.read(VersionMinor, 0, 4);
		nMajor = Codec.byteToInt(VersionMajor);
		nMinor = Codec.byteToInt(VersionMinor);
		if (nMajor == 1 && nMinor == 0) {
			nVersion = 1;
		} else if (nMajor == 1 && nMinor == 1) {
			nVersion = 2;
		} else {
			return false;
		}
		byte[] intBuf = new byte[4];
		stream.skip(8);

		stream.read(intBuf, 0, 4);
		int paraNum = Codec.byteToInt(intBuf);

		stream.read(intBuf, 0, 4);
		int fontNum = Codec.byteToInt(intBuf);

		stream.read(intBuf, 0, 4);
		int etcNum = Codec.byteToInt(intBuf);

		stream.skip(16);

		stream.read(intBuf, 0, 4);
		int nBookCoverStrLength = Codec.byteToInt(intBuf);

		stream.skip(4);
		// Counts above 100000000 are rejected before they are multiplied into byte offsets.
		if ((paraNum > 100000000) || (fontNum > 100000000)
				|| (etcNum > 100000000) || (nBookCoverStrLength > 100000000))
			return false;

		// skip cover string and paragraph records (12 bytes in v1.0, 20 in v1.1)
		int nOff = nBookCoverStrLength * 2;
		if (nVersion == 1) {
			nOff += paraNum * 12;
		} else {
			nOff += paraNum * 20;
		}
		// For example, in version 1.1 a cover length of 10 and 3 paragraphs skip 10*2 + 3*20 = 80
		// bytes.
		stream.skip(nOff);
		// Each font record has 8 bytes, a 4-byte character count, 8 more bytes, and then that many
		// 2-byte characters.
		for (int i = 0; i < fontNum; ++i) {
			stream.skip(8);

			stream.read(intBuf, 0, 4);
			int nStrLength = Codec.byteToInt(intBuf);

			stream.skip(8);
			stream.skip(nStrLength * 2);
		}

		// Rejects an etc count larger than the remaining byte count before the array is allocated.
		if (etcNum > stream.available()) {
			return false;
		}
		if (etcNum > 0) {
			m_images = new String[etcNum];
			for (int i = 0; i < etcNum; ++i) {
				stream.read(intBuf, 0, 4);
				int nStrLength = Codec.byteToInt(intBuf);

				stream.skip(12);
				stream.read(intBuf, 0, 4);
				// An image name is read only when the first byte of this 4-byte field is 0x08.
				// Otherwise the slot is "".
				if (intBuf[0] == 0x08) {
					if (nStrLength < 0 || nStrLength > stream.available() / 2) {
						return false;
					}
					byte[] imagename = new byte[nStrLength * 2];
					stream.read(imagename, 0, nStrLength * 2);
					try {
						// A decoding failure leaves this slot null rather than "".
						m_images[i] = new String(imagename, "UTF-16LE");
					} catch (Exception e) {
					}
				} else {
					m_images[i] = "";
				}
			}
		}
		return true;
	}

}

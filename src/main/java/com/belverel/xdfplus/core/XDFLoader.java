/*
 * Parses an XDF container's header into a fresh XDFObject through one shared loader instance.
 * loadXDF checks a 16-byte version string and decodes a 36-byte GUID with SecurityUtil.codec. It
 * then decodes a marker table, using the GUID as key, that maps each marker byte to a file offset.
 * It visits markers in ascending order from 0xA0, seeks to each one, checks that the marker byte
 * is repeated there and parses that section, so the page count from 0xA1 is known before the
 * sections that size arrays by it. The RandomAccessFile, its channel and the scratch buffer are
 * shared by the read helpers and closed when parsing ends.
 */
package com.belverel.xdfplus.core;

import android.util.Log;

import com.belverel.util.SecurityUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.Arrays;
import java.util.HashMap;

public class XDFLoader {
	/**
	 * Returned by getInstance; releaseInstance clears it and recycles the loaded object, so the
	 * next getInstance builds a new loader.
	 */
	private static XDFLoader instance = null;
	/**
	 * Set only after a load gets through the whole marker loop; while true, loadXDF returns at
	 * once without opening the file.
	 */
	private boolean mLoad;
	private RandomAccessFile mRandomAccessFile;
	private ByteBuffer mBuffer;
	/**
	 * Scratch space for readLong, readInt and readShort; 8 bytes covers the widest read.
	 * _closeFileObject nulls it, so init must run before those helpers are used again.
	 */
	private byte[] _mCastBuffer;
	private FileChannel mFileChannel;
	private long mFileSize;
	private String mFilePath;

	private XDFObject mXDF;

	public static XDFLoader getInstance() {
		if (instance == null)
			instance = new XDFLoader();
		return instance;
	}

	public static void releaseInstance() {
		if (instance != null) {
			// The loaded object is recycled before both references are dropped, so its cached
			// bitmaps are released too.
			instance.mXDF.recycle();
			instance.mXDF = null;
			instance = null;
		}
	}

	// Little-endian 8-byte value
	private long makeLong(byte[] b, int index) {

		// Each byte is masked after shifting so the sign extension of negative bytes cannot spill
		// into higher bits; bytes 01 02 00 00 00 00 00 00 give 0x0201 = 513.
		return ((b[index + 0] & 0xFFL)) + ((b[index + 1] << 8) & 0xFF00)
		+ ((b[index + 2] << 16) & 0xFF0000)
		+ (((long) b[index + 3] << 24) & 0xFF000000L)
		+ (((long) b[index + 4] << 32) & 0xFF00000000L)
		+ (((long) b[index + 5] << 40) & 0xFF0000000000L)
		+ (((long) b[index + 6] << 48) & 0xFF000000000000L)
		+ (((long) b[index + 7] << 56) & 0xFF00000000000000L);
	}

	// Little-endian 4-byte value
	private int makeInt(byte[] b, int index) {
		// Bytes FF 00 00 00 yield 255, not -1, because the low byte is masked with 0xFF before the
		// sum.
		return (((b[index + 0] & 0xFF)) + ((b[index + 1] << 8) & 0xFF00)
		+ ((b[index + 2] << 16) & 0xFF0000) + ((b[index + 3] << 24) & 0xFF000000));
	}

	// Little-endian 2-byte value
	private short makeShort(byte[] b, int index) {
		// The sum is cast to short, so bytes 00 80 give -32768.
		return (short) ((b[index + 0] & 0xFF) + ((b[index + 1] << 8) & 0xFF00));
	}

	private XDFLoader() {
		init();
	}

	/**
	 * Resets every field and creates a new XDFObject, so each load starts from empty metadata and
	 * a fresh scratch buffer.
	 */
	private void init() {
		mFileSize = 0;
		mFilePath = "";
		mFileChannel = null;
		mBuffer = null;
		mLoad = false;
		mRandomAccessFile = null;

		mXDF = new XDFObject();
		_mCastBuffer = new byte[8];
	}

	/**
	 * Seeks the RandomAccessFile first because its channel shares the same file position; the
	 * backing array, sized exactly len, is returned.
	 */
	private byte[] read(int offset, int len) throws IOException {
		mBuffer = ByteBuffer.allocate(len);
		mRandomAccessFile.seek(offset);
		mFileChannel.read(mBuffer);

		return mBuffer.array();
	}

	/**
	 * Reads from wherever the shared position sits, e.g. straight after the marker count for the
	 * marker table.
	 */
	private byte[] read(int len) throws IOException {
		mBuffer = ByteBuffer.allocate(len);
		mFileChannel.read(mBuffer);

		return mBuffer.array();
	}

	/**
	 * Fills the scratch buffer at the current position and decodes it little-endian; the file
	 * position advances past the bytes read.
	 */
	private long readLong() throws IOException {
		mRandomAccessFile.read(_mCastBuffer);
		return makeLong(_mCastBuffer, 0);
	}

	private int readInt() throws IOException {
		mRandomAccessFile.read(_mCastBuffer, 0, 4);
		return makeInt(_mCastBuffer, 0);
	}

	private short readShort() throws IOException {
		mRandomAccessFile.read(_mCastBuffer, 0, 2);
		return makeShort(_mCastBuffer, 0);
	}

	private byte readByte() throws IOException {
		return mRandomAccessFile.readByte();
	}

	/**
	 * Returns true only when the version matches and every marker from 0xA0 through 0xA0 + count -
	 * 1 parses; any failure closes the file and leaves mLoad false, so a later call tries again.
	 */
	public boolean loadXDF(String filepath) {
		String TAG = "loadXDF";

		if (mLoad == true)
			return true;

		// Discards state from a failed earlier attempt, including the scratch buffer that
		// _closeFileObject nulled.
		init();

		mFilePath = filepath;
		mXDF.setFilePath(mFilePath);

		File f = new File(mFilePath);
		mFileSize = f.length();
		mXDF.setFileSize(mFileSize);

		try {
			mRandomAccessFile = new RandomAccessFile(mFilePath, "r");
		} catch (FileNotFoundException e) {
			return false;
		}
		mFileChannel = mRandomAccessFile.getChannel();
		byte[] dData;
		try {
			dData = read(0, 16);
		} catch (IOException e1) {
			e1.printStackTrace();
			_closeFileObject();
			return false;
		}
		boolean ret = false;

		String version = "XDF Version 1.01";
		if (Arrays.equals(dData, version.getBytes())) {
			try {
				// Bytes 16 and 17 are skipped. The 36-byte GUID is decoded without a key and then
				// serves as the key for the marker table.
				dData = read(18, 36);

				dData = SecurityUtil.codec(dData, 36, null);

				mXDF.setXDFGuid(dData);

				dData = null;

				int mark_size = 0;
				int offset_size = 0;
				byte[] mark_data = null;
				byte mark_byte = 0;
				int mark_offset = 0;

				// Read at offset 54, right after the GUID, because the channel read above advanced
				// the shared position; one byte gives the number of marker entries.
				mark_size = mRandomAccessFile.readByte();
				mXDF.setMarkerSize(mark_size);

				// Each marker entry: 1 byte mark + 4 byte offset
				offset_size = mark_size * 5;


				mark_data = read(offset_size);
				mark_data = SecurityUtil.codec(mark_data, offset_size,
					mXDF.getXDFGuid());

				int data_idx = 0;

				HashMap markMap = mXDF.getMarkerMap();

				int markerIndex = 0;

				// Only every fifth index starts an entry, so the body runs once per marker: entry
				// k has its marker byte at 5k and its offset in the next 4 bytes.
				for (int i = 0; i < offset_size; i++) {

					if (i % 5 == 0) {
						mark_byte = mark_data[markerIndex];
						mark_offset = makeInt(mark_data, data_idx + 1);

						// An odd offset rejects the whole file.
						if (mark_offset % 2 == 1) {
							return false;
						}
						markMap.put(mark_byte, mark_offset);
						markerIndex += 5;
						data_idx += 5;
					}
				}
				mXDF.setMarkerMap(markMap);
				mark_data = null;

				int total_page = 0;
				// The comparison is done in int, so a count of 18 visits 0xA0 through 0xB1 in
				// order. That order parses 0xA1 before 0xAA, 0xAF and 0xB1 use total_page, and
				// 0xAF before 0xB1 fills its array. A marker absent from the map makes the Integer
				// unboxing throw, and the generic catch turns that into false.
				for (byte mark = (byte) 0xA0; mark < (byte) 0xA0 + mark_size; mark++) {
					mark_offset = (Integer) markMap.get(mark);

					if (mark_offset >= mFileSize) {
						Log.e(TAG,
							"Error - Inavalid mark offset : offset("
							+ mark_offset + ")," + "filesize("
							+ mFileSize + ")");
						return false;
					}
					// The section must begin with a copy of its own marker byte; its fields follow
					// directly after it.
					mRandomAccessFile.seek(mark_offset);
					byte file_mark = mRandomAccessFile.readByte();
					if (mark != file_mark) {
						return false;

					}

					switch (mark) {
					case (byte) 0xA0:
						readInt();
						break;
					case (byte) 0xA1:
						// A negative count, e.g. from bytes FF FF, rejects the file.
						total_page = readShort();
						if (total_page < 0) {
							return false;
						}
						mXDF.setTotalPage(total_page);
						break;
					case (byte) 0xA9:

						int raster_size = readInt();
						// Raster data begins after the 4 skipped bytes; getImageOffset adds each
						// page's offset to this start.
						mRandomAccessFile.skipBytes(4);

						XDFType.RasterImage rasterImage = new XDFType.RasterImage();
						rasterImage.size = raster_size;
						rasterImage.startOffset = mRandomAccessFile
						.getFilePointer();

						mXDF.setRasterImage(rasterImage);

						break;
					case (byte) 0xAA:
						mRandomAccessFile.skipBytes(4);
						XDFType.ThumbnailImages thumbnailImages = new XDFType.ThumbnailImages();

						// The table holds total_page + 1 ints, but only the first total_page are
						// decoded and the extra slot stays 0; thumbnail data starts after the
						// table.
						byte[] szThumb = read((total_page + 1) * 4);
						thumbnailImages.offsetList = new int[total_page + 1];
						data_idx = 0;
						for (int i = 0; i < total_page; i++) {
							thumbnailImages.offsetList[i] = makeInt(szThumb,
								data_idx);
							data_idx += 4;
						}

						thumbnailImages.startOffset = mRandomAccessFile
						.getFilePointer();
						mXDF.setThumbnailImages(thumbnailImages);
					break;
					case (byte) 0xAB:

						int cover_size = readInt();

						// A zero size means no cover images; otherwise six non-negative sizes
						// follow and the cover data starts right after them.
						if (cover_size != 0) {
							XDFType.CoverInfo coverInfo = new XDFType.CoverInfo();
							coverInfo.size = new int[6];
							for (int i = 0; i < 6; i++) {
								coverInfo.size[i] = -1;

								coverInfo.size[i] = readInt();

								if (coverInfo.size[i] < 0) {
									return false;
								}

							}

							coverInfo.startIndex = mRandomAccessFile
							.getFilePointer();
							mXDF.setCoverInfo(coverInfo);
						}
						break;
					case (byte) 0xAC:
						int reflowSize = readInt();
						int cachedImageSize = readInt();
						int fontInfoCount = readShort();

						// Each font entry takes 2 * 64 bytes. The compressed payload is what
						// remains of reflowSize after 2 + 4 bytes and the font entries: reflowSize
						// 1000 with 2 fonts leaves 1000 - (6 + 256) = 738 bytes, and that must fit
						// in the rest of the file.
						if (cachedImageSize > 0 && reflowSize > 0) {
							mRandomAccessFile
							.skipBytes(fontInfoCount * 2 * 64);

							int compressedDownloadSize = reflowSize
							- (2 + 4 + fontInfoCount * 2 * 64);
							if (compressedDownloadSize > 0) {
								if (compressedDownloadSize > mFileSize
									- mRandomAccessFile.getFilePointer()) {
									return false;
								}
								byte[] compressedData = new byte[compressedDownloadSize];
								mRandomAccessFile
								.read(compressedData);
								XDFType.ReflowData reflowData = new XDFType.ReflowData();
								reflowData.zippedData = compressedData;
								reflowData.unzippedSize = cachedImageSize;
								mXDF.setReflowData(reflowData);
							}
						}
						break;
					case (byte) 0xA3:
						XDFType.DefaultViewInfo defaultViewInfo = new XDFType.DefaultViewInfo();
						mRandomAccessFile.skipBytes(2);
						defaultViewInfo.defaultX = readShort();
						defaultViewInfo.defaultY = readShort();
						byte tmp1 = readByte();
						// The flag byte packs the page layout in its low nibble and the reflow
						// flag in its top bit: 0x82 gives layout 2 with reflow view on.
						defaultViewInfo.pageLayout = (byte) (tmp1 & 0x0F);
						defaultViewInfo.bReflowView = ((tmp1 & 0xFF) >> 7) > 0 ? true
							: false;
						defaultViewInfo.align = readByte();
						defaultViewInfo.align = readByte();
						defaultViewInfo.bReverse = (readByte() > 0 ? true
						: false);
						mXDF.setDefaultViewInfo(defaultViewInfo);
						break;
					case (byte) 0xA4:
						XDFType.UserTimeInfo userTimeInfo = new XDFType.UserTimeInfo();

						userTimeInfo.size = readShort();
						// Two 8-byte fields between the size and the last page are skipped.
						mRandomAccessFile.skipBytes(8);
						mRandomAccessFile.skipBytes(8);
						userTimeInfo.lastPage = readShort();

						mXDF.setUserTimeInfo(userTimeInfo);
						break;
					case (byte) 0xAF:
						readShort();
						// Each page has a 2-byte width and a 2-byte height; the array gets one
						// extra default entry at index total_page, so 0xB1 can store total_page +
						// 1 offsets.
						byte[] imageInfo = read(total_page * 4);

						XDFType.RasterImageInfo[] rasterImageInfo = new XDFType.RasterImageInfo[total_page + 1];

						int rii_index = 0;
						for (int i = 0; i < total_page; i++) {
							rasterImageInfo[i] = new XDFType.RasterImageInfo();
							rasterImageInfo[i].width = makeShort(imageInfo,
								rii_index);
							rii_index += 2;
							rasterImageInfo[i].height = makeShort(imageInfo,
								rii_index);
							rii_index += 2;
						}

						rasterImageInfo[total_page] = new XDFType.RasterImageInfo();
						mXDF.setRasterImageInfo(rasterImageInfo);
						break;
					case (byte) 0xB1:
						int image_info_size = readShort();
						if (image_info_size > 0) {
							// The length is in bytes and each entry is 8 bytes, so 64 bytes means
							// 8 entries; the count is capped at 8192, and count + 1 entries must
							// fit the array built by 0xAF.
							image_info_size /= 8;

							if(image_info_size > 8192)
							{
								image_info_size = 8192;
							}
							mXDF.setImgInfoCnt(image_info_size);
							rasterImageInfo = mXDF.getRasterImageInfo();
							if (rasterImageInfo == null
								|| image_info_size + 1 > rasterImageInfo.length) {
								return false;
							}
							for (int i = 0; i < image_info_size + 1; i++) {
								// Low byte is the image type, the upper 7 bytes the offset
								long data = readLong();
								rasterImageInfo[i].type = (byte) (data&0xFF);
								// Example: 0x0000000000012302 gives type 0x02 and offset 0x123.
								rasterImageInfo[i].offset = (data & 0xFFFFFFFFFFFFFF00L)>>8;

								if (rasterImageInfo[i].offset >= mFileSize) {
									return false;
								}
								// Offsets must stay below the file size and be non-decreasing,
								// because getImageBinary sizes a page from its offset to the next
								// one.
								if (i >= 1 && rasterImageInfo[i].offset < rasterImageInfo[i - 1].offset) {
									return false;
								}
							}
							mXDF.setRasterImageInfo(rasterImageInfo);
						}
						break;

					default:
						break;
					}
				}
				ret = true;
			} catch (IOException e) {
				e.printStackTrace();
				return false;
			}
			catch (Exception e){
				e.printStackTrace();
				return false;
			}
			finally {
				// Runs on success and on every early return inside the try, so the file is closed
				// either way; mLoad is set only when the try completes normally.
				_closeFileObject();
			}
			mLoad = true;
		} else {
			// A version mismatch returns false without parsing anything else.
			_closeFileObject();
		}
		return ret;
	}


	public boolean isLoaded() {
		return mLoad;
	}

	/**
	 * Close errors are ignored, and both handles and the scratch buffer are nulled, so the loader
	 * holds no open file between loads.
	 */
	private void _closeFileObject() {
		try {
			if (mRandomAccessFile != null)
				mRandomAccessFile.close();
			if (mFileChannel != null)
				mFileChannel.close();
		} catch (IOException e) {
		} finally {
			mRandomAccessFile = null;
			mFileChannel = null;
			_mCastBuffer = null;
		}
	}

	public XDFObject getXDFObject() {
		// After releaseInstance the object returned earlier is recycled, and its flag-checking
		// getters return null.
		return mXDF;
	}
}

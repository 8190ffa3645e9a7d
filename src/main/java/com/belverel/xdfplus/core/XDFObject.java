/*
 * Holds the metadata a loader parses from an XDF file, plus a per-page cache of decoded bitmaps,
 * and reads page, thumbnail and cover bytes from the file on demand. getImageOffset turns a page
 * number into a file position from the raster, thumbnail or cover section. getImageBinary reads
 * the span up to the next position and decrypts it with SecurityUtil.decryptToDjvu. The bitmap
 * cache is guarded by both the object's monitor and the map's own lock, and deleteImage trims it
 * around the current page. recycle sets a flag that the synchronized methods check first, then
 * releases metadata and bitmaps.
 */
package com.belverel.xdfplus.core;

import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Rect;

import com.belverel.util.SecurityUtil;
import com.belverel.xdfplus.reader.XDFFindResultData;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

public class XDFObject {

	private String mFilePath;
	private long mFileSize;
	private byte[] mXDFGuid;
	private int mMarkerSize;
	/**
	 * Marker byte to section offset; the loader fills it and then sets it back.
	 */
	private HashMap mMarkerMap = new HashMap();
	/**
	 * One entry per page plus a trailing entry, each holding width, height, type and offset; index
	 * 0 also supplies the fallback page size.
	 */
	private XDFType.RasterImageInfo[] mRasterImageInfo;
	private XDFType.DefaultViewInfo mDefaultViewInfo;
	private XDFType.UserTimeInfo mUserTimeInfo;
	private XDFType.RasterImage mRasterImage;
	private XDFType.ThumbnailImages mThumbnailImages;
	private XDFType.CoverInfo mCoverInfo;
	private XDFType.ReflowData mReflowData;
	private ReflowDataManager.TextPageData[] mTextPageData;
	private int mTotalPage;

	XDFObject() {
	}


	private int mImgInfoCnt;
	private HashMap<Integer, XDFType.DecodedImageInfo> mImageMap = new HashMap<Integer, XDFType.DecodedImageInfo>();
	/**
	 * deleteImage trims nothing until the cache reaches this many entries.
	 */
	private static final int IMAGE_TO_STORE = 10;
	/**
	 * Indexes into the six cover sizes: entry 0 is read for the front cover and entry 2 for the
	 * back cover.
	 */
	private static final int FRONT_COVER_IMAGE_INDEX = 0;
	private static final int BACK_COVER_IMAGE_INDEX = 2;

	private ArrayList<Rect> mRealPageRectArray;
	public void setRealPageRect(ArrayList<Rect> rectArray){
		mRealPageRectArray = rectArray;
	}

	/**
	 * Falls back to the first page's raster size when no per-page rectangles were set or the page
	 * lies outside 0 to mTotalPage - 1.
	 */
	public synchronized Rect getRealPageRect(int page){
		if(mRecycled){
			return null;
		}
		else if(page >=0 && page < mTotalPage){
			if(mRealPageRectArray == null)
				return new Rect(0,0, mRasterImageInfo[0].width, mRasterImageInfo[0].height);
			else
				return mRealPageRectArray.get(page);
		}
		return new Rect(0,0, mRasterImageInfo[0].width, mRasterImageInfo[0].height);
	}

	public void setReflowData(XDFType.ReflowData reflowData) {
		mReflowData = reflowData;
	}

	public void setTextPageData(ReflowDataManager.TextPageData[] textData) {
		// Any call, even with null, marks reflow data loaded.
		mTextPageData = textData;
		mLoadedReflowData = true;
	}

	private boolean mLoadedReflowData = false;
	public boolean isReflowDataLoaded() {
		return mLoadedReflowData;
	}

	public ReflowDataManager.TextPageData[] getTextPageData() {
		return mTextPageData;
	}

	public XDFType.ReflowData getReflowData() {

		if (mRecycled)
			return null;

		return mReflowData;
	}

	public void setMarkerMap(HashMap markMap) {
		mMarkerMap = markMap;
	}

	public int getImgInfoCnt() {
		return mImgInfoCnt;
	}

	public void setImgInfoCnt(int cnt) {
		mImgInfoCnt = cnt;
	}

	public XDFType.CoverInfo getCoverInfo() {
		return mCoverInfo;
	}

	public void setCoverInfo(XDFType.CoverInfo coverInfo) {
		mCoverInfo = coverInfo;
	}

	public XDFType.ThumbnailImages getThumbnailImages() {
		return mThumbnailImages;
	}

	public void setThumbnailImages(XDFType.ThumbnailImages thumbnailImage) {
		mThumbnailImages = thumbnailImage;
	}

	public XDFType.RasterImage getRasterImage() {
		return mRasterImage;
	}

	public void setRasterImage(XDFType.RasterImage rasterImage) {
		mRasterImage = rasterImage;
	}

	public XDFType.UserTimeInfo getUserTimeInfo() {
		return mUserTimeInfo;
	}

	public void setUserTimeInfo(XDFType.UserTimeInfo userInfo) {
		mUserTimeInfo = userInfo;
	}

	public XDFType.DefaultViewInfo getDefaultViewInfo() {
		return mDefaultViewInfo;
	}

	public void setDefaultViewInfo(XDFType.DefaultViewInfo viewInfo) {
		mDefaultViewInfo = viewInfo;
	}

	public XDFType.RasterImageInfo[] getRasterImageInfo() {
		return mRasterImageInfo;
	}

	public void setRasterImageInfo(XDFType.RasterImageInfo[] imageInfo) {
		mRasterImageInfo = imageInfo;
	}

	public int getTotalPage() {
		return mTotalPage;
	}

	public void setTotalPage(int totalPage) {
		mTotalPage = totalPage;
	}

	public HashMap getMarkerMap() {
		return mMarkerMap;
	}

	public int getMarkerSize() {
		return mMarkerSize;
	}

	public void setMarkerSize(int markerSize) {
		mMarkerSize = markerSize;
	}

	public byte[] getXDFGuid() {
		return mXDFGuid;
	}

	public void setXDFGuid(byte[] xdfGUID) {
		mXDFGuid = xdfGUID;
	}

	public String getFilePath() {
		return mFilePath;
	}

	public void setFilePath(String filePath) {
		mFilePath = filePath;
	}

	public long getFileSize() {
		return mFileSize;
	}

	public void setFileSize(long fileSize) {
		mFileSize = fileSize;
	}

	// page -1 is the front cover, page mTotalPage the back cover
	private long getImageOffset(int page, boolean isThumb) {

		long offset;
		if (mRecycled)
			return -1;

		// The back cover lies after the first two cover images: sizes 100 and 50 with startIndex
		// 1000 give 1150.
		if (page == mTotalPage) {
			int size = 0;
			for (int i = 0; i < BACK_COVER_IMAGE_INDEX; i++) {
				size += mCoverInfo.size[i];
			}
			offset = mCoverInfo.startIndex + size;
			return offset;
		} else if (page == -1){
			offset = mCoverInfo.startIndex;
		}else if (mTotalPage + 1 > page && page >= -1) {
			// Thumbnails and raster pages add the per-page offset to their section start; any
			// other page gives -1.
			if (isThumb) {
				offset = mThumbnailImages.offsetList[page]
				+ mThumbnailImages.startOffset;
			} else {
				offset = mRasterImageInfo[page].offset + mRasterImage.startOffset;
			}
		} else {
			offset = -1;
		}

		return offset;
	}

	public synchronized Rect getImageSize(int page) {

		if (mRecycled)
			return null;

		// Every page reports the first page's raster dimensions.
		return new Rect(0,0, mRasterImageInfo[0].width, mRasterImageInfo[0].height);
	}

	public synchronized byte[] getImageBinary(int page, boolean isThumb) {
		if (mRecycled)
			return null;

		long offset;
		long next_offset;
		int size;

		// For covers, the size comes straight from the cover table and next_offset is the cover's
		// last byte.
		if (page == -1) {
			offset = getImageOffset(page, isThumb);
			size = mCoverInfo.size[FRONT_COVER_IMAGE_INDEX];
			next_offset = offset + size - 1;
		} else if (page == mTotalPage) {
			offset = getImageOffset(page, isThumb);
			size = mCoverInfo.size[BACK_COVER_IMAGE_INDEX];
			next_offset = offset + size - 1;
		} else if (page >= 0 || page < mTotalPage){
			// A page spans from its own offset up to the next page's offset, inclusive: offsets
			// 200 and 300 give 101 bytes. For the last page, page + 1 equals mTotalPage, so the
			// span ends at the back cover's offset.
			offset = getImageOffset(page, isThumb);
			next_offset = getImageOffset(page + 1, isThumb);
			size = (int) (next_offset - offset + 1);
		}else {
			return null;
		}

		// A -1 offset or a non-positive size returns null before the file is opened.
		if (offset == -1 || next_offset == -1 || size <= 0) {
			return null;
		}

		byte[] dData = new byte[size];

		try {
			// Opens its own handle on each call, separate from the loader's, and closes it after
			// reading.
			RandomAccessFile randomAccessFile = new RandomAccessFile(
				mFilePath, "r");
			randomAccessFile.seek(offset);
			randomAccessFile.read(dData);
			randomAccessFile.close();
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}

		return SecurityUtil.decryptToDjvu(dData);
	}

	// Synchronized like recycle, so a decoder thread never passes the recycled check and then
	// finds the data released.
	public synchronized void setImage(int page, Bitmap bmp, int decodedImageType) {

		if (mRecycled) {
			if (bmp != null)
				bmp.recycle();
			return;
		}

		synchronized (mImageMap)
		{
			// Replacing an entry recycles the old bitmap first, so one page never keeps two
			// bitmaps alive.
			if (mImageMap.containsKey(page)) {
				XDFType.DecodedImageInfo existedImg = mImageMap.get(page);
				if (existedImg.img != null) {
					existedImg.img.recycle();
					existedImg.img = null;
				}
			}

			XDFType.DecodedImageInfo decodedImageInfo = new XDFType.DecodedImageInfo();
			decodedImageInfo.type = decodedImageType;
			decodedImageInfo.img = bmp;
			mImageMap.put(page, decodedImageInfo);

		}
	}

	public synchronized Bitmap getImage(int page) {
		if (mRecycled) {
			return null;
		}

		synchronized (mImageMap)
		{
			XDFType.DecodedImageInfo imgDecodedInfo = mImageMap.get(page);
			// Returns null both for an uncached page and for an entry stored with a null bitmap.
			if ( imgDecodedInfo == null)
				return null;
			return imgDecodedInfo.img;
		}
	}
	public synchronized int getDecodedImageType (int page){

		if (mRecycled) {
			// Returns 0 after recycle and for an uncached page.
			return 0;
		}
		synchronized (mImageMap)
		{
			XDFType.DecodedImageInfo decodedImageInfo = mImageMap.get(page);
			if ( decodedImageInfo == null)
				return 0;
			return decodedImageInfo.type;
		}
	}

	// Once the cache is full, drop every image outside the window around the current page
	public synchronized void deleteImage(int currentPage, int orientation) {

		if (mRecycled) {
			return;
		}

		synchronized (mImageMap) {
			// Nothing is dropped until the cache holds IMAGE_TO_STORE images.
			if (mImageMap.size() < IMAGE_TO_STORE)
				return;

			Set<Integer> keys = mImageMap.keySet();
			Iterator<Integer> iter = keys.iterator();

			// Portrait keeps currentPage - 1 through currentPage + 1; landscape keeps currentPage
			// - 2 through currentPage + 3, e.g. page 10 keeps 8 through 13.
			int min = 1;
			int max = 1;
			if (Configuration.ORIENTATION_LANDSCAPE == orientation) {
				min = 2;
				max = 3;
			}

			int key;
			ArrayList<Integer> needToDeleteKeyList = new ArrayList<Integer>();

			while (iter.hasNext()) {

				key = iter.next();
				if (key >= currentPage - min && key <= currentPage + max)
					continue;

				XDFType.DecodedImageInfo decodedImageInfo = mImageMap.get(key);

				if (decodedImageInfo.img != null) {
					decodedImageInfo.img.recycle();
					decodedImageInfo.img = null;
				}

				needToDeleteKeyList.add(key);
			}

			// Keys are removed after the loop, because removing from the map while iterating its
			// key set would throw ConcurrentModificationException.
			for (int i = 0; i < needToDeleteKeyList.size(); i++) {
				mImageMap.remove(needToDeleteKeyList.get(i));
			}
			System.gc();

		}

	}

	private boolean mRecycled = false;
	private ArrayList<XDFFindResultData> mFindResultDataList = null;

	public void setFindData(ArrayList<XDFFindResultData> findDataList) {
		mFindResultDataList = findDataList;
	}

	public ArrayList<XDFFindResultData> getFindData() {
		return mFindResultDataList;
	}

	public synchronized void recycle() {
		// Set first under the same monitor as the readers, so any later synchronized call returns
		// early instead of touching the nulled fields.
		mRecycled = true;

		mMarkerMap = null;
		mRasterImageInfo = null;
		mDefaultViewInfo = null;
		mUserTimeInfo = null;
		mRasterImage = null;
		mThumbnailImages = null;
		mCoverInfo = null;
		mReflowData = null;
		mTextPageData = null;

		mRealPageRectArray = null;

		// Cached bitmaps are recycled before the map itself is dropped.
		synchronized (mImageMap) {
			if (mImageMap != null) {
				Set<Integer> keys = mImageMap.keySet();
				Iterator<Integer> iter = keys.iterator();

				int key;

				while (iter.hasNext()) {

					key = iter.next();
					XDFType.DecodedImageInfo decodedImageInfo = mImageMap.get(key);

					if (decodedImageInfo.img != null) {
						decodedImageInfo.img.recycle();
						decodedImageInfo.img = null;
					}
				}
			}

		}
		// The map is null from here on, so each method that locks mImageMap depends on the
		// mRecycled check that comes before it.
		mImageMap = null;
	}

	public boolean isRecycled() {
		return mRecycled;
	}
}

/*
 * Decodes XDF page bitmaps on background threads and stores each one back into the XDFObject with
 * a type code for the view mode it was decoded for. Callers set the document with setXDFObject
 * first, then call decode or decodeImage. These check whether the stored bitmap already matches
 * the requested mode; if not, they start a thread that decodes through DjvuDecoder and posts
 * SUCCESS_LOADING_IMAGE or FAIL_LOADING_IMAGE to the given Handler, with the page in arg1. A map
 * of busy page indexes also serves as the lock for starting and clearing loads, and stopThread
 * cancels the tracked load thread.
 */
package com.belverel.xdfplus.core;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Message;

import com.belverel.util.GlobalUtil;

import java.util.HashMap;

public class DecodeManager {
	private XDFObject mXDF;
	private DjvuDecoder mDecoder;
	/**
	 * Holds the single load thread started by the decode overloads; it is set back to null when
	 * that thread finishes its last page or is cancelled.
	 */
	private Thread mLoadPageThread;
	/**
	 * Maps a page index to true while a load for that page is queued or running, so a second
	 * request for the same page starts nothing. Every start and clear step locks on this map.
	 */
	private HashMap<Integer, Boolean> mDecodingImageMap;
	/**
	 * Set by stopThread and cleared each time a decode overload starts a thread. While it is set,
	 * an interrupted thread sends no failure message and the spread loop stops after its current
	 * page.
	 */
	private boolean mStopDecoding;
	private static DecodeManager instance = null;

	/**
	 * Creates the shared instance on the first call and returns that same object on every later
	 * call.
	 */
	public static DecodeManager getInstance() {
		if (instance == null)
			instance = new DecodeManager();

		return instance;
	}

	private DecodeManager() {
		mDecodingImageMap = new HashMap<Integer, Boolean>();
		mStopDecoding = false;
	}

	public void setXDFObject(XDFObject xdf) {
		mXDF = xdf;

		return;
	}

	/**
	 * Unlike decode, this starts a new DjvuDecoder thread for each request with no one-second
	 * delay. It reports success at once if the stored bitmap already has the type for viewMode;
	 * otherwise it starts a thread unless the page is already marked busy.
	 */
	public void decodeImage(Handler handler, int pageIndex, RectF imgRect,
			int fitMode, int viewMode) {
		if (isPageDecoded(pageIndex, viewMode)) {
			if (handler != null) {
				Message message = handler.obtainMessage();
				message.what = Constants.MessageType.SUCCESS_LOADING_IMAGE;
				message.arg1 = pageIndex;
				handler.sendMessage(message);
			}
		} else {
			synchronized (mDecodingImageMap) {
				if (!Boolean.TRUE.equals(mDecodingImageMap.get(pageIndex))) {
					DjvuDecoder decoder = new DjvuDecoder();
					// The decoder receives the busy map itself, not a copy.
					decoder.setDecodingImageMap(mDecodingImageMap);
					if (viewMode == Constants.ViewMode.VIEW_FULL) {
						Rect imageSize = mXDF.getImageSize(pageIndex);
						RectF imgRectF = new RectF(imgRect);
						RectF sourceImgRect = new RectF(imageSize);
						// The whole source image is fitted into the view, and that fitted rect is
						// passed as both decoder rects.
						sourceImgRect = GlobalUtil.calcImageRect(imgRectF,
								sourceImgRect, fitMode);
						decoder.init(mXDF, pageIndex, sourceImgRect,
								sourceImgRect, null, false, viewMode);
					} else if (viewMode == Constants.ViewMode.VIEW_REMOVE_MARGIN_VIEW) {
						RectF sourceImgRect = new RectF(
								mXDF.getImageSize(pageIndex));
						RectF realPageRect = new RectF(
								mXDF.getRealPageRect(pageIndex));
						RectF imgRectF = new RectF(imgRect);
						GlobalUtil.ResizeInfo resizeInfo = GlobalUtil
								.calcImageRectInfo(imgRectF, realPageRect, fitMode);
						realPageRect = resizeInfo.rectF;
						// Each edge of the full image rect is multiplied by the ratio returned for
						// fitting the real page rect; a ratio of 0.5 turns (0,0,1000,1200) into
						// (0,0,500,600), so the full image and the cropped page share one scale.
						sourceImgRect.top *= resizeInfo.ratio;
						sourceImgRect.left *= resizeInfo.ratio;
						sourceImgRect.bottom *= resizeInfo.ratio;
						sourceImgRect.right *= resizeInfo.ratio;
						decoder.init(mXDF, pageIndex, sourceImgRect,
								realPageRect, null, true, viewMode);
					}
					// The page is marked busy before its thread starts, so a repeat call made
					// while it is decoding is ignored.
					mDecodingImageMap.put(pageIndex, true);
					Thread thread = new Thread(decoder);
					thread.start();
				}
			}
		}
		return;
	}

	/**
	 * Decodes synchronously in full view, reusing one shared mDecoder across calls, and passes
	 * imgRect as both the source and the target rect.
	 */
	public Bitmap decodeImg(int pageIndex, RectF imgRect) {
		if (mDecoder == null)
			mDecoder = new DjvuDecoder();

		mDecoder.init(mXDF, pageIndex, imgRect, imgRect, null, false,
				Constants.ViewMode.VIEW_FULL);
		return mDecoder.PerformDecode();
	}

	/**
	 * Synchronous decode for the spread loop; it builds a new decoder on each call.
	 */
	private Bitmap decodeImg(int pageIndex, RectF imgRect,
			boolean useThumbnail, int viewMode) {
		DjvuDecoder decoder = new DjvuDecoder();
		decoder.init(mXDF, pageIndex, imgRect, imgRect, null, useThumbnail,
				viewMode);
		return decoder.PerformDecode();
	}

	/**
	 * Synchronous decode for the Rect-based decode thread; it returns null for any view mode other
	 * than the two handled here.
	 */
	private Bitmap decodeImg(int pageIndex, Rect imgRect, int fitMode,
			int viewMode) {
		Bitmap bitmap = null;
		if (viewMode == Constants.ViewMode.VIEW_FULL) {
			Rect imageSize = mXDF.getImageSize(pageIndex);
			RectF imgRectF = new RectF(imgRect);
			RectF sourceImgRect = new RectF(imageSize);
			sourceImgRect = GlobalUtil.calcImageRect(imgRectF, sourceImgRect,
					fitMode);
			DjvuDecoder decoder = new DjvuDecoder();
			decoder.init(mXDF, pageIndex, sourceImgRect, sourceImgRect, null,
					false, viewMode);
			bitmap = decoder.PerformDecode();
		} else if (viewMode == Constants.ViewMode.VIEW_REMOVE_MARGIN_VIEW) {
			Rect imageSize = mXDF.getImageSize(pageIndex);
			// Returns null when the document has no size for the page.
			if (imageSize == null)
				return null;
			RectF sourceImgRect = new RectF(imageSize);
			Rect realPageRect = mXDF.getRealPageRect(pageIndex);
			RectF realPageRectF = null;
			if (realPageRect != null)
				realPageRectF = new RectF(realPageRect);

			if (realPageRectF == null) {
				realPageRectF = sourceImgRect;
			}

			// sort swaps edges so left <= right and top <= bottom, which makes the emptiness test
			// below meaningful.
			realPageRectF.sort();
			// When the real page rect has no area, this falls back to fitting the whole image into
			// the view, with useThumbnail set to false.
			if (realPageRectF.height() <= 0 || realPageRectF.width() <= 0) {
				realPageRectF = new RectF(imgRect);
				realPageRectF = GlobalUtil.calcImageRect(realPageRectF,
						sourceImgRect, fitMode);
				DjvuDecoder decoder = new DjvuDecoder();
				decoder.init(mXDF, pageIndex, realPageRectF, realPageRectF,
						null, false, viewMode);
				bitmap = decoder.PerformDecode();
			} else {
				RectF imgRectF = new RectF(imgRect);
				GlobalUtil.ResizeInfo resizeInfo = GlobalUtil
						.calcImageRectInfo(imgRectF, realPageRectF, fitMode);
				realPageRectF = resizeInfo.rectF;
				sourceImgRect.top *= resizeInfo.ratio;
				sourceImgRect.left *= resizeInfo.ratio;
				sourceImgRect.bottom *= resizeInfo.ratio;
				sourceImgRect.right *= resizeInfo.ratio;

				DjvuDecoder decoder = new DjvuDecoder();
				decoder.init(mXDF, pageIndex, sourceImgRect, realPageRectF,
						null, true, viewMode);
				bitmap = decoder.PerformDecode();
			}
		}

		return bitmap;
	}

	/**
	 * Decides whether the stored bitmap already suits the spread request, using the type codes
	 * that the spread loop stores.
	 */
	private boolean isPageDecoded(int index, int pageMode, int viewMode) {
		boolean returnValue = false;
		int pageCount = mXDF.getTotalPage();

		// 두페지보기에서 페지갯수가 홀수이면 마지막 페지는 디코딩된것으로 본다
		if ((pageCount % 2) != 0 && pageMode == Constants.PageMode.PAGE_TWOPAGE
				&& index == pageCount) {
			return true;
		}
		// Only indexes from -1 through the page count are looked up; any other index counts as not
		// decoded.
		if (index >= -1 && index <= pageCount) {
			Bitmap pageImg = mXDF.getImage(index);

			if (pageImg == null)
				return false;

			int type = mXDF.getDecodedImageType(index);
			if (pageMode == Constants.PageMode.PAGE_ONEPAGE) {
				if ((viewMode == Constants.ViewMode.VIEW_ONEPAGE_FULL && type == 4)
						|| (viewMode == Constants.ViewMode.VIEW_ONEPAGE_WIDTH && type == 3)) {
					returnValue = true;
				}
			} else {
				if (type == 5) {
					returnValue = true;
				}
			}
		}

		return returnValue;
	}

	/**
	 * Matches the stored type against the single-view codes: 2 for VIEW_FULL and 1 for
	 * VIEW_REMOVE_MARGIN_VIEW.
	 */
	private boolean isPageDecoded(int index, int viewMode) {
		boolean returnValue = false;
		int pageCount = mXDF.getTotalPage();
		if (index >= -1 && index <= pageCount) {
			Bitmap pageImg = mXDF.getImage(index);

			int type = mXDF.getDecodedImageType(index);
			if (pageImg != null
					&& (
						(type == 2 && viewMode == Constants.ViewMode.VIEW_FULL)
						|| (type == 1 && viewMode == Constants.ViewMode.VIEW_REMOVE_MARGIN_VIEW)
					)) {
				returnValue = true;
			}
		}

		return returnValue;
	}

	/**
	 * Loads page, and also page+1 in two-page mode, in one background thread; imageRects[0]
	 * belongs to page and imageRects[1] to page+1. If a load thread is already tracked, this call
	 * only interrupts and drops it, so the next call is the one that starts a new load.
	 */
	public void decode(final int page, final Handler handler,
			final RectF[] imageRects, final int pageMode, final int viewMode) {
		synchronized (mDecodingImageMap) {
			Boolean decoding = mDecodingImageMap.get(page);
			if (decoding == null || !decoding) {
				if (mLoadPageThread != null) {
					if (mLoadPageThread.isAlive())
						mLoadPageThread.interrupt();

					mLoadPageThread = null;
				} else {
					mLoadPageThread = new Thread(new Runnable() {
						@Override
						public void run() {
							try {
								// An interrupt during this one-second delay, from a later call or
								// from stopThread, cancels the load before any decoding starts.
								Thread.sleep(1000);
								int pageIndex = page;
								int lastPageIndex = pageMode == Constants.PageMode.PAGE_TWOPAGE ? page + 1
										: page;
								for (; pageIndex <= lastPageIndex; pageIndex++) {
									boolean decoded = isPageDecoded(pageIndex,
											pageMode, viewMode);
									if (decoded) {
										// An already-decoded page reports success with arg1 set to
										// the first page of the spread, and its busy mark is
										// cleared only when a handler is given.
										if (handler != null) {
											Message message = handler
													.obtainMessage();
											message.what = Constants.MessageType.SUCCESS_LOADING_IMAGE;
											message.arg1 = page;
											handler.sendMessage(message);
											synchronized (DecodeManager.this.mDecodingImageMap) {
												DecodeManager.this.mDecodingImageMap
														.remove(pageIndex);
											}
										}
										if (pageIndex == lastPageIndex) {
											mLoadPageThread = null;
										}
										continue;
									} else {
										Thread.yield();
									}

									// 디코딩된 화상형태: 두페지보기 5, 한페지 전체 4, 한페지 너비맞춤 3
									int pageImgType = 5;
									boolean useThumbnail = true;
									if (pageMode == Constants.PageMode.PAGE_ONEPAGE) {
										if (viewMode == Constants.ViewMode.VIEW_ONEPAGE_FULL) {
											pageImgType = 4;
										} else {
											pageImgType = 3;
											useThumbnail = false;
										}
									}
									// The decoded bitmap is stored only when it is not null, but a
									// message is still sent either way, as FAIL_LOADING_IMAGE for
									// null.
									Bitmap bitmap = decodeImg(pageIndex,
											imageRects[pageIndex - page],
											useThumbnail, viewMode);
									if (bitmap != null)
										mXDF.setImage(pageIndex, bitmap,
												pageImgType);

									if (pageIndex == lastPageIndex) {
										mLoadPageThread = null;
									}

									// After a stop request, the decoded bitmap stays stored, but
									// no message is sent and no later page is decoded.
									if (DecodeManager.this.mStopDecoding) {
										break;
									}

									if (handler != null) {
										Message message = handler
												.obtainMessage();
										message.what = (bitmap != null ? Constants.MessageType.SUCCESS_LOADING_IMAGE
												: Constants.MessageType.FAIL_LOADING_IMAGE);
										message.arg1 = pageIndex;
										handler.sendMessage(message);
									}
								}
							} catch (InterruptedException ex) {
								// The failure goes to the front of the queue so the handler sees
								// it before older messages; after stopThread nothing is sent.
								if (!DecodeManager.this.mStopDecoding
										&& handler != null) {
									Message message = handler.obtainMessage();
									message.what = Constants.MessageType.FAIL_LOADING_IMAGE;
									message.arg1 = page;
									handler.sendMessageAtFrontOfQueue(message);
								}
							} finally {
								// Runs on every exit path, so the busy marks for the spread are
								// always cleared and the pages can be requested again.
								synchronized (DecodeManager.this.mDecodingImageMap) {
									DecodeManager.this.mDecodingImageMap
											.remove(page);
									if (pageMode == Constants.PageMode.PAGE_TWOPAGE)
										DecodeManager.this.mDecodingImageMap.remove(page + 1);
								}
							}
						}
					});

					// Both pages are marked busy under the lock before the thread starts, matching
					// the two removals in its finally block.
					mDecodingImageMap.put(page, true);
					if (pageMode == Constants.PageMode.PAGE_TWOPAGE)
						mDecodingImageMap.put(page + 1, true);
					mStopDecoding = false;
					mLoadPageThread.setPriority(Thread.NORM_PRIORITY);
					mLoadPageThread.start();
				}
				return;
			}
		}
	}

	/**
	 * Sets the flag before interrupting so the interrupted thread sends no failure message; the next
	 * load thread started clears it.
	 */
	public void stopThread() {
		mStopDecoding = true;
		if (mLoadPageThread != null) {
			mLoadPageThread.interrupt();
			mLoadPageThread = null;
		}
	}

	/**
	 * Loads one page for a single view mode. It returns false only when the call just cancels a
	 * tracked thread and starts nothing; it returns true when it starts a thread or the page is
	 * already busy. The handler must not be null, because the thread uses it without checking.
	 */
	public boolean decode(final int page, final Handler handler,
			final Rect viewRect, final int viewMode) {
		synchronized (mDecodingImageMap) {
			Boolean decoding = mDecodingImageMap.get(page);
			if (decoding == null || !decoding) {
				if (mLoadPageThread != null) {
					if (mLoadPageThread.isAlive())
						mLoadPageThread.interrupt();

					mLoadPageThread = null;
					return false;
				} else {
					mLoadPageThread = new Thread(new Runnable() {
						@Override
						public void run() {
							try {
								Thread.sleep(1000);
								// If the stored bitmap already fits viewMode, success is reported
								// and no decoding is done.
								boolean decoded = isPageDecoded(page, viewMode);
								if (decoded) {
									Message message = handler
											.obtainMessage();
									message.what = Constants.MessageType.SUCCESS_LOADING_IMAGE;
									message.arg1 = page;
									handler.sendMessage(message);
									mLoadPageThread = null;
									return;
								} else {
									Thread.yield();
								}

								int fitMode = Constants.FitMode.FIT_BOTH;
								Bitmap bitmap = decodeImg(page, viewRect,
										fitMode, viewMode);
								// 디코딩된 화상형태: 전체보기 2, 여백제거보기 1
								int pageImgType = 1;
								if (viewMode == Constants.ViewMode.VIEW_FULL)
									pageImgType = 2;
								if (bitmap != null)
									mXDF.setImage(page, bitmap, pageImgType);
								// The thread reference is cleared before the result is posted, so
								// a handler that calls decode again can start a new load.
								mLoadPageThread = null;
								Message message = handler.obtainMessage();
								message.what = (bitmap != null ? Constants.MessageType.SUCCESS_LOADING_IMAGE
										: Constants.MessageType.FAIL_LOADING_IMAGE);
								message.arg1 = page;
								handler.sendMessage(message);
							} catch (InterruptedException ex) {
								if (!DecodeManager.this.mStopDecoding) {
									Message message = handler.obtainMessage();
									message.what = Constants.MessageType.FAIL_LOADING_IMAGE;
									message.arg1 = page;
									handler.sendMessageAtFrontOfQueue(message);
								}
							} finally {
								synchronized (DecodeManager.this.mDecodingImageMap) {
									DecodeManager.this.mDecodingImageMap
											.remove(page);
								}
							}
						}
					});

					mDecodingImageMap.put(page, true);
					mStopDecoding = false;
					mLoadPageThread.setPriority(Thread.NORM_PRIORITY);
					mLoadPageThread.start();
				}
				return true;
			}
		}

		return true;
	}
}

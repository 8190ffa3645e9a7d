/*
 * Shows one page of an XDFObject at a time as an ImageView in portrait orientation. Pages turn by
 * horizontal fling or by taps in the left or right third, and a tap in the middle toggles the
 * activity menu. When a page is not cached in a matching form, loadPage asks the shared
 * DecodeManager to decode it and shows a white placeholder with the page number; decode results
 * come back on mHandler, which shows the page and prefetches the next one. In margin-removed mode
 * onDraw crops the page using getRealPageRect, and search hits are drawn as translucent
 * rectangles. setContent must run before paging or loading, because mXDFObject is dereferenced
 * throughout.
 */
package com.belverel.xdfplus.reader;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.GestureDetector.OnGestureListener;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.widget.ImageView;

import com.belverel.util.GlobalUtil;
import com.belverel.util.ScreenSize;
import com.belverel.xdfplus.R;
import com.belverel.xdfplus.core.Constants;
import com.belverel.xdfplus.core.DecodeManager;
import com.belverel.xdfplus.core.XDFObject;

/**
 * Each constructor casts its Context to XDFReaderMainActivity, so the view can only be created
 * inside that activity.
 */
public class XDFPortraitView extends ImageView implements OnTouchListener, OnGestureListener {
	private static final String TAG = "FAIRWORLD";
	/**
	 * Last ACTION_DOWN or ACTION_MOVE position; an ACTION_UP counts as a tap only when it lands on
	 * exactly this point.
	 */
	private PointF mStartPoint = new PointF();
	/**
	 * Kept within -1 to mTotalPage inclusive by setContent and setPage; the page label shows
	 * mCurPage + 1.
	 */
	private int mCurPage;
	private GestureDetector mGestureDetector = null;
	private XDFReaderMainActivity mMainActivity = null;
	private int mTotalPage;
	private XDFObject mXDFObject;
	/**
	 * Also decides which decoded image type isPageDecoded accepts: type 2 for VIEW_FULL, type 1
	 * for VIEW_REMOVE_MARGIN_VIEW.
	 */
	private int mViewMode;
	/**
	 * Placeholder bitmap reused across pages and recreated only when the fitted size changes;
	 * stop() recycles it.
	 */
	private Bitmap loadingBmp;
	private Paint mPaint;
	/**
	 * Screen-sized fallback used by getViewRect when the view's own visible rectangle cannot be
	 * used.
	 */
	private Rect mViewRect = new Rect();
	private XDFFindResultData mFindResultData;
	private boolean mEnableRemoveMarginMode;
	private int mPageMargin;
	/**
	 * Set once the decoded bitmap of mCurPage has been shown; it stops further placeholders and
	 * RELOAD_IMAGE retries for that page.
	 */
	private boolean mDonePageLoading;
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// All messages are dropped in landscape, so no decoding or image swap happens for this
			// view in that orientation, and once the document is released.
			Configuration config = XDFPortraitView.this.getResources()
					.getConfiguration();
			if (config.orientation == Configuration.ORIENTATION_LANDSCAPE || mXDFObject.isRecycled()) {
				return;
			}

			// arg1 holds the decoded page; a result for a page that is no longer current, for
			// example after a quick page turn, only triggers a new request for the current page.
			if (msg.what == Constants.MessageType.SUCCESS_LOADING_IMAGE) {
				if (!mXDFObject.isRecycled()) {

					if (mCurPage == msg.arg1) {
						mDonePageLoading = true;
						setImage();
						// Prefetches the following page as soon as the current one is on screen.
						loadPage(mCurPage + 1);
					} else {
						loadPage(mCurPage);
					}
				}
			} else if (msg.what == Constants.MessageType.FAIL_LOADING_IMAGE) {
				// Also receives the 2500 ms check posted by setContent; if the page is already
				// cached by then, loadPage only sets the image.
				loadPage(mCurPage);
			} else if (msg.what == Constants.MessageType.RELOAD_IMAGE) {
				if (!mDonePageLoading) {
					loadPage(mCurPage);
				}
			}
		}
	};

	public XDFPortraitView(Context context) {
		super(context);
		mMainActivity = (XDFReaderMainActivity) context;
		mViewRect.right = ScreenSize.getWidth();
		mViewRect.bottom = ScreenSize.getHeight();
		mGestureDetector = new GestureDetector(context, this);
		init();
	}

	public XDFPortraitView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mMainActivity = (XDFReaderMainActivity) context;
		mViewRect.right = ScreenSize.getWidth();
		mViewRect.bottom = ScreenSize.getHeight();
		mGestureDetector = new GestureDetector(context, this);
		init();
	}

	public XDFPortraitView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mMainActivity = (XDFReaderMainActivity) context;
		mViewRect.right = ScreenSize.getWidth();
		mViewRect.bottom = ScreenSize.getHeight();
		mGestureDetector = new GestureDetector(context, this);
		init();
	}

	/**
	 * Clamps the start page to -1..mTotalPage, so with 40 pages a request for page 50 opens page
	 * 40, and null opens page -1.
	 */
	public void setContent(XDFObject xdf, Integer page) {
		mXDFObject = xdf;
		mTotalPage = mXDFObject.getTotalPage();
		if (page == null) {
			mCurPage = -1;
		} else {
			mCurPage = page;
			if (mCurPage < -1)
				mCurPage = -1;
			else if (mCurPage > mTotalPage)
				mCurPage = mTotalPage;
		}
		// The previous content's drawable is cleared. Its bitmap is not recycled: it belongs to
		// XDFObject's image cache or is the view's own loadingBmp.
		BitmapDrawable currentDrawable = (BitmapDrawable) getDrawable();
		if (currentDrawable != null) {
			setImageDrawable(null);
		}

		mDonePageLoading = false;
		loadPage(mCurPage);
		mMainActivity.updateSeekBar(mCurPage);
		
		// Delayed FAIL_LOADING_IMAGE acts as a fallback retry in case no decode result arrives for
		// the first page.
		Message msg = mHandler.obtainMessage();
		msg.what = Constants.MessageType.FAIL_LOADING_IMAGE;
		msg.arg1 = mCurPage;
		mHandler.sendMessageDelayed(msg, 2500);
	}

	public int getCurrentPage() {
		return mCurPage;
	}
	public boolean isEnabledRemoveMarginMode() {
		return mEnableRemoveMarginMode;
	}

	public void enableRemoveMarginMode() {
		mEnableRemoveMarginMode = true;
	}
	private void init() {
		mViewMode = Constants.ViewMode.VIEW_FULL;
		setBackgroundResource(R.drawable.book_back);
		setOnTouchListener(this);
		
		// mPaint is only used for the large light gray page number on placeholders.
		mPaint = new Paint();
		mPaint.setTypeface(Typeface.create((String) null, Typeface.BOLD));
		mPaint.setTextSize(250);
		mPaint.setColor(Color.LTGRAY);
		mPaint.setFakeBoldText(true);
		mPaint.setAntiAlias(true);
		mPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
		mEnableRemoveMarginMode = false;
	}
	/**
	 * When movePage is true, positionArray must hold at least one hit, because the view jumps to
	 * the page of the first one.
	 */
	public void setFindData(XDFFindResultData findResultData, boolean movePage) {
		mFindResultData = findResultData;
		
		if (mFindResultData != null && movePage) {
			setPage(mFindResultData.positionArray.get(0).page);
		}
	}
	private Rect getViewRect() {
		Rect viewRect = new Rect();
		// Fall back to the screen size when the view is not visible in portrait shape
		if (!(getGlobalVisibleRect(viewRect) && viewRect.width() < viewRect.height())) {
			viewRect = new Rect(mViewRect);
		}

		return viewRect;
	}
	public void setViewMode(int viewMode) {
		// Margin removal is refused until enableRemoveMarginMode has been called.
		if (viewMode == Constants.ViewMode.VIEW_REMOVE_MARGIN_VIEW && !mEnableRemoveMarginMode) {
			return;
		}
		
		if (viewMode != mViewMode) {
			mViewMode = viewMode;
			if (mViewMode == Constants.ViewMode.VIEW_REMOVE_MARGIN_VIEW) {
				// Drops the current bitmap so a full-page image is not drawn with the cropped
				// layout while the cropped version loads.
				setImageBitmap(null);
			}

			Configuration config = this.getResources().getConfiguration();
			// Reloads only in portrait; in landscape the handler would drop the decode results
			// anyway.
			if (config.orientation == Configuration.ORIENTATION_PORTRAIT) {
				loadPage(mCurPage);
			}
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// A missing drawable, null bitmap or recycled bitmap all mean no page bitmap is drawn.
		boolean cannotDraw = false;
		Bitmap bmp = null;
		BitmapDrawable bmpDrawable = (BitmapDrawable) getDrawable();
		if (bmpDrawable == null) {
			cannotDraw = true;
		} else {
			bmp = bmpDrawable.getBitmap();
		}

		if (!cannotDraw && bmp == null) {
			cannotDraw = true;
		}

		if (!cannotDraw && bmp.isRecycled()) {
			cannotDraw = true;
		}

		if (mViewMode == Constants.ViewMode.VIEW_REMOVE_MARGIN_VIEW) {
			RectF partialRectF = new RectF(
					mXDFObject.getRealPageRect(mCurPage));
			Rect viewRect = getViewRect();

			RectF viewRectF = new RectF(viewRect);
			RectF imgRectF = new RectF(mXDFObject.getImageSize(mCurPage));

			int fitMode = Constants.FitMode.FIT_BOTH;
			// ri.ratio scales the whole image size, and ri.rectF is the fitted crop area that the
			// rest of this block positions.
			GlobalUtil.ResizeInfo ri = GlobalUtil.calcImageRectInfo(viewRectF,
					partialRectF, fitMode);
			imgRectF.left = 0;
			imgRectF.top = 0;
			imgRectF.right *= ri.ratio;
			imgRectF.bottom *= ri.ratio;
			
			// Shifts the scaled page so the crop's top-left sits at the origin, then centers it.
			// For example, a 1080-wide view and a 1000-wide crop give centerX = 40; the result is
			// clipped to the view and painted white as the page background.
			imgRectF.offsetTo(-ri.rectF.left, -ri.rectF.top);

			float centerX = (viewRect.width() - ri.rectF.width()) / 2;
			float centerY = (viewRect.height() - ri.rectF.height()) / 2;
			imgRectF.offset(centerX, centerY);
			imgRectF.intersect(viewRectF);
			
			Paint paint = new Paint();
			paint.setColor(Color.WHITE);
			canvas.drawRect(imgRectF, paint);
			
			if (!cannotDraw) {
				// The bitmap is drawn at the same centering offset, so it has to match the crop
				// area produced by the decoder.
				canvas.drawBitmap(bmp, centerX, centerY, paint);
				drawFindArea(canvas);
			} else {
				String pageString = String.valueOf(mCurPage + 1);
				Rect rc = new Rect();
				System.out.println(pageString);
				mPaint.getTextBounds(pageString, 0, pageString.length(), rc);
				// The number is centered within imgRectF's size, not its offset; adding
				// rc.height() is needed because drawText takes a baseline y.
				int x = (int) ((imgRectF.width() - rc.width()) / 2);
				int y = (int) ((imgRectF.height() - rc.height()) / 2) + rc.height();
				canvas.drawText(pageString, x, y, mPaint);
			}
		} else {
			// In full mode ImageView draws the bitmap itself; without a usable bitmap only the
			// book background remains.
			if (!cannotDraw) {
				super.onDraw(canvas);
				 drawFindArea(canvas); 
			}

		}
	}

	/**
	 * Maps hit rectangles from page-image coordinates to the view. In full mode the scale uses
	 * page 0's image size; otherwise it uses the crop rectangle, whose left and top are
	 * subtracted.
	 */
	private void drawFindArea(Canvas canvas) {
		if (mFindResultData == null) {
			return;
		}

		Rect imageRect;
		if (mViewMode == Constants.ViewMode.VIEW_FULL) {
			imageRect = mXDFObject.getImageSize(0);
		} else {
			imageRect = mXDFObject.getRealPageRect(mCurPage);
		}
		
		// Called only from onDraw after the drawable has been checked for null.
		Bitmap bitmap = ((BitmapDrawable) getDrawable()).getBitmap();
		if (bitmap != null) {
			int width = bitmap.getWidth();
			int height = bitmap.getHeight();

			// For example, an 800-wide bitmap of a 1600-wide page gives ratio 0.5, so a hit at x =
			// 400 maps to 200 before the centering offset is added.
			float ratio = (float) width / imageRect.width();

			Rect viewRect = getViewRect();

			Rect drawRect = new Rect();
			Paint paint = new Paint();
			paint.setARGB(128, 128, 0, 255);
			
			for (XDFFindResultData.FindWordRectData fwrd : mFindResultData.positionArray) {
				if (fwrd.page == mCurPage) {
					drawRect.left = (int) (fwrd.x * ratio - imageRect.left
							* ratio);
					drawRect.top = (int) (fwrd.y * ratio - imageRect.top * ratio);
					drawRect.right = (int) (fwrd.w * ratio + drawRect.left);
					drawRect.bottom = (int) (fwrd.h * ratio + drawRect.top);

					
					// Adds the same centering offset as the displayed bitmap: half of the spare
					// width and height of the view.
					drawRect.offset(
							(viewRect.width() - width) / 2, 
							(viewRect.height() - height) / 2);

					canvas.drawRect(drawRect, paint);
				}
			}
		}
	}

	public int getViewMode() {
		return mViewMode;
	}

	/*
	 * 인용된 페지 넘기기
	 */
	public void setPage(int page) {

		// Turning to the page already shown does nothing, so no reload and no seek bar update
		// happen.
		if (page == mCurPage) {
			return;
		}
		
		mDonePageLoading = false;
		
		if (page < -1) {
			page = -1;
		} else if (page >= mTotalPage) {
			page = mTotalPage;
		}

		mCurPage = page;
		// A page cached in the right form is shown at once; any other page goes through the
		// decoder and placeholder.
		if (isPageDecoded(page)) {
			setImage();
		} else {
			loadPage(page);
		}

		mMainActivity.updateSeekBar(mCurPage);
		mXDFObject.deleteImage(mCurPage, Configuration.ORIENTATION_PORTRAIT);
	}

	private void setPageLoadingImage(int page) {
		// In margin-removed mode onDraw paints the page background itself, so a redraw is
		// requested even when no placeholder is made.
		if (mViewMode == Constants.ViewMode.VIEW_REMOVE_MARGIN_VIEW && isShown()) {
			invalidate();
		}

		// Placeholders are drawn only for the current page, never for prefetched ones, and not
		// after its real bitmap has arrived.
		if (page == mCurPage && !mDonePageLoading) {
			Rect viewRect = getViewRect();
			viewRect.inset(mPageMargin, mPageMargin);
			RectF imgRect = new RectF(mXDFObject.getImageSize(page));
			int fitMode = Constants.FitMode.FIT_BOTH;
			if (mViewMode == Constants.ViewMode.VIEW_FULL) {
				imgRect = GlobalUtil.calcImageRect(new RectF(viewRect),
						new RectF(imgRect), fitMode);
			} else {
				RectF partialRectF = new RectF(mXDFObject.getRealPageRect(page));
				GlobalUtil.ResizeInfo ri = GlobalUtil.calcImageRectInfo(
						new RectF(viewRect), partialRectF, fitMode);

				imgRect.set(ri.rectF);
			}

			if (loadingBmp == null) {
				// RGB_565 has no alpha, so the white fill below is what shows, sized to the fitted
				// page.
				loadingBmp = Bitmap.createBitmap((int) (imgRect.width()),
						(int) (imgRect.height()), Bitmap.Config.RGB_565);
			} else if (loadingBmp.getWidth() != imgRect.width()
					|| loadingBmp.getHeight() != imgRect.height()) {
				loadingBmp.recycle();
				loadingBmp = Bitmap.createBitmap((int) imgRect.width(),
						(int) imgRect.height(), Bitmap.Config.RGB_565);
			}
			
			Canvas canvas = new Canvas(loadingBmp);
			canvas.drawColor(0x00FFFFFF);
			
			canvas.drawARGB(255,  255, 255, 255);
			
			Rect rc = new Rect();
			String pageString = String.valueOf(page + 1);
			System.out.println(pageString);
			mPaint.getTextBounds(pageString, 0, pageString.length(), rc);
			int x = (int) ((imgRect.width() - rc.width()) / 2);
			int y = (int) ((imgRect.height() - rc.height()) / 2) + rc.height();
			canvas.drawText(pageString, x, y, mPaint);
			
			setImageBitmap(loadingBmp);
			if (isShown()) {
				invalidate();
			}
		}
	}

	public boolean isPageDecoded(int page) {
		// Pages outside -1..mTotalPage are never reported as decoded.
		if (page < -1 || page > mTotalPage) {
			return false;
		}

		Bitmap bmp = mXDFObject.getImage(page);
		int type = mXDFObject.getDecodedImageType(page);

		// A cached bitmap decoded for the other view mode does not count, so switching modes
		// forces a new decode.
		if (bmp != null
				&& ((type == 2 && mViewMode == Constants.ViewMode.VIEW_FULL) || (type == 1 && mViewMode == Constants.ViewMode.VIEW_REMOVE_MARGIN_VIEW))) {

			return true;
		}

		return false;
	}

	public void loadPage(int page) {
		if (isPageDecoded(page)) {
			setImage();
		} else {
			Rect viewRect = getViewRect();
			viewRect.inset(mPageMargin, mPageMargin);
			DecodeManager dm = DecodeManager.getInstance();
			// DecodeManager is a singleton, so the document is set again before each request.
			dm.setXDFObject(mXDFObject);
			boolean ret = dm.decode(page, mHandler, viewRect, mViewMode);
			
			// If the decode request is refused, it is retried in 2000 ms through RELOAD_IMAGE.
			if (!ret) {
				Message message = mHandler.obtainMessage();
				message.what = Constants.MessageType.RELOAD_IMAGE;
				message.arg1 = page;
				mHandler.sendMessageDelayed(message, 2000);
			}
			
			// The placeholder is set after the request, and only if the current page is not yet
			// loaded.
			setPageLoadingImage(page);
		}
	}

	public void stop() {
		DecodeManager dm = DecodeManager.getInstance();
		dm.stopThread();

		if (loadingBmp != null && !loadingBmp.isRecycled()) {
			loadingBmp.recycle();
		}
	}

	private void setImage() {
		// Does nothing when the page is not cached, and avoids resetting the drawable when the
		// same bitmap is already shown.
		Bitmap currentPageBitmap = mXDFObject.getImage(mCurPage);
		BitmapDrawable currentDrawable = (BitmapDrawable) getDrawable();
		if (currentPageBitmap != null
				&& (currentDrawable == null || currentDrawable.getBitmap() != currentPageBitmap)) {
			setImageBitmap(currentPageBitmap);
		}
	}

	@Override
	public boolean onDown(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		// distanceX is start minus end, so a finger moving right is negative and turns back a
		// page. For example, 500 to 200 gives 300 and moves forward, if both thresholds are met.
		int distanceX = (int) (e1.getX() - e2.getX());
		int distanceY = (int) (e1.getY() - e2.getY());
		// Mostly vertical flings are ignored.
		if (Math.abs(distanceX) < Math.abs(distanceY)) {
			return false;
		}

		if (Math.abs(distanceX) < Constants.GestureConstant.MIN_DISTANCE || Math.abs(velocityX) < Constants.GestureConstant.MIN_VELOCITY) {
			return false;
		}

		int page;
		if (distanceX < 0) {
			page = mCurPage - 1;
			if (page >= -1) {
				setPage(page);
				// Also prefetches the page after the new one.
				loadPage(page + 1);
			}
		} else {
			page = mCurPage + 1;
			if (page < mTotalPage + 1) {
				setPage(page);
				loadPage(page + 1);
			}
		}

		return true;
	}

	@Override
	public void onLongPress(MotionEvent e) {
		
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {
		
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		Log.w(TAG, "onTouch");
		// The gesture detector gets first chance; a consumed fling ends the handling here.
		if (mGestureDetector.onTouchEvent(event)) {
			return true;
		}

		switch (event.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_UP:
			if (mStartPoint.x != event.getX() || mStartPoint.y != event.getY()) {
				break;
			}

			Rect viewRect = new Rect();
			getGlobalVisibleRect(viewRect);

			// For example, with a 1080-wide view, x < 360 goes back, x > 720 goes forward, and the
			// middle toggles the menu.
			int touchAreaWidth = viewRect.width() / 3;
			if (mStartPoint.x < touchAreaWidth) {
				int page = mCurPage - 1;
				if (page >= -1) {
					setPage(page);
					loadPage(page + 1);
				}
			} else if (mStartPoint.x > viewRect.width() - touchAreaWidth) {
				int page = mCurPage + 1;
				if (page < mTotalPage + 1) {
					setPage(page);
					loadPage(page + 1);
				}
			} else {
				mMainActivity.setToggleMenu();
			}

			break;
		case MotionEvent.ACTION_DOWN:
		case MotionEvent.ACTION_MOVE:
			mStartPoint.set(event.getX(), event.getY());
			// Returning true on DOWN keeps the view receiving the rest of the gesture, including
			// the ACTION_UP used for taps.
			return true;
		}

		return false;
	}

	public void toggle() {
		Configuration config = this.getResources().getConfiguration();
		int orientation = config.orientation;
	}
}

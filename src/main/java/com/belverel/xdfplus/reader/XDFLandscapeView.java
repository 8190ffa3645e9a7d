/*
 * Shows an XDF document in landscape, either as one page or as a two-page spread, using decoded
 * page bitmaps taken from the XDFObject and asking the DecodeManager singleton to decode pages
 * that are missing. Navigation changes mCurPage, through setPage, flings and taps on the outer
 * thirds of the view. loadPage then either shows cached bitmaps through setImage, or starts a
 * decode and puts a numbered placeholder in the slot. Decode results and timed rechecks arrive as
 * messages on mHandler, which shows the page and prefetches the next one. setContent must run
 * before anything that reaches calcView, isPageDecoded or the handler, because they all read
 * mXDFObject.
 */
package com.belverel.xdfplus.reader;

import android.content.Context;
import android.content.SharedPreferences;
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
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.belverel.util.GlobalUtil;
import com.belverel.util.ScreenSize;
import com.belverel.xdfplus.R;
import com.belverel.xdfplus.core.Constants;
import com.belverel.xdfplus.core.DecodeManager;
import com.belverel.xdfplus.core.XDFObject;

/**
 * Touch events come through onTouch and go to the GestureDetector first, so a fling is handled by
 * onFling and everything else by the switch in onTouch.
 */
public class XDFLandscapeView extends View
implements View.OnTouchListener, GestureDetector.OnGestureListener {
	private XDFObject mXDFObject;
	private int mPageMode;
	private int mCurPage;
	/**
	 * The last valid page index: isPageDecoded accepts pages from -1 up to and including this
	 * value.
	 */
	private int mTotalPage;
	private GestureDetector mGestureDetector;
	private Paint mPaint;
	private Paint mDrawPaint;
	private Rect mViewRect = new Rect();
	/**
	 * Target size for a one-page decode, as computed by calcView for the current view mode; in
	 * width mode its height can be taller than the view.
	 */
	private RectF mImageRect;
	/**
	 * Screen rectangles of the left and right slots; in one-page full mode only the left entry is
	 * used, as the centred position of mImageRect.
	 */
	private RectF[] mPageRect;
	/**
	 * Page index whose bitmap each slot's drawable holds; drawTwoPage draws a slot only when this
	 * matches the page expected there, so a bitmap from an earlier spread is never shown.
	 */
	private int[] mDrawablePage = new int[2];
	private int mViewMode;
	/**
	 * ONE_PAGE and LEFT_PAGE both equal 0, so in one-page mode the single page lives in the left
	 * slot.
	 */
	private final int ONE_PAGE = 0;
	private final int LEFT_PAGE = 0;
	private final int RIGHT_PAGE = 1;
	private int mPageMargin;
	private Bitmap[] mLoadingBmp;
	private BitmapDrawable[] mDrawable;
	private XDFReaderMainActivity mMainActivity;
	/**
	 * True once a slot shows its real decoded bitmap rather than a placeholder;
	 * setPageLoadingImage returns early while it is set, and drawing code clears it when a slot
	 * falls back.
	 */
	private boolean[] mDonePageLoading = new boolean[2];
	private PointF mStartPoint = new PointF();
	/**
	 * Vertical scroll range returned by computeVerticalScrollRange; set by calcScrollSize.
	 */
	private int mHeight;
	/**
	 * Raw Y of the previous touch event, so each ACTION_MOVE scrolls by the change since the last
	 * event.
	 */
	private int mCurrentY;
	XDFFindResultData mFindResultData;

	public XDFLandscapeView(Context context) {
		super(context);
		// The context must be an XDFReaderMainActivity or this cast throws; it is assigned before
		// init because init reads preferences through it.
		mMainActivity = (XDFReaderMainActivity) context;
		mGestureDetector = new GestureDetector(context, this);
		init();
	}

	public XDFLandscapeView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mMainActivity = (XDFReaderMainActivity) context;
		mGestureDetector = new GestureDetector(context, this);
		init();
	}

	public XDFLandscapeView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mMainActivity = (XDFReaderMainActivity) context;
		mGestureDetector = new GestureDetector(context, this);
		init();
	}

	public int getCurrentPage() {
		return mCurPage;
	}

	/**
	 * In two-page mode an odd page is rounded down to the even left page of its spread, e.g. 5
	 * becomes 4, and -1 becomes -2 because Java's remainder keeps the sign. A page equal to
	 * mCurPage does nothing.
	 */
	public void setPage(int page) {
		if (mPageMode == Constants.PageMode.PAGE_TWOPAGE && page % 2 != 0) page--;

		if (page != mCurPage) {
			// Both slots are marked as not loaded so that setPageLoadingImage will draw
			// placeholders for the new pages.
			mDonePageLoading[LEFT_PAGE] = false;
			mDonePageLoading[RIGHT_PAGE] = false;
			mCurPage = page;

			if (Constants.PageMode.PAGE_TWOPAGE == mPageMode) {
				// Cached bitmaps are shown at once only when both pages of the spread are decoded;
				// otherwise loadPage starts one decode for the spread and puts placeholders in
				// both slots.
				if (this.isPageDecoded(mCurPage) && this.isPageDecoded(mCurPage + 1)) {
					mDonePageLoading[LEFT_PAGE] = true;
					Bitmap bmpPreloaded = mXDFObject.getImage(page);
					this.setImageBitmap(LEFT_PAGE, bmpPreloaded, page);
				}
				else {
					this.loadPage(mCurPage);
				}

				// The right page is checked again on its own so that an already decoded right page
				// replaces its placeholder straight away.
				if (this.isPageDecoded(mCurPage + 1)) {
					mDonePageLoading[RIGHT_PAGE] = true;
					Bitmap bmpPreloaded = mXDFObject.getImage(page + 1);
					this.setImageBitmap(RIGHT_PAGE, bmpPreloaded, page + 1);
				}
			}
			else {
				if (this.isPageDecoded(page)) {
					mDonePageLoading[LEFT_PAGE] = true;
					Bitmap bmpPreloaded = mXDFObject.getImage(page);
					this.setImageBitmap(LEFT_PAGE, bmpPreloaded, page);
				}
				else {
					this.loadPage(page);
				}
			}

			mMainActivity.updateSeekBar(mCurPage);
			mXDFObject.deleteImage(mCurPage, Configuration.ORIENTATION_LANDSCAPE);
		}
	}

	public void init() {
		// mViewRect is a landscape fallback built from the screen size, with the longer side as
		// width: 720 by 1280 gives 1280 by 720. getViewRect uses it when the view has no
		// landscape-shaped visible rectangle yet.
		int w = ScreenSize.getWidth();
		int h = ScreenSize.getHeight();

		mViewRect.right = Math.max(w, h);
		mViewRect.bottom = Math.min(w, h);

		mDonePageLoading[LEFT_PAGE] = false;
		mDonePageLoading[RIGHT_PAGE] = false;

		mLoadingBmp = new Bitmap[2];
		mDrawable = new BitmapDrawable[2];
		mPageRect = new RectF[2];
		mPageRect[LEFT_PAGE] = new RectF();
		mPageRect[RIGHT_PAGE] = new RectF();

		mDrawPaint = new Paint();

		SharedPreferences pref = mMainActivity.getSharedPreferences(Constants.PREFERENCE_NAME, Context.MODE_PRIVATE);
		// The view mode and page mode come from the saved landscape preferences, defaulting to
		// fit-width and one page.
		mViewMode = pref.getInt(Constants.PreferenceKey.LANDSCAPE_ONEPAGE_VIEW_MODE, Constants.ViewMode.VIEW_ONEPAGE_WIDTH);
		mPageMode = pref.getInt(Constants.PreferenceKey.LANDSCAPE_PAGE_MODE, Constants.PageMode.PAGE_ONEPAGE);
		mPageMargin = Constants.ViewOption.DEFAULT_PAGE_MARGIN;

		this.setPadding(mPageMargin, mPageMargin, mPageMargin, mPageMargin);

		this.setOnTouchListener(this);

		this.setBackgroundResource(R.drawable.book_back);

		mPaint = new Paint();
		Typeface font = Typeface.create((String)null, Typeface.BOLD);
		mPaint.setTypeface(font);
		// The page-number font used on placeholders; setPageLoadingImage resets the size to 300
		// for one page and 150 for two pages.
		mPaint.setTextSize(300);
		mPaint.setColor(Color.LTGRAY);
		mPaint.setFakeBoldText(true);
		mPaint.setAntiAlias(true);
		mPaint.setFlags(Paint.ANTI_ALIAS_FLAG);

		this.setVerticalScrollBarEnabled(true);
	}

	/**
	 * A null page gives the start position -1, or -2 in two-page mode. Any other page is clamped
	 * to -1..mTotalPage and then, in two-page mode, rounded down to even, so 7 becomes 6.
	 */
	public void setContent(XDFObject xdfObject, Integer page) {
		mXDFObject = xdfObject;
		mTotalPage = mXDFObject.getTotalPage();

		if (page == null) {
			mCurPage = -1;
			if(mPageMode == Constants.PageMode.PAGE_TWOPAGE) mCurPage--;
		}
		else {
			mCurPage = page;

			if (mCurPage <= -1) {
				mCurPage = -1;
			}
			else if (mCurPage > mTotalPage) {
				mCurPage = mTotalPage;
			}

			if (mPageMode == Constants.PageMode.PAGE_TWOPAGE && mCurPage % 2 != 0) mCurPage--;
		}

		// calcView has to run before loadPage, because the decode request and the placeholder
		// sizes come from the rectangles it computes.
		this.calcView();

		this.loadPage(mCurPage);
		mMainActivity.updateSeekBar(mCurPage);

		// Reloads the start page after 2.5 s through FAIL_LOADING_IMAGE, in case the first decode was
		// requested before the view had its final layout.
		Message msg = mHandler.obtainMessage();
		msg.what = Constants.MessageType.FAIL_LOADING_IMAGE;
		msg.arg1 = mCurPage;
		mHandler.sendMessageDelayed(msg, 2500);
	}

	/**
	 * Prefetches only once the pages on screen are decoded, so it never competes with them. A null
	 * handler means no SUCCESS_LOADING_IMAGE message comes back for this page.
	 */
	private void loadPageInBackground(int page) {
		if (mPageMode == Constants.PageMode.PAGE_TWOPAGE) {
			if(this.isPageDecoded(mCurPage) && this.isPageDecoded(mCurPage+1)) {
				// When both pages of the target spread are already decoded there is nothing to
				// prefetch.
				if (this.isPageDecoded(page) && this.isPageDecoded(page+1)) return;

				DecodeManager dm = DecodeManager.getInstance();
				dm.setXDFObject(mXDFObject);

				RectF[] imgRects = new RectF[2];
				// Copies of the slot rectangles are moved to the origin so that only their sizes
				// go to the decoder and mPageRect is left unchanged.
				imgRects[0] = new RectF(mPageRect[LEFT_PAGE]);
				imgRects[0].offsetTo(0, 0);
				imgRects[1] = new RectF(mPageRect[RIGHT_PAGE]);
				imgRects[1].offsetTo(0, 0);

				dm.decode(page, null, imgRects, mPageMode, mViewMode);
			}
		}
		else {
			if(this.isPageDecoded(mCurPage) && !this.isPageDecoded(page)) {
				DecodeManager dm = DecodeManager.getInstance();
				dm.setXDFObject(mXDFObject);

				RectF[] imgRects = new RectF[1];
				imgRects[0] = mImageRect;

				dm.decode(page, null, imgRects, mPageMode, mViewMode);
			}
		}
	}

	private void loadPage(int page) {
		if (mPageMode == Constants.PageMode.PAGE_TWOPAGE) {

			// In two-page mode page is the left page of the spread and one decode request covers
			// page and page+1.
			if (this.isPageDecoded(page) && this.isPageDecoded(page+1)) {
				this.setImage();
			}
			else {
				DecodeManager dm = DecodeManager.getInstance();
				dm.setXDFObject(mXDFObject);

				RectF[] imgRects = new RectF[2];
				imgRects[0] = new RectF(mPageRect[LEFT_PAGE]);
				imgRects[0].offsetTo(0, 0);
				imgRects[1] = new RectF(mPageRect[RIGHT_PAGE]);
				imgRects[1].offsetTo(0, 0);

				// Unlike the prefetch, this passes mHandler, so a SUCCESS_LOADING_IMAGE message arrives when
				// decoding finishes.
				dm.decode(page, mHandler, imgRects, mPageMode, mViewMode);

				// setPageLoadingImage does nothing unless the page is the one currently expected
				// in that slot, so a stale or prefetch request never overwrites what is on screen.
				this.setPageLoadingImage(page, LEFT_PAGE);
				this.setPageLoadingImage(page+1, RIGHT_PAGE);
			}
		}
		else {
			if (this.isPageDecoded(page)) {
				this.setImage();
			}
			else {
				DecodeManager dm = DecodeManager.getInstance();
				dm.setXDFObject(mXDFObject);

				RectF[] imgRects = new RectF[1];
				imgRects[0] = mImageRect;

				dm.decode(page, mHandler, imgRects, mPageMode, mViewMode);

				this.setPageLoadingImage(page, LEFT_PAGE);
			}
		}
	}

	/**
	 * Stops the decode thread and recycles both placeholder bitmaps and the bitmaps held by both
	 * slot drawables. The drawing code checks isRecycled, so a later draw falls back to setImage
	 * or a blank page instead of drawing a recycled bitmap.
	 */
	public void stop() {
		DecodeManager dm = DecodeManager.getInstance();
		dm.stopThread();
		if (mLoadingBmp[LEFT_PAGE] != null && !mLoadingBmp[LEFT_PAGE].isRecycled())
			mLoadingBmp[LEFT_PAGE].recycle();
		if (mLoadingBmp[RIGHT_PAGE] != null && !mLoadingBmp[RIGHT_PAGE].isRecycled())
			mLoadingBmp[RIGHT_PAGE].recycle();
		if (mDrawable[LEFT_PAGE] != null)
		{
			Bitmap bmp = mDrawable[LEFT_PAGE].getBitmap();
			if (bmp != null && !bmp.isRecycled())
				bmp.recycle();
		}
		if (mDrawable[RIGHT_PAGE] != null)
		{
			Bitmap bmp = mDrawable[RIGHT_PAGE].getBitmap();
			if (bmp != null && !bmp.isRecycled())
				bmp.recycle();
		}
	}	

	private void setImage() {
		if (mXDFObject == null)
			return;

		Bitmap bmp;

		// The two-page branch does not check whether the pages are decoded; setImageBitmap ignores
		// a null bitmap, so a slot keeps its previous drawable until a real image exists.
		if (mPageMode == Constants.PageMode.PAGE_TWOPAGE) {
			mDonePageLoading[LEFT_PAGE] = true;
			bmp = mXDFObject.getImage(mCurPage);
			this.setImageBitmap(LEFT_PAGE, bmp, mCurPage);
			mDonePageLoading[RIGHT_PAGE] = true;
			bmp = mXDFObject.getImage(mCurPage + 1);
			this.setImageBitmap(RIGHT_PAGE, bmp, mCurPage + 1);
		}
		else {
			if (!this.isPageDecoded(mCurPage)) {
				this.setPageLoadingImage(mCurPage, LEFT_PAGE);
			}
			else {
				mDonePageLoading[LEFT_PAGE] = true;
				bmp = mXDFObject.getImage(mCurPage);
				this.setImageBitmap(LEFT_PAGE, bmp, mCurPage);
			}
		}
		invalidate();
	}

	public void toggle() {
		Configuration config = getResources().getConfiguration();

		if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			// Only resets the vertical scroll to the top, and only while the device is in
			// landscape.
			this.scrollTo(0, 0);
		}
	}

	public void setFindData(XDFFindResultData findResultData, boolean movePage) {
		mFindResultData = findResultData;
		// With movePage the view jumps to the page of the first result in positionArray.
		if (mFindResultData != null && movePage)
			this.setPage(mFindResultData.positionArray.get(0).page);
	}

	public void setPageMode(int pageMode) {
		boolean pageChanged = false;
		int page = mCurPage;

		// Going from one page to two pages on an odd page moves to the even page before it through
		// setPage, which also requests its decode; otherwise the current images are simply
		// refreshed for the new layout.
		if (mPageMode == Constants.PageMode.PAGE_ONEPAGE && pageMode == Constants.PageMode.PAGE_TWOPAGE && mCurPage % 2 != 0) {
			page--;
			pageChanged = true;
		}

		mPageMode = pageMode;
		// calcView must run before setPage or setImage so that placeholders and decode requests
		// use the new page rectangles.
		this.calcView();

		if (pageChanged)
			this.setPage(page);
		else 
			this.setImage();
	}

	public void setViewMode(int viewMode) {
		if (viewMode != mViewMode)
		{
			mViewMode = viewMode;
			this.calcView();

			// Only fit-width mode scrolls vertically, so full mode hides the scroll bar and
			// returns to the top.
			if (mViewMode == Constants.ViewMode.VIEW_ONEPAGE_WIDTH) {
				this.setVerticalScrollBarEnabled(true);
			}
			else {
				this.setVerticalScrollBarEnabled(false);
				this.scrollTo(0,  0);
			}

			// The page is reloaded because isPageDecoded accepts a different decoded type for each
			// view mode, so images decoded for the old mode are not shown.
			this.loadPage(mCurPage);
		}
	}

	public void calcView() {
		RectF viewRect;
		// Page 0's image size is used as the aspect ratio for every page.
		RectF imgRect = new RectF(mXDFObject.getImageSize(0));
		int fitMode;

		if (mPageMode == Constants.PageMode.PAGE_ONEPAGE) {
			viewRect = new RectF(getViewRect(LEFT_PAGE));

			if (mViewMode == Constants.ViewMode.VIEW_ONEPAGE_FULL) {
				viewRect.inset(mPageMargin, mPageMargin);
				fitMode = Constants.FitMode.FIT_BOTH;

				mImageRect = GlobalUtil.calcImageRect(viewRect, new RectF(imgRect), fitMode);	
				mPageRect[LEFT_PAGE].set(mImageRect);
				// The fitted page is centred in the inset area and shifted back by the margin: a
				// fitted width of 800 in a 1260-wide area with margin 10 gives left
				// (1260-800)/2+10 = 240.
				mPageRect[LEFT_PAGE].offsetTo((viewRect.width() - mImageRect.width())/2 + mPageMargin, (viewRect.height() - mImageRect.height())/2 + mPageMargin);
			}
			else {
				// Fit-width keeps only left and right margins; the fitted height can exceed the
				// view and is then scrolled.
				viewRect.left = mPageMargin;
				viewRect.right = viewRect.right - mPageMargin;
				fitMode = Constants.FitMode.FIT_WIDTH;

				mImageRect = GlobalUtil.calcImageRect(viewRect, new RectF(imgRect), fitMode);
			}
		}
		else {
			viewRect = new RectF(getViewRect(LEFT_PAGE));

			viewRect.left += mPageMargin;
			viewRect.top += mPageMargin;
			viewRect.bottom -= mPageMargin;

			// Both slots share one size, fitted into the left half. The left page is aligned to
			// the right edge of its half and the right page to the left edge of its half, so the
			// two meet at the centre.
			RectF sizeRect = new RectF(GlobalUtil.calcImageRect(viewRect, new RectF(imgRect), Constants.FitMode.FIT_BOTH));

			mPageRect[LEFT_PAGE].right = viewRect.right;
			mPageRect[LEFT_PAGE].left = viewRect.right - sizeRect.width();
			// The margin was subtracted from both top and bottom, so this equals (full height
			// minus page height)/2: with height 720 and page height 600 the top is 60.
			mPageRect[LEFT_PAGE].top = (viewRect.height() - sizeRect.height())/2 + mPageMargin;	
			mPageRect[LEFT_PAGE].bottom = mPageRect[LEFT_PAGE].top + sizeRect.height();

			viewRect = new RectF(getViewRect(RIGHT_PAGE));

			viewRect.right -= mPageMargin;
			viewRect.top += mPageMargin;
			viewRect.bottom -= mPageMargin;

			mPageRect[RIGHT_PAGE].left = viewRect.left;
			mPageRect[RIGHT_PAGE].right = viewRect.left + sizeRect.width();
			mPageRect[RIGHT_PAGE].top = (viewRect.height() - sizeRect.height())/2 + mPageMargin;
			mPageRect[RIGHT_PAGE].bottom = mPageRect[RIGHT_PAGE].top + sizeRect.height();
		}

		this.calcScrollSize();
	}

	private void calcScrollSize() {
		// getHeight is 0 before layout; fit-width one-page mode replaces it with the image height
		// plus 20, so the whole page can be scrolled into view.
		mHeight = this.getHeight();

		if (mPageMode == Constants.PageMode.PAGE_ONEPAGE && mViewMode == Constants.ViewMode.VIEW_ONEPAGE_WIDTH) {
			mHeight = (int) (20 + mImageRect.height());
		}
	}

	@Override
	public void computeScroll() {
		super.computeScroll();
	}

	@Override
	protected int computeVerticalScrollExtent() {
		return super.computeVerticalScrollExtent();
	}

	@Override
	protected int computeVerticalScrollOffset() {
		return super.computeVerticalScrollOffset();
	}

	@Override
	protected int computeVerticalScrollRange() {
		// The range is the value stored by calcScrollSize rather than the View default, and
		// onTouch clamps drag scrolling against it.
		return mHeight;
	}

	public int getPageMode() {
		return mPageMode;
	}

	public int getViewMode() {
		return mViewMode;
	}

	private Rect getViewRect(int pageType) {
		Rect viewRect = new Rect();

		// The visible rectangle is used only if it is wider than tall; its width is forced to
		// getWidth because the visible part can be clipped.
		if (this.getGlobalVisibleRect(viewRect)) {
			viewRect.right = viewRect.left + this.getWidth();
			if (viewRect.width() > viewRect.height()) {
				if (mPageMode != Constants.PageMode.PAGE_ONEPAGE) {
					if (pageType == LEFT_PAGE) {
						// Halves are split at centerX, with the left half ending one pixel short:
						// for width 1280 the left half ends at 639 and the right half starts at
						// 640.
						viewRect.right = viewRect.centerX() - 1;
					}
					else {
						viewRect.left = viewRect.centerX();
					}
				}

				return viewRect;
			}
		}

		viewRect = new Rect(mViewRect);

		if (mPageMode == Constants.PageMode.PAGE_TWOPAGE) {
			if (pageType == LEFT_PAGE) {
				viewRect.right = viewRect.centerX() - 1;
			}
			else {
				viewRect.left = viewRect.centerX();
			}
		}

		return viewRect;
	}

	private void setImageBitmap(int pageType, Bitmap newBmp, int page) {
		// A null bitmap is ignored and the slot keeps its current drawable.
		if (newBmp != null)
		{
			if (mDrawable[pageType] == null)
			{
				mDrawable[pageType] = new BitmapDrawable(newBmp);
				mDrawable[pageType].setBounds(0, 0, newBmp.getWidth(), newBmp.getHeight());
				mDrawablePage[pageType] = page;
			}
			else if(mDrawable[pageType] != null)
			{
				Bitmap bmp = mDrawable[pageType].getBitmap();
				if (bmp != null && !bmp.isRecycled())
				{
					// The same bitmap object returns without invalidating, so a caller that has
					// redrawn into a reused bitmap must invalidate on its own.
					if (bmp == newBmp) return;

					// Each new bitmap gets a fresh drawable with bounds at the bitmap's own size,
					// and the page it belongs to is recorded in mDrawablePage.
					mDrawable[pageType] = new BitmapDrawable(newBmp);
					mDrawable[pageType].setBounds(0, 0, newBmp.getWidth(), newBmp.getHeight());
					mDrawablePage[pageType] = page;
				}
				else
				{
					mDrawable[pageType] = new BitmapDrawable(newBmp);
					mDrawable[pageType].setBounds(0, 0, newBmp.getWidth(), newBmp.getHeight());
					mDrawablePage[pageType] = page;
				}
			}

			invalidate();
		}
	}

	private boolean isPageDecoded(int page) {
		// With an odd total in two-page mode, the index mTotalPage counts as decoded, so that
		// position never holds up the last spread.
		if (mTotalPage % 2 != 0) {
			if (mPageMode == Constants.PageMode.PAGE_TWOPAGE && page == mTotalPage)
				return true;
		}

		if (page < -1 || page > mTotalPage)
			return false;

		Bitmap bmpPreloaded = mXDFObject.getImage(page);
		if (bmpPreloaded == null) return false;

		// A page counts as decoded only when its decoded type fits the current layout: 4 for
		// one-page full, 3 for one-page width and 5 for two pages. Any other cached bitmap is
		// treated as not ready.
		int type = mXDFObject.getDecodedImageType(page);
		if (mPageMode == Constants.PageMode.PAGE_ONEPAGE) {
			if (mViewMode == Constants.ViewMode.VIEW_ONEPAGE_FULL && type == 4)
				return true;

			if (mViewMode == Constants.ViewMode.VIEW_ONEPAGE_WIDTH && type == 3)
				return true;
		}
		else
		{
			if (type == 5)
				return true;
		}

		return false;
	}

	private void setPageLoadingImage(int page, int pageType) {
		int comparePage;

		if (pageType == LEFT_PAGE) {
			comparePage = mCurPage;
		}
		else {
			comparePage = mCurPage + 1;
		}

		// Only the page currently expected in the slot gets a placeholder: mCurPage for the left
		// slot and mCurPage+1 for the right.
		if (page != comparePage) {
			return;
		}

		if (mDonePageLoading[pageType]) return;

		if (this.isPageDecoded(page)) {
			Bitmap bmpPreloaded = mXDFObject.getImage(page);
			this.setImageBitmap(pageType, bmpPreloaded, page);
			mDonePageLoading[pageType] = true;
			return;
		}

		RectF imgRect;

		if (mPageMode == Constants.PageMode.PAGE_ONEPAGE) {
			imgRect = new RectF(mImageRect);
			mPaint.setTextSize(300);
		}
		else {
			imgRect = new RectF(mPageRect[pageType]);
			mPaint.setTextSize(150);
		}

		// The placeholder bitmap for each slot is reused and recreated only when the target size
		// changes, e.g. after a page mode switch.
		if (mLoadingBmp[pageType] == null) {
			mLoadingBmp[pageType] = Bitmap.createBitmap(
					(int) imgRect.width(),
					(int) imgRect.height(),
					Bitmap.Config.RGB_565);
		}
		else if (mLoadingBmp[pageType].getWidth() != imgRect.width() || mLoadingBmp[pageType].getHeight() != imgRect.height()){
			mLoadingBmp[pageType].recycle();

			mLoadingBmp[pageType] = Bitmap.createBitmap(
					(int) imgRect.width(),
					(int) imgRect.height(),
					Bitmap.Config.RGB_565);
		}

		Canvas canvas = new Canvas(mLoadingBmp[pageType]);

		Bitmap bmpPreloaded = mXDFObject.getImage(page);
		int type = mXDFObject.getDecodedImageType(page);

		// A cached bitmap of another decoded type, anything but 0 or 1, is stretched into the
		// placeholder as a preview in full or two-page mode; otherwise the placeholder is white
		// with the 1-based page number, so page 4 shows "5".
		if (bmpPreloaded != null &&
				((mPageMode == Constants.PageMode.PAGE_ONEPAGE &&
				mViewMode == Constants.ViewMode.VIEW_ONEPAGE_FULL &&
				type != 1 &&
				type != 0) ||
				(mPageMode == Constants.PageMode.PAGE_TWOPAGE &&
				type != 1 &&
				type != 0))) {
			RectF dstRect = new RectF(0, 0, canvas.getWidth(), canvas.getHeight());
			Rect srcRect = new Rect(0, 0, bmpPreloaded.getWidth(), bmpPreloaded.getHeight());
			canvas.drawBitmap(bmpPreloaded, srcRect, dstRect, mDrawPaint);
		}
		else {
			canvas.drawColor(0x00FFFFFF);
			canvas.drawARGB(255, 255, 255, 255);

			Rect rc = new Rect();
			String pageString = String.valueOf(page+1);

			mPaint.getTextBounds(pageString, 0, pageString.length(), rc);

			// x and y centre the text bounds in the placeholder, with y passed to drawText as the
			// text baseline.
			int x = (int) ((imgRect.width() - rc.width())/2);
			int y = (int) ((imgRect.height() - rc.height())/2);

			canvas.drawText(pageString, x, y, mPaint);
		}

		setImageBitmap(pageType, mLoadingBmp[pageType], page);
		// This invalidate is needed: when the reused placeholder bitmap is already the slot's
		// bitmap, setImageBitmap returns without invalidating.
		this.invalidate();

		// UPDATE_IMAGE rechecks in 2 s whether the real image has arrived.
		Message msg = mHandler.obtainMessage();
		msg.what = Constants.MessageType.UPDATE_IMAGE;
		mHandler.sendMessageDelayed(msg, 2000);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Nothing is drawn until setContent has supplied a document.
		if (mXDFObject == null) return;

		if (mPageMode == Constants.PageMode.PAGE_ONEPAGE) {
			this.drawOnePage(canvas);
		}
		else {
			this.drawTwoPage(canvas);
		}
	}

	private void drawOnePage(Canvas canvas) {
		if (mImageRect == null) return;

		// A missing, recycled or placeholder drawable leads to setImage, which shows the decoded
		// image if one exists or else sets up a placeholder.
		if (mDrawable[LEFT_PAGE] == null || mDrawable[LEFT_PAGE].getBitmap().isRecycled() || !mDonePageLoading[LEFT_PAGE]) {
			mDonePageLoading[LEFT_PAGE] = false;
			setImage();
		}

		if (mViewMode == Constants.ViewMode.VIEW_ONEPAGE_FULL) {
			canvas.save();
			// Full mode draws at the centred position that calcView stored in mPageRect.
			canvas.translate(mPageRect[LEFT_PAGE].left, mPageRect[LEFT_PAGE].top);
			mDrawable[LEFT_PAGE].draw(canvas);
			canvas.restore();
		}
		else {
			if (mImageRect != null && mImageRect.height() <= 0 && mImageRect.width() <= 0) return;

			int scrollY = this.getScrollY();

			canvas.save();
			// The top offset is the margin minus the scroll position while that is positive, and 0
			// after it: with a margin of 10 and scrollY 4 the page is drawn 6 pixels lower.
			if ((mPageMargin - scrollY) > 0) {
				canvas.translate(mPageMargin, mPageMargin-scrollY);
			}
			else {
				canvas.translate(mPageMargin, 0);
			}

			if (mDrawable[LEFT_PAGE] == null) return;

			mDrawable[LEFT_PAGE].draw(canvas);
			canvas.restore();
		}
		// Search highlights are drawn after the page so they appear on top of it.
		this.drawFindArea(canvas);
	}

	private void drawBlankPage(Canvas canvas, int pageType) {
		RectF rect = mPageRect[pageType];
		int pageNumber;

		// pageNumber is 1-based for display; the image index is pageNumber-1.
		if (pageType == LEFT_PAGE)
			pageNumber = mCurPage + 1;
		else
			pageNumber = mCurPage + 2;

		Bitmap bmp = mXDFObject.getImage(pageNumber - 1);
		int type = mXDFObject.getDecodedImageType(pageNumber - 1);

		if (bmp != null &&
				((mPageMode == Constants.PageMode.PAGE_ONEPAGE &&
				mViewMode == Constants.ViewMode.VIEW_ONEPAGE_FULL &&
				type != 1 &&
				type != 0) ||
				(mPageMode == Constants.PageMode.PAGE_TWOPAGE &&
				type != 1 &&
				type != 0))) {
			Rect bmpRect = new Rect(0, 0, bmp.getWidth(), bmp.getHeight());
			canvas.drawBitmap(bmp, bmpRect, rect, mDrawPaint);
		}
		else if ((pageType != LEFT_PAGE || mCurPage > -2)	&&
			(pageType != RIGHT_PAGE || ((mTotalPage % 2 != 0 || mCurPage != mTotalPage) &&
			(mTotalPage % 2 != 1 || mCurPage != mTotalPage - 1)))) {
			Paint paint = new Paint();
			paint.setColor(Color.WHITE);
			canvas.drawRect(rect, paint);

			Rect rc = new Rect();
			String  pageString = String.valueOf(pageNumber);
			mPaint.setTextSize(150);
			mPaint.getTextBounds(pageString, 0, pageString.length(), rc);

			int x = (int) ((rect.width() - rc.width())/2) + (int) rect.left;
			// drawText takes a baseline, so the text height is added to centre the digits
			// vertically in the slot.
			int y = (int) ((rect.height() - rc.height())/2) + (int) (rc.height() + rect.top);

			canvas.drawText(pageString, x, y, mPaint);
		}
	}

	private void drawTwoPage(Canvas canvas) {
		// setImage runs on every two-page draw to pick up newly decoded bitmaps; setImageBitmap
		// skips bitmaps that are already shown.
		setImage();

		if (mCurPage > -2) {
			// A slot's bitmap is drawn only if it was recorded for the page now in that slot;
			// otherwise the flag is cleared and drawBlankPage shows a preview or a number.
			if (mDrawable[LEFT_PAGE] != null && !mDrawable[LEFT_PAGE].getBitmap().isRecycled() && mCurPage == mDrawablePage[LEFT_PAGE]) {
				Bitmap bmp = mDrawable[LEFT_PAGE].getBitmap();
				Rect srcRect = new Rect(0, 0, bmp.getWidth(), bmp.getHeight());
				canvas.drawBitmap(bmp, srcRect, mPageRect[LEFT_PAGE], mDrawPaint);
			}
			else {
				mDonePageLoading[LEFT_PAGE] = false;
				drawBlankPage(canvas, LEFT_PAGE);
			}
		}

		// With an even total the spread starting at mTotalPage has no right page, so its right
		// slot is left empty.
		if (mCurPage != mTotalPage || mTotalPage % 2 != 0) {
			if (mDrawable[RIGHT_PAGE] != null && !mDrawable[RIGHT_PAGE].getBitmap().isRecycled() && mCurPage+1 == mDrawablePage[RIGHT_PAGE]) {
				Bitmap bmp = mDrawable[RIGHT_PAGE].getBitmap();
				Rect srcRect = new Rect(0, 0, bmp.getWidth(), bmp.getHeight());
				canvas.drawBitmap(bmp, srcRect, mPageRect[RIGHT_PAGE], mDrawPaint);
			}
			else {
				mDonePageLoading[RIGHT_PAGE] = false;		
				drawBlankPage(canvas, RIGHT_PAGE);
			}
		}

		if (mDrawPaint == null) {
			mDrawPaint = new Paint();
			mDrawPaint.setColor(Color.BLACK);
		}

		// A vertical line is drawn at the inner edge of the right page to mark the spine between
		// the two pages.
		canvas.drawLine(mPageRect[RIGHT_PAGE].left, mPageRect[RIGHT_PAGE].top,
				mPageRect[RIGHT_PAGE].left, mPageRect[RIGHT_PAGE].bottom, mDrawPaint);
	}

	@Override
	public boolean onDown(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		// distanceX is start minus end, so a swipe to the left is positive and goes to the next
		// page: from x 500 to x 200 gives 300. Swipes that move more vertically than horizontally
		// are not treated as flings.
		int distanceX = (int) (e1.getX() - e2.getX());
		int distanceY = (int) (e1.getY() - e2.getY());

		if (Math.abs(distanceX) < Math.abs(distanceY))
			return false;

		if (Math.abs(distanceX) >= Constants.GestureConstant.MIN_DISTANCE && Math.abs(velocityX) >= Constants.GestureConstant.MIN_VELOCITY) {
			if (distanceX < 0) {
				prevPage();
			}
			else {
				nextPage();
			}

			return true;
		}
		else {
			return false;
		}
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
		boolean result = false;

		// Events the GestureDetector reports as handled stop here; among this class's listener
		// methods only onFling can report handling.
		if (mGestureDetector.onTouchEvent(event)) {
			result = true;
		}
		else {
			switch (event.getAction() & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_DOWN:
				mStartPoint.set(event.getX(), event.getY());
				mCurrentY = (int) event.getRawY();
				result = true;
				break;
			case MotionEvent.ACTION_MOVE:
				if (mPageMode == Constants.PageMode.PAGE_ONEPAGE && mViewMode == Constants.ViewMode.VIEW_ONEPAGE_WIDTH) {
					int vExtent = computeVerticalScrollExtent();
					int vRange = computeVerticalScrollRange();

					// The new offset is the current scroll plus the finger's raw movement since
					// the last event, clamped to 0..range-extent: scrollY 100 with the finger
					// going from 500 to 460 scrolls to 140.
					int offset = (int)(getScrollY() + mCurrentY - event.getRawY());

					if (offset < 0)
						offset = 0;
					else if (vRange - vExtent <= offset)
						offset = vRange - vExtent;
					scrollTo(0, offset);
				}

				mCurrentY = (int) event.getRawY();
				result = true;
				break;
			case MotionEvent.ACTION_UP:
				float xDistance = Math.abs(mStartPoint.x - event.getX());
				float yDistance = Math.abs(mStartPoint.y - event.getY());

				// Only a press that moved 10 pixels or less on both axes counts as a tap.
				if (xDistance > 10 || yDistance > 10)
					break;

				Rect viewRect = new Rect();
				this.getGlobalVisibleRect(viewRect);

				// Taps on the left or right third turn the page, the middle toggles the menu
				int touchWidth = viewRect.width() / 3;

				if (mStartPoint.x < touchWidth) {
					prevPage();
				}
				else if (mStartPoint.x > viewRect.width() - touchWidth) {
					nextPage();
				}
				else {
					mMainActivity.setToggleMenu();
				}
				break;
			}
		}

		return result;
	}

	private void nextPage() {
		if (mPageMode == Constants.PageMode.PAGE_ONEPAGE) {
			// Going forward in fit-width mode starts the new page from the top.
			if (this.isVerticalScrollBarEnabled())
				this.scrollTo(0, 0);
			if (mCurPage < mTotalPage)
				setPage(mCurPage + 1);

			// The prefetch index is taken after setPage, so it points past the page now shown.
			loadPageInBackground(mCurPage + 1);
		}
		else {
			// Moving forward requires that a spread exists after the current one: with a total of
			// 10 the view goes from 8 to 10 and stops there; with a total of 9 it goes from 6 to 8
			// and stops.
			if (mTotalPage % 2 ==0) {
				if (mCurPage <= mTotalPage - 2) 
					setPage(mCurPage + 2);
			}
			else {
				if (mCurPage < mTotalPage - 1)
					setPage(mCurPage + 2);
			}

			loadPageInBackground(mCurPage + 2);
		}

		this.invalidate();
	}

	private void prevPage() {
		if (mPageMode == Constants.PageMode.PAGE_ONEPAGE) {
			// One-page mode stops at -1 and two-page mode at -2, because the move is allowed only
			// while mCurPage is 0 or more.
			if (mCurPage >= 0)
				setPage(mCurPage - 1);
		}
		else {
			if (mTotalPage % 2 == 0) {
				if (mCurPage >= 0)
					setPage(mCurPage - 2);
			}
			else {
				if (mCurPage >= 0)
					setPage(mCurPage - 2);
			}
		}

		this.invalidate();
	}

	private void drawFindArea(Canvas c) {
		if (mFindResultData == null) return;

		Paint p = new Paint();
		p.setARGB(128, 128, 0, 255);

		if (mPageMode == Constants.PageMode.PAGE_ONEPAGE && mDrawable[LEFT_PAGE] != null) {
			// Result rectangles are in source-image coordinates; ratio scales them to the shown
			// bitmap and the source origin is subtracted, so a result at x 300 with ratio 0.5 and
			// origin 100 lands at 100 plus the margin.
			Rect imageRect = mXDFObject.getImageSize(0); 
			Bitmap bmp = mDrawable[LEFT_PAGE].getBitmap();
			int width = bmp.getWidth();
			int height = bmp.getHeight();
			float ratio = (float)width / imageRect.width();
			Rect drawRect = new Rect();

			Rect viewRect = getViewRect(LEFT_PAGE);

			for (XDFFindResultData.FindWordRectData fwrd : mFindResultData.positionArray) {
				if (fwrd.page == mCurPage) {
					drawRect.left = (int)((fwrd.x *ratio) - (imageRect.left * ratio)) + mPageMargin;
					drawRect.top = (int)((fwrd.y * ratio) - (imageRect.top * ratio));
					drawRect.right = (int)((fwrd.w * ratio) + (drawRect.left));
					drawRect.bottom = (int)((fwrd.h * ratio) + (drawRect.top));

					if (mViewMode == Constants.ViewMode.VIEW_ONEPAGE_FULL)
						drawRect.offset((viewRect.width() - width) / 2, (viewRect.height() - height) / 2);

					c.drawRect(drawRect, p);
				}
			}
		} 

	}

	// Receives decode results (SUCCESS_LOADING_IMAGE), the delayed initial reload (FAIL_LOADING_IMAGE)
	// and loading-image rechecks (UPDATE_IMAGE)
	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			Configuration config = getResources()
					.getConfiguration();

			// Messages arriving while the screen is in portrait, or once the document is released,
			// are dropped.
			if (config.orientation == Configuration.ORIENTATION_PORTRAIT || mXDFObject.isRecycled())
				return;

			switch (msg.what)
			{
			case Constants.MessageType.SUCCESS_LOADING_IMAGE: {
				if (!mXDFObject.isRecycled()) {
					if (mPageMode == Constants.PageMode.PAGE_ONEPAGE)
					{
						// arg1 is compared with the page on screen: a match shows it and requests
						// the next page, and any other result re-requests the current page.
						if (mCurPage == msg.arg1) {
							setImage();

							// loadPage for mCurPage+1 passes this handler, but its placeholder
							// call returns early because that page is not mCurPage, so the current
							// page is never covered.
							if (mCurPage < mTotalPage)
								loadPage(mCurPage + 1);
						}
						else {
							loadPage(mCurPage);
						}
					}
					else {
						// In two-page mode a result for either page of the spread refreshes both
						// slots and prefetches the next spread without a callback.
						if (mCurPage == msg.arg1 || mCurPage + 1 == msg.arg1) {
							setImage();

							loadPageInBackground(mCurPage+2);
						}
						else {
							loadPage(mCurPage);
						}
					}
				}
				break;
			}
			case Constants.MessageType.FAIL_LOADING_IMAGE: {
				// The page is reloaded, so if it is already decoded for the current mode, loadPage
				// only calls setImage.
				if (!mXDFObject.isRecycled())
					loadPage(mCurPage);
				break;
			}
			case Constants.MessageType.UPDATE_IMAGE: {
				// Rechecks apply only to one-page mode; other modes rely on decode results.
				if (mPageMode != Constants.PageMode.PAGE_ONEPAGE) return;

				int type = mXDFObject.getDecodedImageType(mCurPage);

				// A decoded type of 0 leads to a new decode request for the current page.
				if (type == 0) {
					loadPage(mCurPage);
					return;
				}

				if ((mViewMode == Constants.ViewMode.VIEW_ONEPAGE_FULL && type == 4) ||
						(mViewMode == Constants.ViewMode.VIEW_ONEPAGE_WIDTH && type == 3)) {
					Bitmap bmp = mXDFObject.getImage(mCurPage);

					// setImage is called only when the matching decoded bitmap is not already in
					// the slot, so repeated rechecks do not redraw.
					if (mDrawable[LEFT_PAGE] == null || bmp != mDrawable[LEFT_PAGE].getBitmap())
						setImage();
				}

				break;
			}
			}
		}
	};	
}

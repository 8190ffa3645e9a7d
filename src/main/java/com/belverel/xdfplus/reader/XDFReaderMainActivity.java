/*
 * Runs the reader screen for one document. onCreate binds the layout, restores the saved landscape
 * page mode and calls loadXDF. loadXDF starts a worker thread that loads the document and then its
 * reflow data, posting a message code to mHandler after each stage. On the UI thread, the handler
 * dismisses the spinner, restores the last page from the database and hands the document to the
 * page view for the current orientation. An integer menu state drives manipulateView, which shows
 * or hides the help button, touch menu, seek bar, title and settings panels; the back key, menu
 * key and setToggleMenu move between those states, while onConfigurationChanged swaps the portrait
 * and landscape views and carries the current page across.
 */
package com.belverel.xdfplus.reader;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.SQLException;
import android.graphics.Color;
import android.graphics.Matrix;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.Transformation;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.belverel.util.ScreenSize;
import com.belverel.util.XDFDBAdapter;
import com.belverel.xdfplus.R;
import com.belverel.xdfplus.core.Constants;
import com.belverel.xdfplus.core.DjvuLibLoader;
import com.belverel.xdfplus.core.ReflowDataManager;
import com.belverel.xdfplus.core.XDFLoader;
import com.belverel.xdfplus.core.XDFObject;

import java.util.ArrayList;

/** @brief Main reader screen.<br>
 * Switches between the portrait and landscape page views and the menu/setting overlays.<br>
 * <br>
 * -XDFLoader loads the document data.<br>
 * -XDFPortraitView or XDFLandscapeView draws the pages on the screen.<br>
 */
public class XDFReaderMainActivity extends Activity{
	/**
	 * Id passed to showDialog, onCreateDialog and removeDialog for the loading spinner;
	 * FIND_ACTIVITY is the request code matched in onActivityResult.
	 */
	private static final int LOADING_DIALOG_ID = 1;
	private static final int FIND_ACTIVITY = 0;
	private String mXdfPath;
	private XDFPortraitView mPortraitView;
	private XDFLandscapeView mLandscapeView;
	private XDFDBAdapter mDBAdapter;
	/**
	 * Holds the Configuration orientation value that setView was last called for.
	 */
	private int mOrientation;
	/**
	 * Shared loader obtained from XDFLoader.getInstance(); the worker thread calls loadXDF on it,
	 * and the handler and onConfigurationChanged read getXDFObject() from it.
	 */
	private XDFLoader mLoader;
	/**
	 * Created by onCreateDialog, so it is null until the first showDialog(LOADING_DIALOG_ID); a
	 * new one is built after each removeDialog.
	 */
	private ProgressDialog mLoadingDialog;
	
	private ImageButton mHelpButton;
	private View mMenuView;
	private ProgressViewWidget mPageSeekView;
	private TextView mBookTitleView;
	private View mSettingView;
	private View mLandscapeSettingView;
	private View mMenuLandscapeView;
	
	/**
	 * Holds one of the MENU_* values. mPrevMenuState is the state before the latest manipulateView
	 * call, and back from MENU_SETTING returns to it.
	 */
	private int mMenuState;
	private int mPrevMenuState;
	/**
	 * Set by the worker thread only after reflow data loads; the find buttons refuse to open the
	 * search screen until it is true.
	 */
	private boolean mDoneLoadingReflowData;
	/**
	 * The numeric order matters: onBackPressed steps HELP and TOUCH_HELP down by one (3 becomes 2,
	 * 1 becomes 0), and onCreateOptionsMenu steps NONE and TOUCH up by one (0 becomes 1, 2 becomes
	 * 3).
	 */
	private final int MENU_NONE = 0;
	private final int MENU_HELP = 1;
	private final int MENU_TOUCH = 2;
	private final int MENU_TOUCH_HELP = 3;
	private final int MENU_SETTING = 4;

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		MotionEvent down_event, up_event, move_event;
		// Matches on the hardware scan code rather than the key code, so only the two scan codes
		// tested below are turned into swipes.
		int keyCode = event.getScanCode();
		Log.w("KEYLOG", "scanCode : "+ keyCode);
		Log.w("KEYLOG", "THIS IS dispatchKeyEvent()");

		// Both times start now; the synthetic move and up events are stamped 100 ms and 200 ms
		// later.
		long downTime = SystemClock.uptimeMillis();
		long eventTime = SystemClock.uptimeMillis();

		boolean bResult = false;
		// Only the first key-down of either handled scan code is consumed; key-ups, repeats and
		// every other key go to the normal dispatch below.
		if ((106 == keyCode || 105 == keyCode) && KeyEvent.ACTION_DOWN == event.getAction()  && event.getRepeatCount() == 0) {
			// simulate a horizontal swipe for the page keys
			if(105 == keyCode){
				// Scan code 105 becomes a left-to-right drag from x=0 to x=200 at y=100, sent
				// through dispatchTouchEvent so the page view handles it like a finger swipe.
				down_event = MotionEvent.obtain(downTime, eventTime, MotionEvent.ACTION_DOWN, 0f, 100f, 0);  
				move_event = MotionEvent.obtain(downTime + 100, eventTime + 100, MotionEvent.ACTION_MOVE, 200f, 100f, 0);  
				up_event = MotionEvent.obtain(downTime + 200, eventTime + 200, MotionEvent.ACTION_UP, 200f, 100f, 0);  

				dispatchTouchEvent(down_event);
				dispatchTouchEvent(move_event);
				dispatchTouchEvent(up_event);
				bResult = true;
			}else if(106 == keyCode){
				// Scan code 106 is the mirror case, a right-to-left drag from x=200 to x=0 at the
				// same height.
				down_event = MotionEvent.obtain(downTime, eventTime, MotionEvent.ACTION_DOWN, 200f, 100f, 0);  
				move_event = MotionEvent.obtain(downTime + 100, eventTime + 100, MotionEvent.ACTION_MOVE, 0f, 100f, 0);  
				up_event = MotionEvent.obtain(downTime + 200, eventTime + 200, MotionEvent.ACTION_UP, 0f, 100f, 0);  

				dispatchTouchEvent(down_event);
				dispatchTouchEvent(move_event);
				dispatchTouchEvent(up_event);	
				bResult = true;
			}				
		}else{
			return super.dispatchKeyEvent(event);
		}

		return bResult;
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		if(id == LOADING_DIALOG_ID){
			mLoadingDialog = new ProgressDialog(this);
			String loadingMessage = getResources().getString(R.string.loadingMessage);
			mLoadingDialog.setMessage(loadingMessage);
			mLoadingDialog.setIndeterminate(true);
			// The user cannot cancel the spinner; only the SUCCESS_LOADING_XDF or FAIL_LOADING_XDF
			// branch of the handler dismisses it.
			mLoadingDialog.setCancelable(false);
			mLoadingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			dialog = mLoadingDialog;
		}else{
			dialog = super.onCreateDialog(id);
		}
		return dialog;

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode) {
		case FIND_ACTIVITY:
			if (resultCode == Activity.RESULT_OK) {
				manipulateView(MENU_NONE);
				int position = data.getIntExtra("findResult", 0);
				
				ArrayList<XDFFindResultData> findResultArray = mLoader.getXDFObject().getFindData();
				// A null list or an index past the end is ignored; for example, with 3 hits,
				// position 3 fails size() > position and nothing is highlighted.
				if (findResultArray != null && findResultArray.size() > position) {
					XDFFindResultData frd = findResultArray.get(position);
					Configuration config = getResources().getConfiguration();
					if (config.orientation == Configuration.ORIENTATION_PORTRAIT) {
						// Each view gets its own copy of the hit. The true flag goes to the view
						// for the current orientation and false to the hidden one.
						mPortraitView.setFindData(new XDFFindResultData(frd), true);
						mLandscapeView.setFindData(new XDFFindResultData(frd), false);
					}else{
						mPortraitView.setFindData(new XDFFindResultData(frd), false);
						mLandscapeView.setFindData(new XDFFindResultData(frd), true);
					}
				}
			}
			break;

		default:
			break;
		}
	}

	/**
	 * Records the old state, then sets the visibility and RelativeLayout rules of each overlay for
	 * the new state. An unknown value changes no view but still becomes mMenuState.
	 */
	private void manipulateView(int menuState) {
		mPrevMenuState = mMenuState;
		mMenuState = menuState;
		switch (mMenuState) {
		// Help only: every other overlay is hidden and the help button is pinned to the bottom of
		// the parent.
		case MENU_HELP:
			mHelpButton.clearAnimation();
			mHelpButton.setVisibility(View.VISIBLE);
			mMenuView.setVisibility(View.GONE);
			mPageSeekView.setVisibility(View.GONE);
			mBookTitleView.setVisibility(View.GONE);
			mSettingView.setVisibility(View.GONE);
			mLandscapeSettingView.setVisibility(View.GONE);
			mMenuLandscapeView.setVisibility(View.GONE);
			{
				RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)mHelpButton.getLayoutParams();
				params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
				mHelpButton.setLayoutParams(params);
			}
			break;
		// Touch menu: the title is pinned to the top and the seek bar to the bottom, with the menu
		// for the current orientation placed above the seek bar (pageProgressView is the seek
		// bar's id).
		case MENU_TOUCH:
			mHelpButton.clearAnimation();
			mHelpButton.setVisibility(View.GONE);
			mPageSeekView.setVisibility(View.VISIBLE);
			mBookTitleView.setVisibility(View.VISIBLE);
			mSettingView.setVisibility(View.GONE);
			mLandscapeSettingView.setVisibility(View.GONE);
			{
				RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)mBookTitleView.getLayoutParams();
				params.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
				mBookTitleView.setLayoutParams(params);
				
				params = (RelativeLayout.LayoutParams)mPageSeekView.getLayoutParams();
				params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
				mPageSeekView.setLayoutParams(params);
				
				Configuration config = getResources().getConfiguration();
				if(config.orientation == Configuration.ORIENTATION_LANDSCAPE){
					mMenuLandscapeView.setVisibility(View.VISIBLE);
					mMenuView.setVisibility(View.GONE);
					
					params = (RelativeLayout.LayoutParams)mMenuLandscapeView.getLayoutParams();
					params.addRule(RelativeLayout.ABOVE, R.id.pageProgressView);
					mMenuLandscapeView.setLayoutParams(params);
					
					// The landscape settings button works only in one-page mode; the menuOnePage
					// and menuTwoPage clicks apply the same rule, so the button is consistent
					// whichever path set it.
					if (mLandscapeView.getPageMode() == Constants.PageMode.PAGE_ONEPAGE) {
						View btnSetting = findViewById(R.id.menuSetting_Landscape);
						btnSetting.setClickable(true);
						btnSetting.setEnabled(true);
					}else{
						View btnSetting = findViewById(R.id.menuSetting_Landscape);
						btnSetting.setClickable(false);
						btnSetting.setEnabled(false);
					}
				}else{
					mMenuLandscapeView.setVisibility(View.GONE);
					mMenuView.setVisibility(View.VISIBLE);

					params = (RelativeLayout.LayoutParams)mMenuView.getLayoutParams();
					params.addRule(RelativeLayout.ABOVE, R.id.pageProgressView);
					mMenuView.setLayoutParams(params);
				}

			}
			break;
		// Same layout as MENU_TOUCH, with the help button also pinned to the bottom.
		case MENU_TOUCH_HELP:
			mHelpButton.setVisibility(View.VISIBLE);
			mPageSeekView.setVisibility(View.VISIBLE);
			mBookTitleView.setVisibility(View.VISIBLE);
			mSettingView.setVisibility(View.GONE);
			mLandscapeSettingView.setVisibility(View.GONE);
			{
				RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)mBookTitleView.getLayoutParams();
				params.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
				mBookTitleView.setLayoutParams(params);
				
				params = (RelativeLayout.LayoutParams)mPageSeekView.getLayoutParams();
				params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
				mPageSeekView.setLayoutParams(params);
				
				Configuration config = getResources().getConfiguration();
				if(config.orientation == Configuration.ORIENTATION_LANDSCAPE){
					mMenuLandscapeView.setVisibility(View.VISIBLE);
					mMenuView.setVisibility(View.GONE);
					
					params = (RelativeLayout.LayoutParams)mMenuLandscapeView.getLayoutParams();
					params.addRule(RelativeLayout.ABOVE, R.id.pageProgressView);
					mMenuLandscapeView.setLayoutParams(params);
					
					if (mLandscapeView.getPageMode() == Constants.PageMode.PAGE_ONEPAGE) {
						View btnSetting = findViewById(R.id.menuSetting_Landscape);
						btnSetting.setClickable(true);
						btnSetting.setEnabled(true);
					}else{
						View btnSetting = findViewById(R.id.menuSetting_Landscape);
						btnSetting.setClickable(false);
						btnSetting.setEnabled(false);
					}
				}else{
					mMenuLandscapeView.setVisibility(View.GONE);
					mMenuView.setVisibility(View.VISIBLE);

					params = (RelativeLayout.LayoutParams)mMenuView.getLayoutParams();
					params.addRule(RelativeLayout.ABOVE, R.id.pageProgressView);
					mMenuView.setLayoutParams(params);
				}

				params = (RelativeLayout.LayoutParams)mHelpButton.getLayoutParams();
				params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
				mHelpButton.setLayoutParams(params);
				// The help button shares the bottom area with the menu, so it is moved to the top
				// of the z-order to stay tappable.
				mHelpButton.bringToFront();
			}
			break;
		// Hides everything except the settings panel for the current orientation, then calls
		// updateButtonState so the panel reflects the active view mode.
		case MENU_SETTING:
			mHelpButton.setVisibility(View.GONE);
			mMenuView.setVisibility(View.GONE);
			mPageSeekView.setVisibility(View.GONE);
			mBookTitleView.setVisibility(View.GONE);
			mMenuLandscapeView.setVisibility(View.GONE);
			{
				Configuration config = getResources().getConfiguration();
				if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
					mSettingView.setVisibility(View.GONE);
					mLandscapeSettingView.setVisibility(View.VISIBLE);
					
					RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)mLandscapeSettingView.getLayoutParams();
					params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
					mLandscapeSettingView.setLayoutParams(params);
				}else{
					mSettingView.setVisibility(View.VISIBLE);
					mLandscapeSettingView.setVisibility(View.GONE);
					
					RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)mSettingView.getLayoutParams();
					params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
					mSettingView.setLayoutParams(params);
				}
				updateButtonState();
			}
			break;
		// Hides every overlay; the page view underneath is left as is.
		case MENU_NONE:
			mHelpButton.clearAnimation();
			mHelpButton.setVisibility(View.GONE);
			mMenuView.setVisibility(View.GONE);
			mPageSeekView.setVisibility(View.GONE);
			mBookTitleView.setVisibility(View.GONE);
			mSettingView.setVisibility(View.GONE);
			mLandscapeSettingView.setVisibility(View.GONE);
			mMenuLandscapeView.setVisibility(View.GONE);
			break;
		default:
			break;
		}
	}

	/**
	 * Marks the active view mode in the visible settings panel. In landscape, the active mode's
	 * button is disabled and drawn blue, while the other is enabled and drawn black.
	 */
	private void updateButtonState(){
		Configuration config = getResources().getConfiguration();
		if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			Button onePageFullViewButton = (Button)findViewById(R.id.menuOnePageFullView);
			Button onePageWidthViewButton = (Button)findViewById(R.id.menuOnePageWidthView);
			
			if (Constants.ViewMode.VIEW_ONEPAGE_FULL == mLandscapeView.getViewMode()) {
				onePageFullViewButton.setEnabled(false);
				onePageFullViewButton.setClickable(false);
				onePageFullViewButton.setFocusable(false);
				onePageFullViewButton.setTextColor(Color.BLUE);

				onePageWidthViewButton.setEnabled(true);
				onePageWidthViewButton.setFocusable(true);
				onePageWidthViewButton.setClickable(true);
				onePageWidthViewButton.setTextColor(Color.BLACK);
			}else{
				onePageFullViewButton.setEnabled(true);
				onePageFullViewButton.setFocusable(true);
				onePageFullViewButton.setClickable(true);
				onePageFullViewButton.setTextColor(Color.BLACK);

				onePageWidthViewButton.setEnabled(false);
				onePageWidthViewButton.setFocusable(false);
				onePageWidthViewButton.setClickable(false);
				onePageWidthViewButton.setTextColor(Color.BLUE);
			}
		}else{
			Button fullViewButton = (Button)findViewById(R.id.menuFullView);
			Button removeMarginViewButton = (Button)findViewById(R.id.menuRemoveMarginView);
			
			// In portrait, the full-view button stays enabled even when it is active; the
			// menuFullView click handler ignores it unless the current mode is remove-margin. The
			// remove-margin button is black or light gray depending on
			// isEnabledRemoveMarginMode().
			if (Constants.ViewMode.VIEW_FULL == mPortraitView.getViewMode()) {
				fullViewButton.setTextColor(Constants.ACTIVE_MODE_TEXT_COLOR);

				removeMarginViewButton.setEnabled(true);
				removeMarginViewButton.setClickable(true);
				removeMarginViewButton.setFocusable(true);

				removeMarginViewButton.setTextColor(mPortraitView.isEnabledRemoveMarginMode()? Color.BLACK : Color.LTGRAY);
			}else{
				fullViewButton.setEnabled(true);
				fullViewButton.setClickable(true);
				fullViewButton.setFocusable(true);
				
				fullViewButton.setTextColor(Color.BLACK);
				removeMarginViewButton.setTextColor(Constants.ACTIVE_MODE_TEXT_COLOR);
			}
		}
	}

	@Override
	public void onBackPressed() {
		if (mMenuState == MENU_NONE) {
			XDFLoader.releaseInstance();
			mLoader = null;
			super.onBackPressed();
			freeData();
			finish();
		} else if (MENU_TOUCH == mMenuState) {
			manipulateView(MENU_NONE);
		} else if (MENU_SETTING == mMenuState) {
			manipulateView(mPrevMenuState);
		} else {
			manipulateView(mMenuState-1);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The menu state is reset before any listener or handler can call manipulateView.
		mMenuState = MENU_NONE;
		mPrevMenuState = MENU_NONE;
		DjvuLibLoader.load();
		ScreenSize.init(this);
		mLoader = XDFLoader.getInstance();
		mDBAdapter = new XDFDBAdapter(this);

		// A SQLException from open is caught and loading continues. Every later database call in
		// this class also catches SQLException.
		try {
			mDBAdapter.open();
		} catch (SQLException e) {
		}
		mDoneLoadingReflowData = false;
		
		setContentView(R.layout.xdf_reader_main);
		mHelpButton = (ImageButton)findViewById(R.id.btnHelp);
		mMenuView = findViewById(R.id.menuView);
		mPageSeekView = (ProgressViewWidget)findViewById(R.id.pageProgressView);
		mBookTitleView = (TextView)findViewById(R.id.bookTitleView);
		mSettingView = findViewById(R.id.settingView);
		mPortraitView = (XDFPortraitView)findViewById(R.id.pageView);
		mLandscapeView = (XDFLandscapeView)findViewById(R.id.landscapePageView);
		mLandscapeSettingView = findViewById(R.id.settingLandscapeView);
		mMenuLandscapeView = findViewById(R.id.menuLandscapeView);
		{
			// Only the page view for the starting orientation is made visible.
			Configuration config = getResources().getConfiguration();
			
				if(config.orientation == Configuration.ORIENTATION_LANDSCAPE){
					setView(true);
					// onConfigurationChanged compares mOrientation directly against
					// newConfig.orientation.
					mOrientation = Configuration.ORIENTATION_LANDSCAPE;
				}else{
					setView(false);
					mOrientation = Configuration.ORIENTATION_PORTRAIT;
				}
		}
        // The portrait and landscape variants of each menu button share mClickListener, which
        // dispatches on the view id.
        mSettingView.setOnTouchListener(mTouchListener);
        mHelpButton.setOnClickListener(mClickListener);
        findViewById(R.id.menuLock).setOnClickListener(mClickListener);
        findViewById(R.id.menuUnlock).setOnClickListener(mClickListener);
        findViewById(R.id.menuFind).setOnClickListener(mClickListener);
        findViewById(R.id.menuSetting).setOnClickListener(mClickListener);
        findViewById(R.id.menuLock_Landscape).setOnClickListener(mClickListener);
        findViewById(R.id.menuUnlock_Landscape).setOnClickListener(mClickListener);
        findViewById(R.id.menuFind_Landscape).setOnClickListener(mClickListener);
        findViewById(R.id.menuSetting_Landscape).setOnClickListener(mClickListener);
        
        
        findViewById(R.id.menuFullView).setOnClickListener(mClickListener);
        findViewById(R.id.menuRemoveMarginView).setOnClickListener(mClickListener);

        
        findViewById(R.id.menuOnePageFullView).setOnClickListener(mClickListener);
        findViewById(R.id.menuOnePageWidthView).setOnClickListener(mClickListener);
        findViewById(R.id.menuTwoPage).setOnClickListener(mClickListener);
        findViewById(R.id.menuOnePage).setOnClickListener(mClickListener);
        
        mPageSeekView.setOnSeekBarChangeListener(mSeekBarChangeListener);
		
		Intent intent = getIntent();
		// The "bookpath" extra is passed to loadXDF, and the "booktitle" extra only labels the
		// title bar.
		mXdfPath = intent.getStringExtra("bookpath");
		String title = intent.getStringExtra("booktitle");
		
		TextView titleBar = (TextView)findViewById(R.id.bookTitleView);
		titleBar.setText(title);
		
		SharedPreferences pref = getSharedPreferences(Constants.PREFERENCE_NAME, Activity.MODE_PRIVATE);
		// Falls back to PAGE_ONEPAGE when saveViewSetting has not yet stored a mode.
		int landscapePageMode = pref.getInt(Constants.PreferenceKey.LANDSCAPE_PAGE_MODE, Constants.PageMode.PAGE_ONEPAGE);
		
		// The menu shows the toggle for switching away from the current mode, so a saved two-page
		// mode shows the one-page button and hides the two-page button.
		if (landscapePageMode == Constants.PageMode.PAGE_TWOPAGE) {
			View btnOnePage = findViewById(R.id.menuOnePage);
			btnOnePage.setVisibility(View.VISIBLE);
			View btnTwoPage = findViewById(R.id.menuTwoPage);
			btnTwoPage.setVisibility(View.GONE);
		}
		
		// Called last, so every field the handler messages touch is already assigned.
		loadXDF(mXdfPath);
	}

	/**
	 * The seek bar is 1-based and pages are 0-based, so page index 0 shows as 1. The 0-based page
	 * is stored as the last page under the document's GUID, which SUCCESS_LOADING_XDF reads back.
	 */
	public void updateSeekBar(int page) {
		mPageSeekView.setProgress(page + 1);
		mPageSeekView.update();
		try {
			// The GUID bytes are turned into a String with the platform default charset; the same
			// conversion is used when reading the page back, so the keys match.
			String xdfGuid = new String(mLoader.getXDFObject().getXDFGuid());
			mDBAdapter.setLastPage(xdfGuid, page);
		} catch (SQLException e) {
		}
	}

	View.OnTouchListener mTouchListener = new View.OnTouchListener() {
		// Returns false so touches on the settings panel are not consumed and carry on through
		// normal handling.
		public boolean onTouch(View view, MotionEvent event) {
			return false;
		}
	};

	SeekBar.OnSeekBarChangeListener mSeekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {

		public void onProgressChanged(SeekBar seekBar, int progress,
				boolean fromUser) {
			// Only refreshes the widget while the thumb moves; the page changes when the drag is
			// released.
			mPageSeekView.update();

		}

		public void onStartTrackingTouch(SeekBar seekBar) {

		}

		public void onStopTrackingTouch(SeekBar seekBar) {
			// Converts the 1-based progress back to a page index; for example, a release at 5
			// calls setPage(4) on the view for the current orientation.
			int progress = seekBar.getProgress();
			Configuration config = getResources().getConfiguration();
			if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
				mLandscapeView.setPage(progress-1);
			}else{
				mPortraitView.setPage(progress-1);
			}
		}
	};

	public void loadXDF(String xdfPath){
		// showDialog runs on the UI thread before the worker starts, so onCreateDialog has already
		// set mLoadingDialog by the time SHOW_WAIT_DIALOG calls show() on it.
		showDialog(LOADING_DIALOG_ID);
		// The worker only posts message codes back to mHandler: SHOW_WAIT_DIALOG, then
		// SUCCESS_LOADING_XDF or FAIL_LOADING_XDF, and SUCCESS_LOADING_REFLOW_DATA once reflow data
		// is ready. All
		// view changes happen in the handler on the UI thread.
		Thread loadThread = new Thread(new Runnable() {
			public void run() {
				Message msg = mHandler.obtainMessage();
				msg.what = Constants.MessageType.SHOW_WAIT_DIALOG;
				mHandler.sendMessage(msg);
				
				// Runs on the worker thread; the boolean result alone picks the failure or success
				// branch.
				if (!mLoader.loadXDF(xdfPath)) {
					// fail loading xdf
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					// Failure path: after a one second pause the handler shows the failure toast,
					// dismisses the dialog and finishes the activity.
					msg = mHandler.obtainMessage();
					msg.what = Constants.MessageType.FAIL_LOADING_XDF;
					mHandler.sendMessage(msg);
				}else{
					msg = mHandler.obtainMessage();
					msg.what = Constants.MessageType.SUCCESS_LOADING_XDF;
					mHandler.sendMessage(msg);
					
					// Gives the UI thread a chance to handle SUCCESS_LOADING_XDF and show the first page before
					// the slower reflow load starts.
					Thread.yield();
					
					// Reflow data is attempted only after a successful load and only for a
					// non-null document. If loadReflowData returns false, no message is posted and
					// mDoneLoadingReflowData stays false, so the find buttons keep refusing.
					ReflowDataManager rdm = new ReflowDataManager();
					
					XDFObject xdfObject = mLoader.getXDFObject();
					if (xdfObject != null && rdm.loadReflowData(xdfObject)) {
						// calcRealPageRect runs on the worker before the success message is
						// posted.
						rdm.calcRealPageRect(xdfObject);
						msg = mHandler.obtainMessage();
						msg.what = Constants.MessageType.SUCCESS_LOADING_REFLOW_DATA;
						mHandler.sendMessage(msg);
						mDoneLoadingReflowData = true;
					}
				}
			}
		});
		
		loadThread.start();
	}

	/**
	 * Created by a field initializer while the activity is built on the UI thread, so messages
	 * from the worker are handled on that thread.
	 */
	Handler mHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what){
			case Constants.MessageType.SHOW_WAIT_DIALOG:
				mLoadingDialog.show();
				break;
			case Constants.MessageType.SUCCESS_LOADING_XDF:
				if(mLoadingDialog != null && mLoadingDialog.isShowing()){
					mLoadingDialog.dismiss();
					removeDialog(LOADING_DIALOG_ID);
				}
				// The page stays null if the database lookup throws, and null is passed to
				// setContent as is.
				Integer page = null;
				try {
					String xdfGuid = new String(mLoader.getXDFObject().getXDFGuid());
					page = mDBAdapter.getLastPage(xdfGuid);
				} catch (SQLException e) {
				}
				// The maximum is the total page count, matching the 1-based progress; on a
				// 120-page document, the last index, 119, shows as 120.
				mPageSeekView.setMax(mLoader.getXDFObject().getTotalPage());
				Configuration config = getResources().getConfiguration();
				// Only the visible view gets content here; the other gets it in
				// onConfigurationChanged when the orientation flips.
				if(config.orientation == Configuration.ORIENTATION_LANDSCAPE)
		        	mLandscapeView.setContent(mLoader.getXDFObject(), page);
		        else
		        	mPortraitView.setContent(mLoader.getXDFObject(), page);
				break;
			case Constants.MessageType.SUCCESS_LOADING_REFLOW_DATA:
				// The saved portrait view mode, defaulting to VIEW_FULL, is applied only here,
				// after remove-margin mode is enabled. Until reflow data arrives, the portrait
				// view keeps its starting mode.
				mPortraitView.enableRemoveMarginMode();
				{
					SharedPreferences pref = getSharedPreferences(Constants.PREFERENCE_NAME, Activity.MODE_PRIVATE);
					int viewMode = pref.getInt(Constants.PreferenceKey.PORTRAIT_VIEW_MODE, Constants.ViewMode.VIEW_FULL);
					mPortraitView.setViewMode(viewMode);
				}
				break;
			case Constants.MessageType.FAIL_LOADING_XDF:
				// close activity
				Toast.makeText(XDFReaderMainActivity.this, R.string.fail_loading_xdf, 1500).show();
				if(mLoadingDialog != null && mLoadingDialog.isShowing()){
					mLoadingDialog.dismiss();
					removeDialog(LOADING_DIALOG_ID);
				}
				freeData();
				finish();
				break;
			default:
			}
		}
	};

	View.OnClickListener mClickListener = new View.OnClickListener() {

		public void onClick(View v) {
			// Portrait and landscape ids that do the same job fall through to a shared case.
			switch (v.getId()) {
			case R.id.btnHelp:
			{
				Intent intent = new Intent(XDFReaderMainActivity.this, XDFHelpActivity.class);
				startActivity(intent);
			}
				break;
			case R.id.menuLock_Landscape:
			{
				// Lock swaps which of the lock and unlock buttons is visible and pins the current
				// orientation; unlock reverses both.
				View btnLock = findViewById(R.id.menuLock_Landscape);
				btnLock.setVisibility(View.GONE);
				View btnUnlock = findViewById(R.id.menuUnlock_Landscape);
				btnUnlock.setVisibility(View.VISIBLE);
				lockScreen(true);
			}
				break;
			case R.id.menuUnlock_Landscape:
			{
				View btnLock = findViewById(R.id.menuLock_Landscape);
				btnLock.setVisibility(View.VISIBLE);
				View btnUnlock = findViewById(R.id.menuUnlock_Landscape);
				btnUnlock.setVisibility(View.GONE);
				lockScreen(false);
			}
				break;
			case R.id.menuFind:
			case R.id.menuFind_Landscape:
			{
				// Search needs reflow data, so until the worker sets the flag this shows a toast
				// and opens nothing.
				if (!mDoneLoadingReflowData) {
					Toast.makeText(XDFReaderMainActivity.this, R.string.reflow_data_is_not_loaded, 2000).show();
					break;
				}
				// Clears any highlighted hit on both views before the search screen opens; the new
				// hit arrives in onActivityResult.
				mPortraitView.setFindData(null, false);
				mLandscapeView.setFindData(null, false);
				Intent intent = new Intent(XDFReaderMainActivity.this, XDFFindWordActivity.class);
				startActivityForResult(intent, FIND_ACTIVITY);
			}
				break;
			case R.id.menuLock:
			{
				View btnLock = findViewById(R.id.menuLock);
				btnLock.setVisibility(View.GONE);
				View btnUnlock = findViewById(R.id.menuUnlock);
				btnUnlock.setVisibility(View.VISIBLE);
				lockScreen(true);
			}
				break;
			case R.id.menuUnlock:
			{
				View btnLock = findViewById(R.id.menuLock);
				btnLock.setVisibility(View.VISIBLE);
				View btnUnlock = findViewById(R.id.menuUnlock);
				btnUnlock.setVisibility(View.GONE);
				lockScreen(false);
			}
				break;
			case R.id.menuSetting:
			case R.id.menuSetting_Landscape:
			{
				manipulateView(MENU_SETTING);
			}
				break;
			case R.id.menuFullView:
			{
				// Acts only when remove-margin mode is active; otherwise the click is ignored and
				// the settings panel stays open.
				if (Constants.ViewMode.VIEW_REMOVE_MARGIN_VIEW != mPortraitView.getViewMode() ) 
					break;
				
				mPortraitView.setViewMode(Constants.ViewMode.VIEW_FULL);
				updateButtonState();
				manipulateView(MENU_NONE);
			}
				break;
			case R.id.menuRemoveMarginView:
			{
				// The reverse guard: remove-margin is applied only from VIEW_FULL.
				if (Constants.ViewMode.VIEW_FULL != mPortraitView.getViewMode() ) 
					break;
				
				mPortraitView.setViewMode(Constants.ViewMode.VIEW_REMOVE_MARGIN_VIEW);
				updateButtonState();
				manipulateView(MENU_NONE);
			}
				break;
			case R.id.menuOnePageFullView:
			{
				// No guard is needed here because updateButtonState disables whichever landscape
				// mode button is already active.
				mLandscapeView.setViewMode(Constants.ViewMode.VIEW_ONEPAGE_FULL);
				updateButtonState();
				manipulateView(MENU_NONE);
			}
				break;
			case R.id.menuOnePageWidthView:
			{
				mLandscapeView.setViewMode(Constants.ViewMode.VIEW_ONEPAGE_WIDTH);
				updateButtonState();
				manipulateView(MENU_NONE);
			}
				break;
			case R.id.menuOnePage:
			{
				// Switches the landscape view to one page and shows the two-page toggle in its
				// place. It re-enables the landscape settings button, matching the rule in
				// manipulateView.
				View btnOnePage = findViewById(R.id.menuOnePage);
				btnOnePage.setVisibility(View.GONE);
				View btnTwoPage = findViewById(R.id.menuTwoPage);
				btnTwoPage.setVisibility(View.VISIBLE);
				mLandscapeView.setPageMode(Constants.PageMode.PAGE_ONEPAGE);
				
				View btnSetting = findViewById(R.id.menuSetting_Landscape);
				btnSetting.setClickable(true);
				btnSetting.setEnabled(true);
			}
				break;
			case R.id.menuTwoPage:
			{
				// Two-page mode disables the landscape settings button, the same rule
				// manipulateView applies when the menu reopens.
				findViewById(R.id.menuTwoPage).setVisibility(View.GONE);
				findViewById(R.id.menuOnePage).setVisibility(View.VISIBLE);
				mLandscapeView.setPageMode(Constants.PageMode.PAGE_TWOPAGE);
				View btnSetting = findViewById(R.id.menuSetting_Landscape);
				btnSetting.setClickable(false);
				btnSetting.setEnabled(false);
			}
				break;
			default:
				break;
			}
		}
	};

	private void freeData() {
		// Drops the loader reference, closes the database, stops both page views and requests
		// garbage collection. It is called on back with no overlay and on load failure.
		mLoader = null;
		mDBAdapter.close();
		mDBAdapter = null;
		mPortraitView.stop();
		mLandscapeView.stop();
		System.gc();
	}
	
	private void lockScreen(boolean isLock) {
		// Locking pins the current portrait or landscape orientation, and any other orientation
		// value leaves the request unchanged. Unlocking hands orientation back to the sensor.
		if (isLock) {
			Configuration config = getResources().getConfiguration();
			if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			}else if(config.orientation == Configuration.ORIENTATION_PORTRAIT){
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			}
        }else{
        	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        }
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Uses the menu key as an overlay step (NONE to HELP, TOUCH to TOUCH_HELP) and returns
		// false, so no options menu is shown.
		if (mMenuState == MENU_NONE || mMenuState == MENU_TOUCH) 
			manipulateView(mMenuState + 1);
		return false;
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

   @Override
   public void onConfigurationChanged(Configuration newConfig) {
	   // A configuration change that keeps the same orientation only goes to the framework.
	   if(mOrientation == newConfig.orientation) {
		   super.onConfigurationChanged(newConfig);
		   return;
	   }
	   
       // Closes overlays, shows the landscape view, toggles both views and gives the landscape
       // view the document at the portrait view's current page.
       if(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE){
			manipulateView(MENU_NONE);
			setView(true);
			mPortraitView.toggle();
			mLandscapeView.toggle();
			mLandscapeView.setContent(mLoader.getXDFObject(), mPortraitView.getCurrentPage());
			mOrientation = Configuration.ORIENTATION_LANDSCAPE;
       }else {
    	   // On the way back to portrait, only the landscape view is toggled, and the portrait
    	   // view takes the landscape view's current page.
    	   manipulateView(MENU_NONE);
		   setView(false);
		   mLandscapeView.toggle();
		   mPortraitView.setContent(mLoader.getXDFObject(), mLandscapeView.getCurrentPage());
		   mOrientation = Configuration.ORIENTATION_PORTRAIT;
       }
       super.onConfigurationChanged(newConfig);
   }  
   /**
    * Exactly one of the two page views is visible after each call.
    */
   void setView(boolean bLandscape){
	   if(bLandscape) {
			mLandscapeView.setVisibility(View.VISIBLE);
			mPortraitView.setVisibility(View.GONE);
	   }
	   else {
		   mPortraitView.setVisibility(View.VISIBLE);
		   mLandscapeView.setVisibility(View.GONE);
	   }
   }

	@Override
    protected void onStart() {
        super.onStart();
    }

    public void setToggleMenu(){
		// Opens the touch menu from NONE or HELP; any other state, such as TOUCH_HELP, closes
		// every overlay.
		if (mMenuState == MENU_NONE || mMenuState == MENU_HELP) {
			manipulateView(MENU_TOUCH);
		} else {
			manipulateView(MENU_NONE);
		}
	}
    
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
    	// The synthetic swipes built in dispatchKeyEvent also pass through here before normal
    	// dispatch.
    	Log.w("TOUCHLOG", "dispatchTouchEvent");
    	return super.dispatchTouchEvent(ev);
    }
	@Override
	protected void onPause() {
		// Saving on pause means onCreate and the SUCCESS_LOADING_REFLOW_DATA handler read back the latest modes next
		// time.
		saveViewSetting();
		super.onPause();
	}
	
	/**
	 * LandscapePageMode is read in onCreate and PortraitViewMode in the SUCCESS_LOADING_REFLOW_DATA handler.
	 */
	private void saveViewSetting() {
		SharedPreferences pref = getSharedPreferences(Constants.PREFERENCE_NAME, Activity.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();

		int landscapePageMode = mLandscapeView.getPageMode();
		int portraitViewMode = mPortraitView.getViewMode();
		int landscapeViewMode = mLandscapeView.getViewMode();
		editor.putInt(Constants.PreferenceKey.LANDSCAPE_PAGE_MODE, landscapePageMode);
		editor.putInt(Constants.PreferenceKey.LANDSCAPE_ONEPAGE_VIEW_MODE, landscapeViewMode);
		editor.putInt(Constants.PreferenceKey.PORTRAIT_VIEW_MODE, portraitViewMode);
		editor.commit();
	}
	
	/**
	 * A scale-up animation from nothing to full size, centred on the display, lasting 2 s at a
	 * linear rate and keeping its final frame.
	 */
	public class ViewAnim extends Animation {
	      public void ViewAnimation2(){
	      }
	  
	      @Override
	      public void initialize(int width, int height, int parentWidth, int parentHeight){
	            super.initialize(width, height, parentWidth, parentHeight);
	            // Duration, fill-after and interpolator are set in initialize, so each run of the
	            // animation uses them.
	            this.setDuration(2000);
	            this.setFillAfter(true);
	      this.setInterpolator(new LinearInterpolator());
	      }
	      
	      @Override
	      protected void applyTransformation(float interpolatedTime, Transformation t) {
	    	    final Matrix matrix = t.getMatrix();
	    	    // The net matrix is translate(c) · scale · translate(-c), so the display centre c
	    	    // stays fixed. At time 0.5 on a 480x800 display, c is (240,400) and the point
	    	    // (0,0) maps to (120,200).
	    	    matrix.setScale(interpolatedTime, interpolatedTime);
	    	      
	    	    // centre the scaling on the display
	    	    Display disp = getWindowManager().getDefaultDisplay();
				DisplayMetrics metrics = new DisplayMetrics();
				disp.getMetrics(metrics);
				
	    	    final int centerX = disp.getWidth()/2;
	    	    final int centerY = disp.getHeight()/2;
	    	    matrix.preTranslate(-centerX, -centerY);
	    	      
	    	    matrix.postTranslate(centerX, centerY);
	      }
	}
}

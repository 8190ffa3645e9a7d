/*
 * Shows an XML-based book in a reader screen. A background thread loads, decodes and paginates the
 * book file, then the main-thread handler gives the pages to the view, sizes the page slider and
 * opens the page that holds the last-read paragraph. m_nThreadType picks the thread's job: 55 for
 * the first load, 56 for repagination after rotation or a layout setting change.
 * m_book.m_bCalculating stays raised from the start of a layout until the handler takes it, and
 * new layouts are skipped meanwhile. Settings are read from the "xmlSetting" preferences into one
 * xmlSettingData, and the last paragraph of each book is kept in "xmlLastPara" under its path.
 */
package com.belverel.xdfplus;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.belverel.util.deviceUtil;
import com.belverel.util.xmlBasicData;
import com.belverel.util.xmlBasicData.xmlDisplayData;
import com.belverel.util.xmlBasicData.xmlSettingData;
import com.belverel.util.xmlBasicData.xmlSettingTag;
import com.belverel.util.xmlBookDataContainer;
import com.belverel.xdfplus.reader.XDFHelpActivity;

public class xmlBookMain extends Activity implements Runnable
{
	/**
	 * Built by Init on the worker thread and null until then, which onConfigurationChanged checks
	 * before repaginating.
	 */
	xmlBook			m_book;
	xmlBookView		m_bookView;
	RelativeLayout  m_menuFrame;
	TextView m_viewPage;
	
	ProgressDialog		m_watingDlg;
	String				m_strLocalPath, m_strTitle, m_strMsg;
	/**
	 * Read by run to pick the job, and again by handler message 1, which attaches the book to the
	 * view only when this is 55.
	 */
	int					m_nThreadType;
	xmlSettingData		m_settingData;
	SharedPreferences	m_prefSetting;
	SeekBar				m_pageBar;
	String				mSDPath;
	/**
	 * Position kept across layouts as a paragraph index, not a page number, because page numbers
	 * change whenever the book is repaginated.
	 */
	int					m_nCurPara;
	SharedPreferences	m_preLastPara;
	Button				m_btnLock;
	HelpMenu			m_helpMenu;
	
	/**
	 * Keeps the menu key from starting a second HelpMenu while one is open; onActivityResult
	 * clears it.
	 */
	boolean				m_bShowHelpMenu = false;
	/**
	 * Orientation the current pages were laid out for; updated only when a repagination is
	 * actually started.
	 */
	int		m_nCurOrientation;
	
	/**
	 * Request codes for startActivityForResult, matched again in onActivityResult.
	 */
	static final int TABLE_OF_CONTENT	= 0;
	static final int HELP_MENU			= 1;
	static final int SETTING			= 2;
	static final int SEARCH				= 3;
		
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.xmlmain);

		Intent intent = getIntent();
		m_strTitle = intent.getStringExtra("booktitle");
		m_strLocalPath = intent.getStringExtra("bookpath");

		m_preLastPara = getSharedPreferences("xmlLastPara", MODE_PRIVATE);
		// A book opened for the first time has no entry and starts at paragraph 0.
		m_nCurPara = m_preLastPara.getInt(m_strLocalPath, 0);

		RelativeLayout frame = (RelativeLayout)findViewById(R.id.mainframe);
		m_bookView = new xmlBookView(this);
		frame.addView(m_bookView);

		m_menuFrame = (RelativeLayout)findViewById(R.id.menuframe);

		m_pageBar = (SeekBar)findViewById(R.id.page_slider);
		m_pageBar.setOnSeekBarChangeListener(mSeekChange);

		m_viewPage = (TextView)findViewById(R.id.page_value);

		TextView textTitle = (TextView)findViewById(R.id.book_title);
		textTitle.setText(m_strTitle);

		m_watingDlg = new ProgressDialog(this);
		m_watingDlg.setIndeterminate(true);
		m_watingDlg.setMessage("준비중입니다...");
		m_watingDlg.setCancelable(false);

		findViewById(R.id.menu_tableofcontent).setOnClickListener(mClickListenter);
		findViewById(R.id.menu_convert).setOnClickListener(mClickListenter);
		findViewById(R.id.menu_setting).setOnClickListener(mClickListenter);
		findViewById(R.id.menu_lock).setOnClickListener(mClickListenter);
		findViewById(R.id.menu_search).setOnClickListener(mClickListenter);
		
		m_btnLock = (Button)findViewById(R.id.menu_lock);
		
		m_nCurOrientation = getResources().getConfiguration().orientation;
		
		
		// Settings must be loaded before setLockCondition reads bLock and before Init builds the
		// book from m_settingData.
		GetSettingData();
		if(m_settingData.bLock)
			setLockCondition();
		
		// 55: initial load, 56: page recalculation
		m_nThreadType = 55;
		// Loading runs off the UI thread; progress and completion reach the UI through handler
		// messages 0 and 1.
		Thread thread = new Thread(this);
		thread.start();
	}
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		// Repaginates only on a real orientation change, when unlocked, once the book exists and
		// no layout is running. A change that is skipped here is caught by the screen-size check
		// in handler message 1.
		if (m_nCurOrientation != newConfig.orientation)
		{
			if(!m_settingData.bLock)
			{
				if (m_book != null && m_book.m_bCalculating == false)
				{
					m_nCurOrientation = newConfig.orientation;
					Recal();
				}
			}
		}
	}

	/**
	 * Both jobs start on a new Thread, which only shares the field m_nThreadType, so the type must
	 * be set before start.
	 */
	public void run()
	{
		if (m_nThreadType == 55)
		{
			Init();
		}
		else if (m_nThreadType == 56)
		{
			RealReCal();
		}
	}

	public void Init()
	{
		// Message 0 shows the waiting dialog on the UI thread.
		handler.sendMessage(Message.obtain(handler, 0));

		shelfDBHelperDeviceKey dbDeviceKey = new shelfDBHelperDeviceKey(this);
		WifiManager wm  = (WifiManager)getSystemService(WIFI_SERVICE);
		String strIdentifier = deviceUtil.GetIdentifier(wm, dbDeviceKey);
		
		// The device identifier, wrapped in fixed text on both sides, is passed to xmlBook as its
		// key.
		String strDeviceKey = "DEVICE_KEY_PREFIX"+strIdentifier+"DEVICE_KEY_SUFFIX";
		
		m_book = new xmlBook(m_settingData, strDeviceKey);
		// Raised as soon as the book exists, so onConfigurationChanged and RealReCal skip
		// repagination until the handler has taken this first layout (message 1 lowers it).
		m_book.m_bCalculating = true;
		m_book.m_bookManager.LoadFile(m_strLocalPath);
		
		// DecodeFile returns -1 when no ".sty" entry exists, so the style file is optional.
		int nSty = m_book.m_bookManager.DecodeFile(".sty");
		if(nSty != -1)
		{
			m_book.m_bookManager.LoadKsxStyleFile(m_book.m_bookManager.GetFileData(nSty));
		}
		
		String strXml = m_book.m_bookManager.GetXML();
		m_book.ParserContent(strXml);

		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);

		// Screen size is stored in static fields, which the handler later compares against the
		// live display.
		xmlBasicData.xmlDisplayData.VIEW_WIDTH = dm.widthPixels;
		xmlBasicData.xmlDisplayData.VIEW_HEIGHT = dm.heightPixels;
		// Links are resolved after parsing and before pages are calculated.
		m_book.ResolveLinks();
		m_book.CalculatePage(xmlBasicData.xmlDisplayData.VIEW_WIDTH, xmlBasicData.xmlDisplayData.VIEW_HEIGHT);

		// Message 1 lowers m_bCalculating and shows the result.
		handler.sendMessage(Message.obtain(handler, 1));
	}

	public void Recal()
	{
		// Always sets type 56, so handler message 1 will not call SetBook again.
		m_nThreadType = 56;
		Thread thread = new Thread(this);
		thread.start();
	}
	/**
	 * Synchronized on the activity, so overlapping Recal threads run one after another, and the
	 * second one finds the flag already raised.
	 */
	public synchronized void RealReCal()
	{
		// Skips the call while a layout is running or not yet taken by the handler, so two threads
		// never repaginate the same book at once.
		if (m_book.m_bCalculating == false)
		{
			handler.sendMessage(Message.obtain(handler, 0));
			
			m_book.m_bCalculating = true;
			// Saves the last paragraph of the page on screen before the pages are rebuilt. If page
			// 12 ends at paragraph 340, the handler later opens whichever page
			// GetPageForParagraph(340) returns.
			m_nCurPara = m_book.m_pages.get(m_bookView.m_nCurPage).m_endParaIdx;
			// Reloaded so a changed font size, spacing or alignment shapes the new layout.
			GetSettingData();
			DisplayMetrics dm = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(dm);
			xmlBasicData.xmlDisplayData.VIEW_WIDTH = dm.widthPixels;
			xmlBasicData.xmlDisplayData.VIEW_HEIGHT = dm.heightPixels;
			m_book.CalculatePage(xmlBasicData.xmlDisplayData.VIEW_WIDTH, xmlBasicData.xmlDisplayData.VIEW_HEIGHT);
			handler.sendMessage(Message.obtain(handler, 1));
		}
	}
	public void GetSettingData()
	{
		// Creates the object once and afterwards overwrites its fields in place; each missing key
		// falls back to the default beside it.
		if (m_settingData == null)
		{
			m_settingData = new xmlSettingData();
		}
		m_prefSetting = getSharedPreferences("xmlSetting", MODE_PRIVATE);
		m_settingData.strFontFace = m_prefSetting.getString(xmlSettingTag.TAG_FONT_FACE, "Monospace");		
		m_settingData.bFontUnity = m_prefSetting.getBoolean(xmlSettingTag.TAG_FONT_UNITY, false);
		m_settingData.nFontSize = m_prefSetting.getInt(xmlSettingTag.TAG_FONT_SIZE, xmlSettingTag.DEFAULT_FONTSIZE);
		m_settingData.strFontColor = m_prefSetting.getString(xmlSettingTag.TAG_FONT_COLOR, "Auto");
		m_settingData.strBackColor = m_prefSetting.getString(xmlSettingTag.TAG_BACK_COLOR, "#ffffff");
		m_settingData.nLineBetween = m_prefSetting.getInt(xmlSettingTag.TAG_LINE_BETWEEN, xmlSettingTag.DEFAULT_LINE_BETWEEN);
		m_settingData.nAlign = m_prefSetting.getInt(xmlSettingTag.TAG_ALIGN, xmlSettingTag.DEFAULT_ALIGN);
		m_settingData.bLock = m_prefSetting.getBoolean(xmlSettingTag.TAG_LOCK, false);
	}
	
	/**
	 * Made with the no-argument constructor while the activity is built, so it runs on the main
	 * thread's looper and may touch views.
	 */
	Handler handler = new Handler()
	{
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
			// Shows the waiting dialog when a load or layout starts.
			case 0:
				m_watingDlg.show();
				break;
			case 1:
				m_watingDlg.hide();
				// The new pages are shown from here on, together with the page they are opened at.
				m_book.m_bCalculating = false;
				if (m_nThreadType == 55)
				{
					// The view receives the book only after the first load; later layouts change
					// the same book object.
					m_bookView.SetBook(m_book);
				}
				DisplayMetrics dm = new DisplayMetrics();
				// Compares the live screen size with the size the pages were just laid out for.
				getWindowManager().getDefaultDisplay().getMetrics(dm);
				// Recalculate if the screen size changed while pages were being laid out
				if (dm.widthPixels == xmlDisplayData.VIEW_WIDTH &&
					dm.heightPixels == xmlDisplayData.VIEW_HEIGHT )
				{
					// Found before setMax, whose slider callback overwrites m_nCurPara.
					int nPage = m_book.GetPageForParagraph(m_nCurPara);
					// A book of 120 pages gives a slider range of 0 to 119.
					m_pageBar.setMax(m_book.m_pages.size()-1);
					m_book.m_bSearch = false;
					showPageNO(nPage);
					m_bookView.invalidate();
				}
				else
				{
					// Lays out again with the new size instead of showing pages made for the old
					// one.
					Recal();
				}
				break;
			case 3:
				// Shows m_strMsg as a short toast and closes the waiting dialog.
				Toast.makeText(xmlBookMain.this, m_strMsg, Toast.LENGTH_SHORT).show();
				m_watingDlg.hide();
				break;
			}
		}
	};
	
	/**
	 * Any orientation other than landscape pins the screen to portrait, and unlocking hands
	 * rotation back to the sensor.
	 */
	public void setLockCondition()
	{
		if (m_settingData.bLock)
		{
			// While locked the button shows xmlbtnunlock, and while unlocked it shows xmlbtnlock.
			m_btnLock.setBackgroundResource(R.drawable.xmlbtnunlock);
			if (m_nCurOrientation == Configuration.ORIENTATION_LANDSCAPE)
			{
				this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			}
			else
			{
				this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			}
		}
		else
		{
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
			m_btnLock.setBackgroundResource(R.drawable.xmlbtnlock);
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
	    if(!m_bShowHelpMenu)
		{
			m_bShowHelpMenu = true;
			Intent intent = new Intent(this, HelpMenu.class);
			startActivityForResult(intent, HELP_MENU);
		}
		return false;
	}
	View.OnClickListener mClickListenter = new View.OnClickListener()
	{
		public void onClick(View v)
		{
			switch (v.getId())
			{
				case R.id.menu_search:
					{
						Intent intent = new Intent(xmlBookMain.this, xmlSearch.class);
						// The book goes to the search screen inside an xmlBookDataContainer; lock
						// and orientation go with it so that screen can match this one.
						xmlBookDataContainer dc = new xmlBookDataContainer(m_book);
						intent.putExtra("book", dc);
						intent.putExtra("lock", m_settingData.bLock);
						intent.putExtra("orientation", m_nCurOrientation);
						
						startActivityForResult(intent, SEARCH);
					}
					break;
				case R.id.menu_tableofcontent:
					// The table of contents is rebuilt on each open, before its lists are put in
					// the intent.
					m_book.MakeTableOfContents();
					{
						Intent intent = new Intent(xmlBookMain.this, xmlTableOfContents.class);
						intent.putExtra("list_page", m_book.m_TableOfContentTitles);
						intent.putExtra("list_title", m_book.m_TableOfContentsPage);
						intent.putExtra("lock", m_settingData.bLock);
						intent.putExtra("orientation", m_nCurOrientation);
						
						startActivityForResult(intent, TABLE_OF_CONTENT);
					}
					break;
				case R.id.menu_convert:
					{
						// Invert font and background colours
						int nR, nG, nB;
						// "Auto" has no colour value to invert, so it becomes white.
						if (m_settingData.strFontColor.compareToIgnoreCase("Auto") == 0)
						{
							m_settingData.strFontColor = "#ffffff";
						}
						else
						{
							// Each channel is subtracted from 0xff: #336699 becomes #CC9966 and
							// #ffffff becomes #000000.
							int nColor = Color.parseColor(m_settingData.strFontColor);
							nR = 0xff - Color.red(nColor);
							nG = 0xff - Color.green(nColor);
							nB = 0xff - Color.blue(nColor);
							m_settingData.strFontColor = String.format("#%02X%02X%02X", nR, nG, nB);
						}
						
						int nColor = Color.parseColor(m_settingData.strBackColor);
						nR = 0xff - Color.red(nColor);
						nG = 0xff - Color.green(nColor);
						nB = 0xff - Color.blue(nColor);
						m_settingData.strBackColor = String.format("#%02X%02X%02X", nR, nG, nB);

						// Saved so a later GetSettingData keeps the inverted colours; only a
						// repaint follows, and no repagination is started.
						Editor edit = m_prefSetting.edit();
						edit.putString(xmlSettingTag.TAG_FONT_COLOR, m_settingData.strFontColor);
						edit.putString(xmlSettingTag.TAG_BACK_COLOR, m_settingData.strBackColor);
						edit.commit();

						m_bookView.invalidate();
					}
					break;
				case R.id.menu_setting:
					{
						Intent intent = new Intent(xmlBookMain.this, xmlSetting.class);
						intent.putExtra("lock", m_settingData.bLock);
						intent.putExtra("orientation", m_nCurOrientation);
						
						startActivityForResult(intent, SETTING);
					}
					break;
				case R.id.menu_lock:
					// Toggled in memory, saved to preferences, then applied to the requested
					// orientation and the button image.
					m_settingData.bLock = !m_settingData.bLock;	
					
					{
						Editor edit = m_prefSetting.edit();
						edit.putBoolean(xmlSettingTag.TAG_LOCK, m_settingData.bLock);
						edit.commit();
					}
					setLockCondition();
					break;
				default:
					break;
			}
		}
	};
	SeekBar.OnSeekBarChangeListener mSeekChange = new SeekBar.OnSeekBarChangeListener()
	{
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
		{
			// Runs for user drags and also for setProgress calls from showPageNO, since fromUser
			// is not checked; the view's page is always taken from the slider.
			m_bookView.SetCurPage(progress);
			m_viewPage.setText(String.format(" %d / %d ", m_bookView.m_nCurPage + 1, m_book.m_pages.size()));
			// The slider saves the last paragraph of the page, as showPageNO does.
			m_nCurPara = m_book.m_pages.get(m_bookView.m_nCurPage).m_endParaIdx;
			Editor edit = m_preLastPara.edit();
			edit.putInt(m_strLocalPath, m_nCurPara);
			edit.commit();
		}
		public void onStartTrackingTouch(SeekBar seekBar)
		{
		}
		public void onStopTrackingTouch(SeekBar seekBar)
		{
		}
	};
	public void showPageNO(int nPage)
	{
		// Shows pages counting from one, so index 0 of 120 reads " 1 / 120 ".
		m_viewPage.setText(String.format(" %d / %d ", nPage+1, m_book.m_pages.size()));
		m_pageBar.setProgress(nPage);

		m_nCurPara = m_book.m_pages.get(m_bookView.m_nCurPage).m_endParaIdx;
		Editor edit = m_preLastPara.edit();
		edit.putInt(m_strLocalPath, m_nCurPara);
		edit.commit();
	}
	View					popupview;
	PopupWindow				popup;
	
	public void showPopup()
	{
		// Toggles the menu bar between shown and hidden.
		if(m_menuFrame.isShown())
		{
			m_menuFrame.setVisibility(View.INVISIBLE);
		}
		else
		{
			m_menuFrame.setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch(requestCode)
		{
		case TABLE_OF_CONTENT:
			if (resultCode == RESULT_OK)
			{
				// A missing extra gives -1, which is ignored.
				int selectPage = data.getIntExtra("selectpage", -1);
				if (selectPage >= 0)
				{
					m_book.m_bSearch = false;
					showPageNO(selectPage);
				}
			}
			break;
		case SEARCH:
			if (resultCode == RESULT_OK)
			{
				int searchpage = data.getIntExtra("selectpage", -1);
				// Search page numbers belong to the layout that existed when the search began.
				// They are applied only if the orientation still matches and the number is inside
				// the current page list.
				int nOrient = data.getIntExtra("orientation", m_nCurOrientation);
				if (nOrient == m_nCurOrientation)
				{
					if ((searchpage < m_book.m_pages.size()) && (searchpage > -1))
					{
						m_book.m_bSearch = true;
						showPageNO(searchpage);
					}
				}
			}
			break;
		case HELP_MENU:
			// Cleared whatever the result, so the menu key can open the help menu again.
			m_bShowHelpMenu = false;
			if (resultCode == RESULT_OK)
			{
				int selMenu = data.getIntExtra("menu_return", -1);
				switch(selMenu)
				{
				case R.id.menu_help:
				case R.id.back_help:
					// Both help ids open the help activity under request code 101, which no case
					// here handles.
					Intent intent = new Intent(xmlBookMain.this, XDFHelpActivity.class);
					startActivityForResult(intent, 101);
					break;
				default:
					break;
				}
			}
			break;
		case SETTING:
			if (resultCode == RESULT_OK)
			{
				// With "changesetting" true the book is repaginated; otherwise the settings are
				// reloaded and the view is only repainted.
				boolean bRecal = data.getBooleanExtra("changesetting", false);
				if (bRecal)
				{
					Recal();
				}
				else
				{
					GetSettingData();
					m_bookView.invalidate();
				}
			}
			break;
		}
	}
}

/*
 * Shows one book's cover, type icon and dates from the intent extras, and on a button tap
 * downloads the book file on a background thread. The worker path is run, then MakeBook, which
 * asks the book server for a file URL, then DownBook, which streams the file to external storage,
 * checks the licence through CheckVaild, confirms through DownSet and records the book in the
 * local SQLite book table before finishing with a result. The worker never touches views: it sets
 * m_nCurPercent or m_strMsg and posts numbered messages to handler, which updates the screen on
 * the main thread. Init must run first because it sets m_endDate and the progress widgets the
 * download uses.
 */
package com.belverel.xdfplus;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.belverel.util.BmsNetwork;
import com.belverel.util.Codec;
import com.belverel.util.deviceUtil;
import com.belverel.util.shelfBasicData;
import com.belverel.util.shelfBookDataContainer;
import com.belverel.util.shelfEbdDataContainer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class shelfBookDown extends Activity implements Runnable {

	/**
	 * Result codes returned by CheckVaild and its two check routines; DownBook turns every code
	 * other than CERT_SUC into a toast message.
	 */
	private static final int FILE_ERR = 101;
	private static final int INTERNET_ERR = 102;
	private static final int SERVER_ERR = 103;
	private static final int CERT_SUC = 104;
	private static final int EXIST_SEPARATED_BOOK = 105;
	private static final int CERT_NO_REMAIN = 106;
	private static final int NO_LENT_BOOK = 107;
	
	/**
	 * The book being shown. MakeBook clears m_strLibId, checkLibBookOlxb fills m_strLibId and
	 * m_strBookNum, and checkLibBook sets m_strCertHost; the two rollback methods read these
	 * values back.
	 */
	shelfBasicData.shelfBookData m_book;
	shelfBasicData.shelfEDBData m_ebd;	
	/**
	 * Set true by DownBook once the file is being written, and cleared only by handler message 3;
	 * while it is true, onKeyUp refuses to close the screen.
	 */
	boolean m_bDonwing;
	boolean m_bIsStore;
	shelfDBHelperBook m_dbHelper;
	shelfDBHelperDeviceKey m_dbDeviceKey;
	/**
	 * Empty until MakeBook first runs, which builds it from m_strMac; checkLibBookOlxb also uses
	 * it as the key for decoding the file header.
	 */
	String m_strDeviceKey;
	String m_strMac;
	LinearLayout m_linearStoreNodown;
	LinearLayout m_linearStoreDown;
	LinearLayout m_linearLibraryNodown;
	LinearLayout m_linearLibraryDown;
	LinearLayout m_linearStoreNodownBottom;
	LinearLayout m_linearStoreDownBottom;
	LinearLayout m_linearLibraryNodownBottom;
	TextView m_txtTitle;
	TextView m_txtAuthorPublisher;
	TextView m_txtDate;
	ImageView m_viewBookCover;
	ImageView m_viewBookType;
	ProgressBar m_progress;
	TextView m_txtPercent;
	/**
	 * Written by the worker thread for each chunk it reads, and read on the main thread when
	 * message 2 arrives.
	 */
	int m_nCurPercent;
	/**
	 * Text for the toast shown by message 3; the worker sets it just before posting that message.
	 */
	String m_strMsg;
	/**
	 * End of the reading period, sent as end_time in MakeBook; Init sets it differently for store
	 * and library books.
	 */
	Date m_endDate;
		
	boolean m_bShowHelpMenu;
	
	ProgressDialog m_watingDlg;	
	
	/**
	 * Created during activity construction, so messages run on the main thread. The codes are 0 to
	 * show the waiting dialog, 1 to hide it, 2 to refresh the progress bar and percent, and 3 to
	 * report a failure by clearing m_bDonwing, hiding the dialog and toasting m_strMsg.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				m_watingDlg.show();
				break;
			case 1:
				m_watingDlg.hide();
				break;
			case 2:
				m_progress.setProgress(m_nCurPercent);
				m_txtPercent.setText(String.format("%d%%", m_nCurPercent));
				break;
			case 3:
				m_bDonwing = false;
				m_watingDlg.hide();
				Toast.makeText(shelfBookDown.this, m_strMsg, Toast.LENGTH_LONG).show();
				break;
			}
		}
	};
	
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Both the "book" and "ebd" parcelable extras are required; if either is missing, the
        // screen cancels and finishes without calling Init, so no listener or view field is set.
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.shelfbookdown);
        
        Intent intent = getIntent();
        
        shelfBookDataContainer dc = (shelfBookDataContainer) intent.getParcelableExtra( "book" );
        shelfEbdDataContainer edc = (shelfEbdDataContainer) intent.getParcelableExtra( "ebd" );
        m_bIsStore = intent.getBooleanExtra("isstore", false);
        
        
        if (dc == null) {
        	Intent intent1 = new Intent();
        	setResult(RESULT_CANCELED, intent1);	
        	finish();
        } else {
        	m_book = dc.getData();
        	
        	if (edc == null) {
        		Intent intent1 = new Intent();
            	setResult(RESULT_CANCELED, intent1);	
            	finish();
        	} else {
        		m_ebd = edc.getData();
        		
        		findViewById(R.id.store_book_nodown_date).setOnClickListener(mClickListenter);
        		findViewById(R.id.store_nodown_btn).setOnClickListener(mClickListenter);
        		findViewById(R.id.store_down_btn).setOnClickListener(mClickListenter);
        		findViewById(R.id.library_nodown_btn).setOnClickListener(mClickListenter);
        		
        		m_strDeviceKey = "";
        		m_strMac = "";
        		m_dbDeviceKey = new shelfDBHelperDeviceKey(this);
        		m_dbHelper = new shelfDBHelperBook(this);
        		
        		m_nCurPercent = 0;        		
        		// The dialog is non-cancelable, so it stays on screen until message 1 or 3 hides
        		// it or the screen is dismissed.
        		m_watingDlg = new ProgressDialog(this);
        		m_watingDlg.setMessage("\uCC45 파일 생성 중입니다...");
        		m_watingDlg.setIndeterminate(true);
        		m_watingDlg.setCancelable(false);
        		
        		// Init comes after the helpers and the dialog exist, because it reads m_book and
        		// chooses which progress widgets the download will update.
        		Init();
        	}
        	               
        }
    }
        
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
    	// While a download is in progress, the back key only shows a toast. Otherwise it returns
    	// RESULT_OK without the "bookdown" extra, which only a completed download sets.
    	if (keyCode == KeyEvent.KEYCODE_BACK) {
    		if (m_bDonwing) {
    			
    			m_strMsg = "\uCC45 파일 다운로드 중입니다...";    			
    			Toast.makeText(this, m_strMsg, Toast.LENGTH_LONG).show();
    		} else {
    			if (m_watingDlg != null) {
                	m_watingDlg.dismiss();
                }
            	Intent intent = new Intent();
                setResult(RESULT_OK, intent);	
                finish();
    		}
    	}
    	
    	return false;
    }
    
    /**
     * Looks up the views, loads the cover, and shows only the panels that match whether the book
     * comes from the store or the library and whether its down flag is "Y". It also sets m_endDate
     * and, for the panels that start a download, m_progress and m_txtPercent.
     */
    public void Init() {
    	m_linearStoreNodown = (LinearLayout) findViewById(R.id.store_book_nodown);
    	m_linearStoreDown = (LinearLayout) findViewById(R.id.store_book_down);
    	m_linearLibraryNodown = (LinearLayout) findViewById(R.id.library_book_nodown);
    	m_linearLibraryDown = (LinearLayout) findViewById(R.id.library_book_down);
    	m_linearLibraryNodownBottom = (LinearLayout) findViewById(R.id.library_book_nodown_bottom);
    	m_linearStoreNodownBottom = (LinearLayout) findViewById(R.id.store_book_nodown_bottom);
    	m_linearStoreDownBottom = (LinearLayout) findViewById(R.id.store_book_down_bottom);
    	m_txtTitle = (TextView) findViewById(R.id.down_book_title);
    	m_txtAuthorPublisher = (TextView) findViewById(R.id.down_book_author_publisher);    	
    	m_txtDate = (TextView) findViewById(R.id.down_book_getdate);
    	m_viewBookCover = (ImageView) findViewById(R.id.img_bookcover);
    	m_viewBookType = (ImageView) findViewById(R.id.img_booktype);
    	
    	String ext = Environment.getExternalStorageState();	        
		String strSub = "/xdfcover";
		String strSDPath;
		if (ext.equals(Environment.MEDIA_MOUNTED)) {	                		        
			strSDPath = Environment.getExternalStorageDirectory().getAbsolutePath();	        
		} else {
			strSDPath = "unmounted";
		}
		
		// The cover is read from the xdfcover folder as <book GUID>_low. When storage is not
		// mounted the path starts with "unmounted", so decodeFile finds no file and the cover view
		// gets a null bitmap.
		String strFullPath = strSDPath + strSub + "/" +m_book.m_strBookGUID+"_low";			
		
		Bitmap bitmap = BitmapFactory.decodeFile(strFullPath);
		
		m_viewBookCover.setImageBitmap(bitmap);
		
		// Only the file type "olxb", in any letter case, gets the first icon; every other type
		// shows the second.
		if (m_book.m_strFileType.compareToIgnoreCase("olxb") == 0) {
			m_viewBookType.setImageResource(R.drawable.book_xml);
		} else {
			m_viewBookType.setImageResource(R.drawable.book_xdf);
		}
		    	
    	m_txtTitle.setText(m_book.m_strTitle);
    	m_txtAuthorPublisher.setText(m_book.m_strAuthor+" / "+m_book.m_strPublisher);
    	if (m_bIsStore) {
        	m_linearLibraryNodown.setVisibility(View.INVISIBLE);
        	m_linearLibraryDown.setVisibility(View.INVISIBLE);
        	m_linearLibraryNodownBottom.setVisibility(View.INVISIBLE);
        	// Dates are expected as text whose first ten characters are year-month-day; a shorter
        	// string makes substring throw here.
        	m_txtDate.setText("구입일 : " + m_book.m_strStartDate.substring(0,10));
        	if (m_book.m_strDownFlag.compareToIgnoreCase("Y") == 0) {
        		m_linearStoreNodown.setVisibility(View.INVISIBLE);        		        		
        		m_linearStoreNodownBottom.setVisibility(View.INVISIBLE);        		
        		m_progress = (ProgressBar)findViewById(R.id.store_down_progress);
        		m_txtPercent = (TextView)findViewById(R.id.store_down_percent);
        		

        		TextView txtEnd = (TextView)findViewById(R.id.txt_store_date);
        		txtEnd.setText("기기 열람 기간: " + m_book.m_strEndDate.substring(0,10));
        		
        		Calendar c = Calendar.getInstance();        		
        		// The end date is cut at fixed positions: year from 0 to 4, month from 5 to 7, day
        		// from 8 to 10, hour from 11 to 13 and minute from index 14 to the end. Seconds
        		// and milliseconds keep the current clock's values.
        		c.set(Integer.parseInt(m_book.m_strEndDate.substring(0,4)), Integer.parseInt(m_book.m_strEndDate.substring(5,7)), Integer.parseInt(m_book.m_strEndDate.substring(8,10)), Integer.parseInt(m_book.m_strEndDate.substring(11,13)), Integer.parseInt(m_book.m_strEndDate.substring(14)));
        		m_endDate = c.getTime();        		
        	} else {
        		m_linearStoreDown.setVisibility(View.INVISIBLE);        		
        		m_linearStoreDownBottom.setVisibility(View.INVISIBLE);
        		m_progress = (ProgressBar)findViewById(R.id.store_nodown_progress);
        		m_txtPercent = (TextView)findViewById(R.id.store_nodown_percent);        		
        		
        		SimpleDateFormat formatter = new SimpleDateFormat ("yyyy-MM-dd", Locale.KOREA);        		
        		Calendar c = Calendar.getInstance();
        		// A store book that has not been downloaded gets an end date seven days from now,
        		// shown on the date button in yyyy-MM-dd form.
        		c.add(Calendar.DATE, +7);        		
        		m_endDate = c.getTime();        		
        		Button datebtn = (Button)findViewById(R.id.store_book_nodown_date);        		
        		datebtn.setText(formatter.format(m_endDate));
        	}        	        	     
        } else {
        	m_linearStoreNodown.setVisibility(View.INVISIBLE);
        	m_linearStoreDown.setVisibility(View.INVISIBLE);        	
        	m_linearStoreNodownBottom.setVisibility(View.INVISIBLE);
        	m_linearStoreDownBottom.setVisibility(View.INVISIBLE);
        	
        	m_txtDate.setText("대출일 : " + m_book.m_strStartDate.substring(0,10) + " / 반납일 : " + m_book.m_strEndDate.substring(0,10));  
        	
        	// Calendar counts months from zero, so one is subtracted from the month in the string
        	// before it is set.
        	int nMonth = Integer.parseInt(m_book.m_strEndDate.substring(5,7))-1;
        	if (nMonth == 0) nMonth = 12;        	
        	Calendar c = Calendar.getInstance();        		
    		c.set(Integer.parseInt(m_book.m_strEndDate.substring(0,4)), nMonth, Integer.parseInt(m_book.m_strEndDate.substring(8,10)), Integer.parseInt(m_book.m_strEndDate.substring(11,13)), Integer.parseInt(m_book.m_strEndDate.substring(14)));
    		m_endDate = c.getTime();
    		
    		
        	// A library book already downloaded shows only its return date; m_progress is set only
        	// in the not-downloaded branch, which holds the library download button.
        	if (m_book.m_strDownFlag.compareToIgnoreCase("Y") == 0) {
        		m_linearLibraryNodown.setVisibility(View.INVISIBLE);
        		m_linearLibraryNodownBottom.setVisibility(View.INVISIBLE);
        		
        		
        		TextView txtlibreturndate = (TextView)findViewById(R.id.txt_library_date_down);
        		txtlibreturndate.setText("반납일 : " + m_book.m_strEndDate.substring(0,10));
        		
        	} else {
        		m_linearLibraryDown.setVisibility(View.INVISIBLE);        		
        		TextView txtlibreturndate = (TextView)findViewById(R.id.txt_library_date_nodown);
        		txtlibreturndate.setText("반납일 : " + m_book.m_strEndDate.substring(0,10));
        		
        		m_progress = (ProgressBar)findViewById(R.id.library_nodown_progress);
        		m_txtPercent = (TextView)findViewById(R.id.library_nodown_percent);
        	}
        }
    }
       
    View.OnClickListener mClickListenter = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {			
			// The three download buttons all start the same download; the date button is also
			// wired here but matches no case, so tapping it does nothing.
			switch (v.getId()) {
			case R.id.store_nodown_btn:
			case R.id.store_down_btn:
			case R.id.library_nodown_btn:
				Download();
				break;
			}
		}
	};
    
    @Override
    public void run() {
    	// Body of the worker thread started by Download.
    	MakeBook();
    } 
    
    public void MakeBook() {
    	// Posts message 0 rather than showing the dialog directly, because this runs off the main
    	// thread.
    	handler.sendMessage(Message.obtain(handler, 0));
    	// The identifier is looked up through deviceUtil only once per screen and then cached,
    	// along with the device key built from it.
    	if (m_strMac.length() == 0) {
    		WifiManager wifi = (WifiManager)getSystemService(Context.WIFI_SERVICE);
    		m_strMac = deviceUtil.GetIdentifier(wifi, m_dbDeviceKey);
    	}
    	
    	if (m_strDeviceKey.length() == 0) {
    		m_strDeviceKey = "<DEVICE_KEY_PREFIX>" + m_strMac + "<DEVICE_KEY_SUFFIX>";
    	}
    	// Cleared because checkLibBookOlxb appends padding zeros to this field; without the reset,
    	// a second attempt would add more zeros to the old value.
    	m_book.m_strLibId = "";
    	
    	
    	// Times are sent to the minute, as year, month, day, hour and minute with no separators.
    	SimpleDateFormat formatter = new SimpleDateFormat ("yyyyMMddhhmm", Locale.KOREA);
		String strNow = formatter.format(new Date());		
		try {			
			// The url_code=03 request carries the account, the book GUID, the device key and MAC,
			// and the reading period from now until m_endDate.
			String strParam = "user_id=" + m_ebd.m_strID + "&user_pw=" + m_ebd.m_strPW + "&url_code=03&group_code=" + m_ebd.m_strGroup + "&user_guid=" + m_ebd.m_strUserGUID + "&book_guid=" + m_book.m_strBookGUID + "&iphone_key=" + m_strDeviceKey + "&iphone_mac=" + m_strMac + "&start_time=" + strNow + "&end_time=" + formatter.format(m_endDate) + "&file_type=" + m_book.m_strFileType;
			byte[] byParam = strParam.getBytes();
			byte[] result = BmsNetwork.getNetData("http://" + m_ebd.m_strBookDownURL, byParam, m_ebd.m_strGUID.getBytes());
			
			// An empty reply is treated the same as a network failure.
			if (result.length == 0) {
				m_strMsg = "인터넷 연결 상태가 불안정 합니다.\n잠시 후 다시 시도해 주세요.";
				handler.sendMessage(Message.obtain(handler, 3));
				return;
			}
			
			String strRt = new String(result, "euc-kr");			
			
			if (strRt.length() == 0) {
				m_strMsg = "인터넷 연결 상태가 불안정 합니다.\n잠시 후 다시 시도해 주세요.";
				handler.sendMessage(Message.obtain(handler, 3));
			} else if (strRt.matches(".*FAIL_BOOK_INFO.*") || strRt.matches(".*NO_USER.*") || strRt.matches(".*NO_INFO.*") || strRt.matches(".*ERRBOOK.*") || strRt.matches(".*OLXBNOTFOUND.*")) {
				m_strMsg = "책 정보가 없습니다.";
				handler.sendMessage(Message.obtain(handler, 3));				
			} else if (strRt.matches(".* FAIL_OTHER_PC_UNLIMITED_DOWN.*") || strRt.matches(".*FAIL_PC_READ.*") || strRt.matches(".*FAIL_OTHER_PC_DOWN.*") || strRt.matches(".*FAIL_PC_DOWN.*")){
				m_strMsg = "다른 기기에서 다운로드 된 책입니다.";
				handler.sendMessage(Message.obtain(handler, 3));				
			} else {
				// The waiting dialog is hidden before the transfer so the progress bar beneath it
				// is visible.
				handler.sendMessage(Message.obtain(handler, 1));				
				
				// 전자책 다운로드--------------------------------------------------------------------------------------
				DownBook(strRt);
				//------------------------------------------------------------------------------------------------------								
			}
			
		} catch (Exception e) {
			// Any exception from the request or from decoding is reported as a network problem,
			// which also clears m_bDonwing through message 3.
			m_strMsg = "인터넷 연결 상태가 불안정 합니다.\n잠시 후 다시 시도해 주세요.";
			handler.sendMessage(Message.obtain(handler, 3));
		}
		
    }
    
    void DownBook(String strBookURL) {
    	m_bDonwing = true;	// a failure (message 3) clears it, a success closes the screen
    	//전자책 파일 폴더 만들기 -------------------------------------------------------------------------------
		String ext = Environment.getExternalStorageState();	        
		String strSub = "/bookfile";
		String strSDPath;
		if (ext.equals(Environment.MEDIA_MOUNTED)) {	                		        
			strSDPath = Environment.getExternalStorageDirectory().getAbsolutePath();	        
		} else {
			strSDPath = "unmounted";
		}
		
		// mkdir's result is ignored; if the folder already exists, the download simply writes into
		// it.
		new File(strSDPath + strSub).mkdir();
		//-----------------------------------------------------------------------------------------------------
    	
    	// 기존 파일 지우기
		
		String strFullPath = strSDPath + strSub + "/" + m_book.m_strBookGUID + m_ebd.m_strUserGUID;
		File file = new File(strFullPath);
		if (file.exists()) {
			// Any earlier copy is removed first, so a failed check never leaves an old file behind
			// under the same name.
			file.delete();
		}
    	try {
	    	URL myFileUrl = new URL ("http://" + strBookURL);
	        HttpURLConnection conn = (HttpURLConnection)myFileUrl.openConnection();
		
	        // len is one percent of the reported size, so nTotalRead / len gives a percentage. For
	        // example, a size of 250000 gives len 2500, and after 125000 bytes the bar shows 50.
	        int len = conn.getContentLength() / 100;
	        // Reads in 100 KB chunks, with one progress message posted per chunk.
	        byte[] raster = new byte[1024*100];
	        int nTotalRead = 0;
	        
			InputStream is = conn.getInputStream();
			
			FileOutputStream fos = new FileOutputStream(file);
			
			while (true) {
                int nRead = is.read(raster);

                // read returns -1 at the end of the stream; a zero-length read also ends the loop.
                if (nRead <= 0) {
                    break;
                }
                
                fos.write(raster, 0, nRead);
                
                nTotalRead += nRead;
                // content length may be unknown or below 100 bytes
                if (len > 0) {
                    m_nCurPercent = nTotalRead / len;
                }
                handler.sendMessage(Message.obtain(handler, 2));                
            }
			
			is.close();
	        fos.close();
	        conn.disconnect();
	        
	        // The licence check runs only after the file is complete and both streams are closed,
	        // because the library checks reopen the file from disk.
	        int nRet = CheckVaild(strFullPath);
			if (nRet == CERT_SUC) {				
				//책 다운로드 > 다운로드 된 책 표시				
				if (DownSet()) {					
					m_dbHelper = new shelfDBHelperBook(this);
					SQLiteDatabase db = m_dbHelper.getWritableDatabase();
					
					String strQurery = "SELECT * FROM book WHERE bookguid=? and userguid=?";					
					Cursor cursor = db.rawQuery(strQurery, new String[] { String.valueOf(m_book.m_strBookGUID), String.valueOf(m_ebd.m_strUserGUID) });
					
					// At most one row is kept per book GUID and user GUID pair: a new pair inserts
					// the full row, and an existing one only has its enddate updated, keeping its
					// path and other columns.
					if( cursor.getCount()==0 ) {
						ContentValues row = new ContentValues();
						row.put("bookguid", m_book.m_strBookGUID);
						row.put("userguid", m_ebd.m_strUserGUID);		
						row.put("title", m_book.m_strTitle);
						row.put("author", m_book.m_strAuthor);
						row.put("publisher", m_book.m_strPublisher);
						row.put("filetype", m_book.m_strFileType);
						row.put("path", strFullPath);
						row.put("startdate", m_book.m_strStartDate);
						row.put("enddate", m_book.m_strEndDate);
						row.put("groupcode", m_ebd.m_strGroup);						
						db.insert("book", null, row);
					} else {
						String strQurery1 = "UPDATE  book set enddate = ? WHERE bookguid=? and userguid=?";
						db.execSQL(strQurery1, new Object[] { String.valueOf(m_book.m_strEndDate), String.valueOf(m_book.m_strBookGUID), String.valueOf(m_ebd.m_strUserGUID) });
					}		
					
					cursor.close();
					m_dbHelper.close();
					
					m_book.m_strDownFlag = "Y";
					
					if (m_watingDlg != null) {
	                	m_watingDlg.dismiss();
	                }
	                				
					// The "bookdown" extra tells the caller that a file was stored, which the
					// back-key path never sets.
					Intent intent = new Intent();
            		intent.putExtra("bookdown", true);
					setResult(RESULT_OK, intent);	
					finish();
				}
				else {
					new File(strFullPath).delete();					
					m_strMsg = "인터넷 서재에 연결할 수 없습니다.";
					handler.sendMessage(Message.obtain(handler, 3));
				}
			} else {
				// Each failure code CheckVaild can return maps to its own message before message 3
				// is posted.
				if (nRet == FILE_ERR) m_strMsg = "전자책 다운로드에 실패하였습니다.";
				else if (nRet == INTERNET_ERR) m_strMsg = "인터넷 연결이 끊어졌습니다.";
				else if (nRet == SERVER_ERR) m_strMsg = "인터넷 서재에 연결할 수 없습니다.";
				else if (nRet == EXIST_SEPARATED_BOOK) m_strMsg = "책을 이미 다운로드 하셨습니다.";
				else if (nRet == CERT_NO_REMAIN) m_strMsg = "동시 열람 정원이 초과되었습니다.";
				else if (nRet == NO_LENT_BOOK) m_strMsg = "대출하신 책이 없습니다.";				
				handler.sendMessage(Message.obtain(handler, 3));
			}	        
    		
    	}
    	catch (Exception e) {
			// An exception during transfer or database work ends here; message 3 clears m_bDonwing
			// so the back key works again.
			m_strMsg = "전자책 다운로드에 실패하였습니다.";
			handler.sendMessage(Message.obtain(handler, 3));
    	}
    }
    
    
    
   
   public int CheckVaild(String strBookPath) {
	   // Store books skip verification entirely. Library books are checked by file type: "olxb"
	   // files go to checkLibBookOlxb, and every other type goes to checkLibBook.
	   if (m_bIsStore) return CERT_SUC;
	   
	   if (m_book.m_strFileType.compareToIgnoreCase("olxb") == 0) return checkLibBookOlxb(strBookPath);
	   else return checkLibBook(strBookPath);
	   
   }
   
   public int checkLibBookOlxb(String strBookFile) {
	   byte[] buff;
	   String strCode;
	   
	   try {
		   // Only the first 25 bytes are read; Codec.decodeIpbook2 decodes them in place, using
		   // the device key as the key, and the result is read as UTF-8 text for the library code
		   // and book number.
		   RandomAccessFile xbook = new RandomAccessFile(strBookFile, "r");		   
		   buff = new byte[25];
		   xbook.read(buff);
		   xbook.close();
		   
		   Codec.decodeIpbook2(buff, 25, m_strDeviceKey.getBytes(), m_strDeviceKey.length()); 
		   strCode = new String(buff, "utf-8");
	   } catch(Exception e) {
		   return FILE_ERR;
	   }
	   
	   try {
		   String strParam = "library_id=";
   		   // Bytes 3 and 4 form a 16-bit number with the high byte first. For example, 0x01 and
   		   // 0x2C give 256 + 44 = 300.
   		   int nValue = (buff[3] & 0xff) * 256;		   
   		   nValue += (buff[4] & 0xff);
		   String strValue = String.format("%d", nValue);
		   
		   // Left-pads the number to five digits inside m_strLibId, which MakeBook emptied; 300
		   // adds two zeros, so the id becomes the first three decoded characters, then "00", then
		   // "300".
		   for (int i = strValue.length(); i < 5; i++) {
			   m_book.m_strLibId = m_book.m_strLibId + "0";
		   }
   		   				
   		   m_book.m_strLibId = strCode.substring(0, 3) + m_book.m_strLibId + strValue;
   		   // The book number is characters 14 to 23 of the decoded header, ten characters in all.
   		   m_book.m_strBookNum = strCode.substring(14, 24);
   		   
   		   strParam += m_book.m_strLibId + "&book_num=" + m_book.m_strBookNum + "&iphone_key=" + m_strDeviceKey;
   		   
   		   String strData = strParam + "&lending_date="+ m_book.m_strStartDate + "&expire_date=" + m_book.m_strEndDate;
   		   byte[] byParam = strData.getBytes();
   		   
   		   byte[] result = BmsNetwork.getNetData("http://drm.bookvendor.example/epml_b2b_drm/iphoneDRM/verify.asp", byParam, null);
   		   if (result.length == 0) return INTERNET_ERR;
   		   
   		   
   		   String strRt = new String(result, "euc-kr");
   		   // The reply must match a token exactly, ignoring case; any text other than OFFLINE,
   		   // ERROR, YES, EXIST or NOMORE is reported as NO_LENT_BOOK.
   		   if (strRt.compareToIgnoreCase("OFFLINE") == 0) return INTERNET_ERR;
   		   else if (strRt.compareToIgnoreCase("ERROR") == 0) return SERVER_ERR;
   		   else if (strRt.compareToIgnoreCase("YES") == 0) return CERT_SUC;
   		   else if (strRt.compareToIgnoreCase("EXIST") == 0) return EXIST_SEPARATED_BOOK;
   		   else if (strRt.compareToIgnoreCase("NOMORE") == 0) return CERT_NO_REMAIN;
   		   else return NO_LENT_BOOK;
   		   
	   } catch (Exception e) {
		   // This also covers a decoded header too short for the substrings above.
		   return INTERNET_ERR;
	   }
   }
   
   /**
    * Walks the file's layout: a fixed header, a GUID block, a marker table that locates the DRM
    * block, then the DRM block with its user entries. It then sends the vendor and library ids
    * found there to a certification host. Any layout or parsing error ends in FILE_ERR.
    */
   public int checkLibBook(String strBookFile) {
	   RandomAccessFile xdf;
	   try {
		   xdf = new RandomAccessFile(strBookFile, "r");
	   } catch (Exception e) {	   
		   return FILE_ERR;
	   }
	   
	   try {
		   byte[] buff = new byte[16];
		   xdf.read(buff);
		   new String(buff, "utf-8");
		   
		   // The first 16 bytes must equal the ASCII text "XDF Version 1.01" exactly; anything
		   // else is rejected before more is read.
		   if (!Arrays.equals(buff, "XDF Version 1.01".getBytes())) {
			   xdf.close();
			   return FILE_ERR;
		   }
		   
		   // A 36-byte block at offset 18 is decoded with no key, and the result is used as the
		   // key for the marker table and the DRM block.
		   xdf.seek(18);
		   buff = new byte[36];
		   xdf.read(buff);
		   byte[] byXDFGUID = Codec.codec(buff, 36, null);
		   new String(byXDFGUID);
		   
		   // One unsigned count byte gives the number of markers. Each marker is five bytes: a key
		   // byte and then a little-endian position, so a count of 3 reads 15 bytes.
		   byte onebyte = xdf.readByte();
		   int nMark = onebyte & 0xff;
		   int nTotal = nMark*5;
		   
		   buff = new byte[nTotal];
		   xdf.read(buff);
		   buff = Codec.codec(buff, nTotal, byXDFGUID);
		   
		   int nDrmPosition = 0;
		   
		   int index = 0;
		   for (int i = 0; i < nMark; i++) {
			   byte key = buff[index++];
			   int markerPosition = makeInt(buff, index);
			   index += 4;
			   
			   // A marker with an odd position makes the whole file invalid.
			   if (markerPosition % 2 == 1) {
				   xdf.close();
				   return FILE_ERR;
			   }			   
			   
			   // The position comes from the marker whose key byte is 0xB9. If several markers
			   // match, the last one wins; if none match, reading starts at offset 0.
			   if (key == (byte)0xB9) {
				   nDrmPosition = markerPosition;
			   }
		   }
		   
		   xdf.seek(nDrmPosition);
		   // One byte at the block's start is skipped, then four bytes give the block size, which
		   // is read and decoded with the file key.
		   xdf.readByte();
		   buff = new byte[4];
		   xdf.read(buff);
		   
		   int nDrmSize = Codec.byteToInt(buff);
		   
		   buff = new byte[nDrmSize];
		   xdf.read(buff);
		   
		   buff = Codec.codec(buff, nDrmSize, byXDFGUID);
		   
		   // In the decoded block, byte 0 holds the security flags, bytes 1 to 36 hold a second
		   // GUID, and the remaining nDrmSize - 37 bytes are decoded again using that GUID as the
		   // key.
		   byte bySecurityType = buff[0];
		   
		   byte[] byDRMGUID = new byte[36];
		   
		   for ( int i = 0; i < 36; i++) {
			   byDRMGUID[i] = buff[i+1];
		   }
		   		   
		   new String(byDRMGUID);
		   
		   byte[] byDrm = new byte[nDrmSize-37];
		   
		   for (int i = 0; i < nDrmSize-37; i++) {
			   byDrm[i] = buff[i+37];
		   }
		   
		   byDrm = Codec.codec(byDrm, nDrmSize-37, byDRMGUID);
		   
		   
		   int nDrmPos = 0;
		   byte SECURITY_DURATION = 1;
	       byte SECURITY_PEOPLE = 2;
	       
		   // With flag bit 1 set, the data starts with two 12-byte fields that are only stepped
		   // over; their text is not kept.
		   if ((bySecurityType & SECURITY_DURATION) == SECURITY_DURATION) {
			   buff = new byte[12];
			   for (int i = 0; i < 12; i++) {
				   buff[i] = byDrm[i];
			   }
			   nDrmPos += 12;
			   
			   new String(buff);
			   
			   buff = new byte[12];
			   for ( int i = 0; i < 12; i++) {
				   buff[i] = byDrm[i+12];
			   }
			   nDrmPos += 12;
			   new String(buff);
		   }
		   
		   ArrayList<shelfBasicData.shelfXDFDRmData> arrDRMUser = new ArrayList<shelfBasicData.shelfXDFDRmData>();
		   
		   // With flag bit 2 set, a 4-byte count follows. Each user entry has one skipped byte, a
		   // 2-byte size with the URL text, then a 1-byte length with the ID, and a 1-byte length
		   // with the password.
		   if ((bySecurityType & SECURITY_PEOPLE) == SECURITY_PEOPLE) {
			   buff = new byte[4];
			   
			   for (int i = 0; i < 4; i++) {
				   buff[i] = byDrm[nDrmPos+i];
			   }
			   nDrmPos += 4;
			   
			   int nCnt = Codec.byteToInt(buff);
			   for (int i = 0; i < nCnt; i++) {
				   //DRM Data Setting
				   shelfBasicData.shelfXDFDRmData user = new shelfBasicData.shelfXDFDRmData();
				   
				   nDrmPos++;
				   
				   buff = new byte[2];
				   buff[0] = byDrm[nDrmPos];
				   nDrmPos++;
				   buff[1] = byDrm[nDrmPos];
				   nDrmPos++;
				   
				   short nSize = Codec.byteToShort(buff);
				   if (nSize > 0) {
					   // For each text field, the byte at every even offset is taken, n/2 - 1 of
					   // them, and the cursor then moves by the full n. For example, n = 10 reads
					   // offsets 0, 2, 4 and 6 into 4 characters and advances 10.
					   buff = new byte[nSize/2-1];
					   for (int j = 0; j < nSize/2-1; j++) {
						   buff[j] = byDrm[(nDrmPos+2*j)];						   
					   }
					   nDrmPos += nSize;
					   user.m_strURL = new String(buff);
				   }
				   
				   
				   int n = byDrm[nDrmPos] & 0xff;
				   nDrmPos++;
				   
				   if (n > 0) {
					   buff = new byte[n/2-1];
					   for (int j = 0; j < n/2-1; j++) {
						   buff[j] = byDrm[(nDrmPos+2*j)];						   
					   }
					   nDrmPos += n;
					   user.m_strID = new String(buff);
				   }
				   
				   n = byDrm[nDrmPos] & 0xff;
				   nDrmPos++;
				   
				   if (n > 0) {
					   buff = new byte[n/2-1];
					   for (int j = 0; j < n/2-1; j++) {
						   buff[j] = byDrm[(nDrmPos+2*j)];						   
					   }
					   nDrmPos += n;				   
					   user.m_strPW = new String(buff);
				   }				   				   
				   
				   arrDRMUser.add(user);
			   }
		   }
		   
		   xdf.close();
		   
		   // user info setting	
		   String B2B_OUT_VENDER_GUID = "2C106087-CA7D-4983-A707-6B36C07BA065";
		   String B2B_OUT_CONSUMER_GUID = "6C7185F8-169A-4EED-B70B-09FF00980FD0";
		   String CERT_GUID = "CCCD62F9-C57A-456a-9646-94D1B323E6E6";
		   
		   String strVender = "";
		   String strLibrary = "";
		   String strCert = "";
		   // Each user's URL field is compared, ignoring case, against the three fixed GUIDs
		   // above; the ID of a matching user becomes the vendor, the library or the certification
		   // host, and a later match overwrites an earlier one.
		   for (int u = 0; u < arrDRMUser.size(); u++) {
			   shelfBasicData.shelfXDFDRmData user = arrDRMUser.get(u);
			   
			   if (user.m_strURL.compareToIgnoreCase(B2B_OUT_VENDER_GUID) == 0) {
				   strVender = user.m_strID;
			   } else if (user.m_strURL.compareToIgnoreCase(B2B_OUT_CONSUMER_GUID) == 0) {
				   strLibrary = user.m_strID;
			   } else if (user.m_strURL.compareToIgnoreCase(CERT_GUID) == 0) { 
				   strCert = user.m_strID;
			   }
		   }
		   
		   String strParam = "vender_guid=" + strVender + "&lib_guid=" + strLibrary + "&book_guid=" + m_book.m_strBookGUID + "&return_day=" + m_book.m_strEndDate + "&iphone_key=" + m_strDeviceKey + "&iphone_ip=imsiip&iphone_mac=" + m_strMac;
		   // Without a certification entry, a default host is used; the host chosen is kept in
		   // m_strCertHost so certRollback can reach the same server.
		   if (strCert.length() == 0) strCert = "cert.libservice.example";
		   
		   strCert += "/iphone_libcertify.asp";
		   m_book.m_strCertHost = strCert;
		   
		   byte[] result = BmsNetwork.getNetData("http://" + strCert, strParam.getBytes(), null);
		   if (result.length == 0) return INTERNET_ERR;
		   
		   String strRt = new String(result, "euc-kr");
		   
		   // The reply is split at the first `"/>` and then at `result="`. Any `result="` before
		   // that point counts as success, whatever its value; for example, `<r result="N"/>` also
		   // returns CERT_SUC.
		   String[] arrItem = strRt.split("\"/>");
		   if (arrItem.length > 0) {
			   String str = arrItem[0];
			   arrItem= str.split("result=\"");
			   
			   if (arrItem.length > 1) return CERT_SUC;
			   return SERVER_ERR;
		   }
		   
		   
		   if (strRt.compareToIgnoreCase("OFFLINE") == 0) return INTERNET_ERR;
		   return SERVER_ERR;
	   } catch (Exception e) {}
	   
	   return FILE_ERR;
   }
   
   // little-endian 32-bit int
   private int makeInt(byte[] array, int startIndex)
	{
		// The & masks keep the sign of the lower bytes from spreading into the higher ones; bytes
		// 0x10, 0x00, 0x00, 0x00 give 16.
		return (array[startIndex] & 0x000000FF)
				+ ((array[startIndex + 1] << 8) & 0x0000FF00)
				+ ((array[startIndex + 2] << 16) & 0x00FF0000)
				+ ((array[startIndex + 3] << 24) & 0xFF000000);
	}
   
   /**
    * Sends the url_code=10 request with the lending number and book GUID. It returns true only
    * when the whole reply equals DOWNSETOK, ignoring case; an empty reply or an exception gives
    * false.
    */
   public boolean DownSet() {
	   String strParam = "user_id=" + m_ebd.m_strID + "&user_pw=" + m_ebd.m_strPW + "&url_code=10&group_code=" + m_ebd.m_strGroup;
	   strParam += "&lending_num=" + m_book.m_strIndex + "&book_num=" + m_book.m_strBookGUID + "&file_type=" + m_book.m_strFileType;
	   try {
		   byte[] result = BmsNetwork.getNetData("http://" + m_ebd.m_strBookDownURL, strParam.getBytes(), m_ebd.m_strGUID.getBytes());
		   if (result.length == 0) return false;
		   
		   String strRt = new String(result, "euc-kr");
		   if (strRt.compareToIgnoreCase("DOWNSETOK") == 0) return true;
		   return false;
	   } catch (Exception e) {
		   return false;
	   }
   }

	public void certOlxbRoolback() {
	    String strParam;
	    
	    // Does nothing unless checkLibBookOlxb has filled both the library id and the book number.
	    if (m_book.m_strLibId.length() == 0 || m_book.m_strBookNum.length() == 0) return ;
	        
	    // Uses the same verify address as checkLibBookOlxb but without the lending dates; the
	    // reply and any exception are ignored.
	    strParam = "library_id=" + m_book.m_strLibId + "&book_num=" + m_book.m_strBookNum + "&iphone_key=" + m_strDeviceKey;
	    
	    
	    try {
		   byte[] byParam = strParam.getBytes();
	       BmsNetwork.getNetData("http://drm.bookvendor.example/epml_b2b_drm/iphoneDRM/verify.asp", byParam, null);
	    } catch (Exception e) {
	        
	    }        
    }
	
	public void certRollback() {
	    // Posts the lending index to the return page on whichever host checkLibBook last chose;
	    // the reply and any exception are ignored.
	    String strParam = "lib_idx=" + m_book.m_strIndex;
	    try {
		   byte[] byParam = strParam.getBytes();
	       BmsNetwork.getNetData("http://" + m_book.m_strCertHost + "/iphone_return.asp", byParam, null);
	    } catch (Exception e) {
	        
	    }
    }
	
	public void Download() {
		// Each call starts a new worker thread running run, so each tap issues a fresh server
		// request.
		Thread thread = new Thread(this);		
		thread.start();
	}
}

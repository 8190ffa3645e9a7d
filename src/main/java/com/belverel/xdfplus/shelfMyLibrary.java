/*
 * Shows one library's loaned books, loads them from the library's server when none are cached,
 * downloads their covers and lets the user return a book. Each network job runs on a new thread
 * whose run() picks its work from m_nThreadType: 53 loads the list, 54 downloads covers and 61
 * returns a book. Worker threads reach the UI only through handler message codes: 0 shows the wait
 * dialog, 1 ends a list load, 3 shows m_strMsg as a toast, 4 adds fetched rows and starts the
 * cover job, 5 redraws after covers and 7 ends a return. A loaded list leads through message 4 to
 * the cover job, and a successful return leads through message 7 to a fresh list load. The menu
 * buttons and the back key end the activity with result extras that tell the caller where to go
 * next.
 */
package com.belverel.xdfplus;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.belverel.util.BmsNetwork;
import com.belverel.util.deviceUtil;
import com.belverel.util.shelfBasicData;
import com.belverel.util.shelfBasicData.shelfBookData;
import com.belverel.util.shelfBasicData.shelfEDBData;
import com.belverel.util.shelfBookDataContainer;
import com.belverel.util.shelfEbdDataContainer;
import com.belverel.util.shelfEbdManager;
import com.belverel.util.shelfEbdMgrDataContainer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * The activity is also the Runnable for every worker thread, so each job shares the fields below
 * with the UI thread.
 */
public class shelfMyLibrary extends Activity implements Runnable{
	shelfEbdManager m_shelf;
	ProgressDialog m_watingDlg;
	ArrayList<MyBookListItem> m_arrList;
	MyBookListAdapter m_bookAdapter;
	/**
	 * Position of this library in m_shelf.m_arrLib. It is read from the "libraryindex" extra,
	 * which defaults to -1.
	 */
	int m_nLibraryIndex;
	/**
	 * Submenu state: 0 when the submenu is hidden, 1 when it is shown. The menu key and the back
	 * key both toggle it.
	 */
	int m_nMode;
	RelativeLayout m_submenu;
	/**
	 * MY_BOOK_NEW or MY_BOOK_OLD, chosen from the library's m_bLandR in onCreate. It sets the row
	 * style and the extra used when leaving through the shelf or home button.
	 */
	int m_nListType;
	/**
	 * Row picked for return by onClickListButton, or -1 when none is picked. RealReturn does
	 * nothing while it is -1.
	 */
	int m_nSelectBookIndex;
	/**
	 * Written by a worker thread just before it sends message 3, then shown by the handler on the
	 * UI thread.
	 */
	String 	m_strMsg;
	/**
	 * Book GUIDs that CertRetrun reports as returned to the olxb return service. DBUpdate rebuilds
	 * it before each report.
	 */
	ArrayList<String> m_arrCertReturn;
	/**
	 * Job code that run() reads once when the thread starts, so callers must set it before calling
	 * start().
	 */
	int m_nThreadType;
	/**
	 * Set by RealReturn on a successful return. Case 7 of the handler reads and clears it before
	 * refreshing.
	 */
	boolean m_bSuc;
	shelfDBHelperBook m_dbHelper;
	
	Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg){
			switch(msg.what){
			case 0:		m_watingDlg.show();		break;		// Wating Dlg Open
			case 1:		m_bookAdapter.notifyDataSetChanged();
						m_watingDlg.hide();		break;		// Book List Get Finish
			case 3:		Toast.makeText(shelfMyLibrary.this, m_strMsg, Toast.LENGTH_SHORT).show();
						m_watingDlg.hide();		break;		// Error Message
			// The rows arrive already built, so m_arrList itself is only changed on the UI thread,
			// where the adapter reads it.
			case 4:		m_arrList.addAll((ArrayList<MyBookListItem>)msg.obj);	// rows built by the list thread
						m_bookAdapter.notifyDataSetChanged();
						DownCover();		break;			// Down Cover Start
			case 5:		m_bookAdapter.notifyDataSetChanged();
						break;		// Finish Cover Down
			// Ends job 61. A successful return reloads the list so that the returned book
			// disappears.
			case 7:		m_watingDlg.hide();
						if(m_bSuc)
						{
							m_bSuc = false;
							Refresh();
						}
						break;
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.shelfmylibrary);
		
		Intent intent = getIntent();
		shelfEbdMgrDataContainer dc = intent.getParcelableExtra("ebdmanager");	
		m_nLibraryIndex = intent.getIntExtra("libraryindex", -1);
		if(dc != null)
		{
			m_shelf = dc.getData();
			TextView text = (TextView)findViewById(R.id.library_title);
			text.setText("내서재");
			
			// Libraries with m_bLandR set use the new row style. The other libraries also hide the
			// home button.
			if(m_shelf.m_arrLib.get(m_nLibraryIndex).m_bLandR)
			{
				m_nListType = MyBookListItem.MY_BOOK_NEW;
			}
			else
			{
				m_nListType = MyBookListItem.MY_BOOK_OLD;
				findViewById(R.id.menu_home).setVisibility(View.GONE);
			}
			
			m_arrCertReturn = new ArrayList<String>();
			m_arrList = new ArrayList<MyBookListItem>();
			m_bookAdapter = new MyBookListAdapter(this, R.layout.shelfcellbook, m_arrList);

			// Shows the books already cached for this library at once. Job 53 below fetches from
			// the server only when this cache is empty.
			for(int k = 0 ; k < m_shelf.m_arrLib.get(m_nLibraryIndex).m_arrBookList.size() ; k++)	
			{
				shelfBasicData.shelfBookData book = m_shelf.m_arrLib.get(m_nLibraryIndex).m_arrBookList.get(k);
				m_arrList.add( new MyBookListItem(book, m_nListType));
			}
		
			ListView list = (ListView)findViewById(R.id.list);
			list.setOnItemClickListener(mItemClickListener);
			list.setAdapter(m_bookAdapter);
			
			findViewById(R.id.menu_shelf).setOnClickListener(mClickListenter);
			findViewById(R.id.menu_stand).setOnClickListener(mClickListenter);
			findViewById(R.id.menu_logout).setOnClickListener(mClickListenter);
			findViewById(R.id.menu_refresh).setOnClickListener(mClickListenter);
			findViewById(R.id.menu_home).setOnClickListener(mClickListenter);
			
			m_bSuc = false;
			m_nSelectBookIndex = -1;
			
			m_watingDlg = new ProgressDialog(this);
			m_watingDlg.setMessage("책리스트를 가져옵니다...");
			m_watingDlg.setIndeterminate(true);
			m_watingDlg.setCancelable(false);
			
			m_nMode = 0;
			
			m_submenu = (RelativeLayout)findViewById(R.id.layout_submenu);
			m_submenu.setVisibility(View.GONE);
			
			// Job 53 always shows and hides the wait dialog, even when GetBookList finds cached
			// books and fetches nothing.
			m_nThreadType = 53;
			Thread thread = new Thread(this);
			thread.start();
		}
		else
		{
			Intent intent1 = new Intent();
			setResult(RESULT_CANCELED, intent1);				
			finish();			
		}

	}
	
	@Override
	public void run() {
		
		// Dispatch on the job code. Each job reports back only through handler messages, never by
		// touching views.
		if(m_nThreadType == 54)
		{
			RealDownCover();
		}
		else if(m_nThreadType == 53)
		{
			handler.sendMessage(Message.obtain(handler, 0));
			
			// An empty book list URL means the library's URLs are unknown, so GetEtcUrlList
			// fetches them first and then calls GetBookList itself.
			if(m_shelf.m_arrLib.get(m_nLibraryIndex).m_strBookListURL.length() > 0)
			{
				GetBookList();
			}
			else
			{
				GetEtcUrlList();
			}
			
			// Message 1 also follows a failed load, so the dialog is hidden after the error toast
			// as well.
			handler.sendMessage(Message.obtain(handler, 1));
		}
		else if(m_nThreadType == 61)
		{
			handler.sendMessage(Message.obtain(handler, 0));
			
			// RealReturn sets m_bSuc. The database update and the report to the certificate host
			// follow only a confirmed return.
			RealReturn();
			if(m_bSuc)
			{
				DBUpdate();		// with its network calls, off the UI thread
			}
			
			handler.sendMessage(Message.obtain(handler, 7));
		}
		
	}
    AdapterView.OnItemClickListener mItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position,
                long id) {
    
        }
    };
    
    /**
     * Called by the list rows with a button type and a row index. The index is used directly as a
     * position in the library's m_arrBookList.
     */
    public void onClickListButton(int ntype, int index)
    {
    	if(ntype == MyBookListItem.BTN_DOWN)
    	{
    		shelfEDBData item = m_shelf.m_arrLib.get(m_nLibraryIndex);	
    		shelfBookData book = item.m_arrBookList.get(index);
    		
    		Intent intent = new Intent(this, shelfBookDownSimple.class);
    		shelfBookDataContainer dc = new shelfBookDataContainer(book);
    		shelfEbdDataContainer edc = new shelfEbdDataContainer(item);
    		intent.putExtra("book", dc);		
    		intent.putExtra("ebd", edc);
    		
    		// Request 107 comes back in onActivityResult, which redraws the list when the download
    		// screen reports "bookdown" as true.
    		startActivityForResult(intent, 107);
    	}
    	else if(ntype == MyBookListItem.BTN_RETURN)
    	{
    		m_nSelectBookIndex = index;
    		// The return runs on job 61 with m_nSelectBookIndex as the book to return.
    		Return();
    	}
    }
    
	View.OnClickListener mClickListenter = new View.OnClickListener(){		
		@Override
		public void onClick(View v) {
			switch(v.getId())
			{
			case R.id.menu_shelf:
			case R.id.menu_home:
				
				Intent intent = new Intent();
				// The extra tells the caller where to go: "gotlibhome" for the new row style and
				// "gotoshelf" for the old one.
				if(m_nListType == MyBookListItem.MY_BOOK_NEW)
				{
					intent.putExtra("gotlibhome", true);	
				}
				else if(m_nListType == MyBookListItem.MY_BOOK_OLD)
				{
					intent.putExtra("gotoshelf", true);		
				}
				if(m_watingDlg != null)
				{
					m_watingDlg.dismiss();
				}
				// The wait dialog is dismissed before finish() in every exit branch, so no dialog
				// stays attached to a finished window.
				setResult(RESULT_OK, intent);					
				finish();
				break;
				
			case R.id.menu_stand:
				if(m_watingDlg != null)
				{
					m_watingDlg.dismiss();
				}
				Intent intent2 = new Intent();
				intent2.putExtra("gotostand", true);				
				setResult(RESULT_OK, intent2);					
				finish();
				break;
			case R.id.menu_refresh:
				Refresh();
				break;
				
			// Logging out clears this library's login and its saved auto-login before handing
			// "logout" back to the caller.
			case R.id.menu_logout:				
				m_shelf.m_arrLib.get(m_nLibraryIndex).LogoutClear();
				m_shelf.DeletAutoLogin(m_shelf.m_arrLib.get(m_nLibraryIndex).m_strGUID);
				
				if(m_watingDlg != null)
				{
					m_watingDlg.dismiss();
				}
				
				Intent intent3 = new Intent();
				intent3.putExtra("logout", true);		
				setResult(RESULT_OK, intent3);					
				finish();
				break;
			}					
			
		}
    };    
    
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data){
		
		if(data != null)
		{
			// Only request 107 is handled. Results without data, such as a cancelled screen that
			// set none, are ignored.
			switch (requestCode){
			case 107:
				boolean bdown = data.getBooleanExtra("bookdown", false);
				if(bdown)
				{
					m_bookAdapter.notifyDataSetChanged();
				}
			}
		}
	}
    
	/**
	 * Reports a return to the certificate service. It runs on job 61's worker thread through
	 * DBUpdate, and its replies are not read.
	 */
	public void CertRetrun()
	{		
		shelfEDBData ebd = m_shelf.m_arrLib.get(m_nLibraryIndex);		
		shelfBookData book = ebd.m_arrBookList.get(m_nSelectBookIndex);
		
		shelfDBHelperDeviceKey dbDeviceKey = new shelfDBHelperDeviceKey(this);
        WifiManager wifi = (WifiManager) getSystemService(Context.WIFI_SERVICE);
        String strMac = deviceUtil.GetIdentifier(wifi, dbDeviceKey);
        // The device key wraps the device identifier from deviceUtil between fixed prefix and
        // suffix text.
        String strDeviceKey = new String("DEVICE_KEY_PREFIX" + strMac + "DEVICE_KEY_SUFFIX");
        
        // For olxb files, one request is sent for each GUID in m_arrCertReturn. Any other file
        // type sends a single request to the book's own certificate host.
        if(book.m_strFileType.compareToIgnoreCase("olxb") == 0)
        {
        	for(int i=0; i < m_arrCertReturn.size(); i++)
        	{
        		String strRetunUrl = new String("http://drm.shelfhost.example/epml_b2b_drm/iphoneDRM/return.asp");
                String strParam = "library_id=" + book.m_strLibId + "&book_num=" + m_arrCertReturn.get(i) +
                		"&iphone_key=" + strDeviceKey;
                
                BmsNetwork.getNetData(strRetunUrl, strParam.getBytes(), null);  
        	}
        		
        }
        else
        {
        	String strRetunUrl = new String("http://" + book.m_strCertHost + "/iphone_return.asp");
            String strParam = "lib_idx=" + book.m_strLibId;
		                
            BmsNetwork.getNetData(strRetunUrl, strParam.getBytes(), null);
        }

	}
	
	/**
	 * Marks the returned book as ended in the local book table, then collects the GUIDs to report
	 * and calls CertRetrun.
	 */
	public void DBUpdate()
	{
		m_dbHelper = new shelfDBHelperBook(this);
		
		shelfEDBData ebd = m_shelf.m_arrLib.get(m_nLibraryIndex);		
		shelfBookData book = ebd.m_arrBookList.get(m_nSelectBookIndex);
		
		SQLiteDatabase db = m_dbHelper.getWritableDatabase();
		
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.KOREA);
        Date curDate = new Date();
        // The minutes are zeroed before formatting, so a return at 14:37 is stored as "… 14:00" in
        // the yyyy-MM-dd HH:mm format.
        curDate.setMinutes(0);
        String strNow = formatter.format(curDate);
        
        String strQurery = "UPDATE  book set enddate = ?";
        String strGuidArg;
        
        // For olxb, every row whose GUID shares the first 8 characters is ended. For example, GUID
        // "ABCDEFGH1234" gives the pattern "ABCDEFGH%". This needs a GUID of at least 8
        // characters.
        if(book.m_strFileType.compareToIgnoreCase("olxb") == 0)
        {
        	strQurery += " WHERE bookguid LIKE ?";
        	strGuidArg = book.m_strBookGUID.substring(0,8) + "%";
        }
        else
        {
        	strQurery += " WHERE bookguid=?";
        	strGuidArg = book.m_strBookGUID;
        }
        
        strQurery += " and userguid=?"; 
        // The values are bound as arguments in the order date, GUID or pattern, and user GUID, so
        // no value is pasted into the SQL text.
        db.execSQL(strQurery, new Object[] { strNow, strGuidArg, ebd.m_strUserGUID });
        
		m_dbHelper.close();
		
		if(book.m_strFileType.compareToIgnoreCase("olxb") == 0)
		{
			for(int nCnt = m_arrCertReturn.size() - 1; nCnt >= 0 ; nCnt--)	
			{
				m_arrCertReturn.remove(nCnt);
			}

			// The list is rebuilt from the cached books with the same 8-character prefix, the same
			// set that the LIKE update ended, so CertRetrun reports each of them.
			for(int j=0; j < ebd.m_arrBookList.size(); j++)
			{
				shelfBookData tempbook = ebd.m_arrBookList.get(j);
				
				if(tempbook.m_strBookGUID.substring(0,8).compareToIgnoreCase(book.m_strBookGUID.substring(0,8)) == 0)
				{
					m_arrCertReturn.add(tempbook.m_strBookGUID);
				}
			}
		}
		
		CertRetrun();
		
	}
	
	/**
	 * The menu key only toggles the custom submenu. Returning false keeps the system options menu
	 * from showing.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) { 
		if(m_nMode == 0)
		{
			m_nMode = 1;
			m_submenu.setVisibility(View.VISIBLE);
		}
		else if(m_nMode == 1)
		{
			m_nMode = 0;
			m_submenu.setVisibility(View.GONE);
		}
	    
		return false;
	}		
	
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {  
		switch (keyCode){
		case KeyEvent.KEYCODE_BACK: 
			// With the submenu open, back only closes it. Otherwise the activity ends with
			// RESULT_OK and no extras.
			if(m_nMode == 0)
			{
				if(m_watingDlg != null)
				{
					m_watingDlg.dismiss();
				}
				
				Intent intent = new Intent();
				setResult(RESULT_OK, intent);				
				finish();
			}
			else if(m_nMode == 1)
			{
				m_nMode = 0;
				m_submenu.setVisibility(View.GONE);
			}
			break;
		}
		
		return false;
	}
	
	/**
	 * Starts job 54 on its own thread. It is called from handler case 4 once fetched rows are on
	 * screen.
	 */
	public void DownCover()
	{
		m_nThreadType = 54;
		Thread thread = new Thread(this);
		thread.start();			
	}
		
	/**
	 * Fetches this library's URLs, stores them in the shared library data and then loads the book
	 * list. Every failure ends in the same message-3 toast.
	 */
	public void GetEtcUrlList()
	{
		shelfEDBData item = m_shelf.m_arrLib.get(m_nLibraryIndex);
		try
		{
			String strParam = "time=APP_GUID_PLACEHOLDER" + "&ebd_guid=" + item.m_strGUID;
		   
		    byte[] byParam = strParam.getBytes();
        	byte[] result = BmsNetwork.getNetData("http://ebd.shelfhost.example/main/etc_list.asp", byParam, null);
      
            // An empty reply is treated as a network failure.
            if(result.length == 0)
            {
            	m_strMsg = "인터넷 연결 상태가 불안정 합니다.\n잠시 후 다시 시도해 주세요.";
				handler.sendMessage(Message.obtain(handler, 3));
            }
            else
            {
            	String strRt = new String(result, "euc-kr");
            	if(strRt.length() == 0)
            	{
            		m_strMsg = "인터넷 연결 상태가 불안정 합니다.\n잠시 후 다시 시도해 주세요.";
					handler.sendMessage(Message.obtain(handler, 3));
            	}
            	else
            	{
            		// The reply is split on '>' and entries 1 to 3 are used; entry 0 is ignored. A
            		// reply with fewer than four entries throws and reaches the catch below.
            		String[] arrItem = strRt.split(">");
            		
            		// Each stored URL keeps the entry's text after its first 17 characters.
            		String strItem = arrItem[1];
            		m_shelf.m_arrLib.get(m_nLibraryIndex).m_strBookListURL = strItem.substring(17);
            		
            		strItem = arrItem[2];
            		m_shelf.m_arrLib.get(m_nLibraryIndex).m_strCoverURL = strItem.substring(17);
            		
            		strItem = arrItem[3];
            		m_shelf.m_arrLib.get(m_nLibraryIndex).m_strBookDownURL = strItem.substring(17);
            		GetBookList();
            	}
            }           
		}
		catch(Exception e)
		{
			m_strMsg = "인터넷 연결 상태가 불안정 합니다.\n잠시 후 다시 시도해 주세요.";
			handler.sendMessage(Message.obtain(handler, 3));
		}
		
	}
	
	/**
	 * Runs on a worker thread. It fetches, parses and caches the loaned books only when the
	 * library has none cached, then sends the new rows to the UI as message 4.
	 */
	public void GetBookList()
	{
		shelfEDBData item = m_shelf.m_arrLib.get(m_nLibraryIndex);

		if(m_shelf.m_arrLib.get(m_nLibraryIndex).m_arrBookList.size() <= 0)
		{
			try
			{
				String strParam = "user_id=" + item.m_strID + "&user_pw=" + item.m_strPW +
         		"&url_code=01&group_code=" + item.m_strGroup + "&user_guid=" + item.m_strUserGUID  
         		+ "&include_xbook=xbook";
		   
		    	byte[] byParam = strParam.getBytes();
		    	// The request goes to the library's book list URL over plain HTTP, with the
		    	// credentials and group in the body.
		    	byte[] result = BmsNetwork.getNetData("http://" + item.m_strBookListURL, byParam, item.m_strGUID.getBytes());
      
        	
		    	if(result.length != 0)
		    	{
		    		String strRt = new String(result, "euc-kr");
		    		// A reply starting with NOBOOK means no loans. A reply shorter than six
		    		// characters throws here and ends in the network error toast.
		    		if(strRt.substring(0,6).compareToIgnoreCase(new String("NOBOOK")) == 0)
		    		{
		    			m_strMsg = "대출하신 책이 없습니다.";
						handler.sendMessage(Message.obtain(handler, 3));
		    		}
		    		else
		    		{
		    			// Records are separated by '>' and fields by '@'. For example,
		    			// "book_guid=G1@title=T@idx=3>…" yields one book with GUID G1, title T and
		    			// index 3.
		    			String[] arrBookList = strRt.split(">");
		    			for(int i = 0 ; i < arrBookList.length ; i++)	
		    			{
		    				String strBook = arrBookList[i];
		    				shelfBookData book = new shelfBookData();
		    			
		    				String[] arrItem = strBook.split("@");
		    				for(int j = 0 ; j < arrItem.length ; j++)	
		    				{
		    					String strBookItem = arrItem[j];
		    					// For example, "title=" gives ["title", ""], so arrTemp[1] exists.
		    					// A field with no '=' at all gives a single element and throws.
		    					String[] arrTemp = strBookItem.split("=", -1);	// keeps an empty value
		    				
		    					String strTag = arrTemp[0];
		    				
		    					// Tags are matched by substring and the first matching branch
		    					// wins, so the order of these checks decides where a tag that
		    					// contains two names goes.
		    					if(strTag.matches(".*book_guid.*"))
		    					{
		    						book.m_strBookGUID = arrTemp[1];
		    					}
		    					else if(strTag.matches(".*title.*"))
		    					{
		    						book.m_strTitle = arrTemp[1];
		    					}
		    					else if(strTag.matches(".*author.*"))
		    					{
		    						book.m_strAuthor = arrTemp[1];
		    					}
		    					else if(strTag.matches(".*publisher.*"))
		    					{
		    						book.m_strPublisher = arrTemp[1];
		    					}
		    					else if(strTag.matches(".*down_flag.*"))
		    					{
		    						book.m_strDownFlag = arrTemp[1];
		    					}
		    					else if(strTag.matches(".*idx.*"))
		    					{
		    						book.m_strIndex = arrTemp[1];
		    					}
		    					else if(strTag.matches(".*expire_date.*"))
		    					{
		    						book.m_strEndDate = arrTemp[1];
		    					}
		    					else if(strTag.matches(".*lending_date.*"))
		    					{
		    						book.m_strStartDate = arrTemp[1];
		    					}
		    					else if(strTag.matches(".*file_type.*"))
		    					{
		    						book.m_strFileType = arrTemp[1];
		    					}
		    					else if(strTag.matches(".*library_id.*"))
		    					{
		    						book.m_strLibId = arrTemp[1];
		    					}
		    				}
		    			
		    				// Records without a title, such as the empty piece after a trailing
		    				// '>', are not cached.
		    				if(book.m_strTitle.length() > 0)
		    				{
		    					m_shelf.m_arrLib.get(m_nLibraryIndex).m_arrBookList.add(book);
		    				}
		    			}
		    		}
		    	
		    		// The rows are built here from the whole cached list and added on the UI
		    		// thread by message 4.
		    		ArrayList<MyBookListItem> arrRow = new ArrayList<MyBookListItem>();
		    		for(int k = 0 ; k < m_shelf.m_arrLib.get(m_nLibraryIndex).m_arrBookList.size() ; k++)	
		    		{
		    			shelfBookData book = m_shelf.m_arrLib.get(m_nLibraryIndex).m_arrBookList.get(k);
		    			arrRow.add(new MyBookListItem(book, m_nListType));
		    		}
		    		
		    		handler.sendMessage(Message.obtain(handler, 4, arrRow));
		    	}
		    	else
		    	{
		    		// An empty reply is reported as having no loans, not as a network error.
		    		m_strMsg = "대출하신 책이 없습니다.";
					handler.sendMessage(Message.obtain(handler, 3));
		    	}
			}
			catch(Exception e)
			{
				m_strMsg = "인터넷 연결 상태가 불안정 합니다.\n잠시 후 다시 시도해 주세요.";
				handler.sendMessage(Message.obtain(handler, 3));
			}
		}
	}
	
	/**
	 * Runs as job 54. It downloads the low-resolution cover of each cached book that has no cover
	 * file yet, then sends message 5 so the list redraws.
	 */
	void RealDownCover()
	{
		String strSub = "/xdfcover";
		
		// SDCard Check
		String ext = Environment.getExternalStorageState();
		
		String strSDPath;
		 if (ext.equals(Environment.MEDIA_MOUNTED)) 
	     {
			strSDPath = Environment.getExternalStorageDirectory().getAbsolutePath();			
	     }
		 else
		 {
			// Without mounted external storage, the path starts with the plain text "unmounted",
			// so the covers go under that path instead.
			strSDPath = "unmounted";
		 }
		
		// 디렉토리 만들기
		String strFolder = strSDPath + strSub;
		File mFolder = new File(strFolder);
		// mkdir's result is ignored. If the folder is missing, opening the output stream fails
		// later and is handled per book.
		mFolder.mkdir();
		
		// 썸네일이 없는 책의 표지 다운로드
		shelfEDBData item = m_shelf.m_arrLib.get(m_nLibraryIndex);
		// A copy: a refresh may clear and refill the list meanwhile.
		ArrayList<shelfBookData> arrBook = new ArrayList<shelfBookData>(item.m_arrBookList);
		
		for(int i = 0 ; i < arrBook.size(); i++)
		{
			shelfBookData book = arrBook.get(i);
			// Each cover is stored as <storage>/xdfcover/<bookGUID>_low, so an existing file
			// counts as already downloaded.
			String strFullPath = strSDPath + strSub + "/" + book.m_strBookGUID + "_" + "low";
    		File file = new File(strFullPath);

    		// A GUID that holds path parts such as "../" resolves outside the cover folder and is
    		// skipped.
    		if(!isInsideFolder(mFolder, file))
    		{
    			continue;
    		}

    		if(!file.exists())
    		{   				
    			String s = "user_id=" + item.m_strID + "&user_pw=" + item.m_strPW +
    			"&url_code=02&group_code=" + item.m_strGroup + "&book_guid=" + book.m_strBookGUID +
    			"&file_type=" + book.m_strFileType + "&cover_type=low";
    			
    			try
    			{
					byte[] byParam = s.getBytes();
	        		// The first request returns the cover's host and path as text, and the second
	        		// request fetches that address over HTTP.
	        		byte[] result = BmsNetwork.getNetData("http://" + item.m_strCoverURL, byParam, item.m_strGUID.getBytes());
	      
	        	
	        		if(result.length == 0)
	        		{
	        			
	        		}
	        		else
	        		{
	        			String strRt = new String(result, "euc-kr");
	        			if(strRt.length() > 0)
	        			{
	        				URL u =  new URL("http://" + strRt);
	        				HttpURLConnection conn;
	        				conn = (HttpURLConnection) u.openConnection();

	        				// The buffer is sized from Content-Length. An unknown length of -1
	        				// throws here, and the catch removes the file.
	        				int len = conn.getContentLength();
	        				byte[] raster = new byte[len];
	        				InputStream is = conn.getInputStream();

	        				FileOutputStream fos = new FileOutputStream(file);
	        				while (true) {
	        					int nRead = is.read(raster);

	        					if (nRead <= 0) {
	        						break;
	        					}
	        					fos.write(raster, 0, nRead);
	        				}
	        				is.close();
	        				fos.close();
	        				conn.disconnect();
	        			}
	        		}
    			}
				catch(Exception e)
				{
					file.delete();	// a cut cover would count as done next time
				}
    		}
		}				
		
		handler.sendMessage(Message.obtain(handler, 5));
	}	
	
	/**
	 * Compares canonical paths with a trailing separator added, so "/sd/xdfcover2/a" is not taken
	 * as inside "/sd/xdfcover". If either path cannot be resolved, the result is false.
	 */
	private static boolean isInsideFolder(File folder, File file)
	{
		try
		{
			String strBase = folder.getCanonicalPath() + File.separator;
			return file.getCanonicalPath().startsWith(strBase);
		}
		catch(IOException e)
		{
			return false;
		}
	}
	
	/**
	 * Clears the shown rows and the library's cached books on the UI thread, then restarts job 53
	 * so the list is fetched again.
	 */
	public void Refresh()
	{
		for(int nCnt = m_arrList.size() - 1; nCnt >= 0 ; nCnt--)	
		{
			m_arrList.remove(nCnt);
		}
		m_bookAdapter.notifyDataSetChanged();
		
		m_shelf.m_arrLib.get(m_nLibraryIndex).ClearBook();
		
		// The job code is set before start(), because the new thread reads it as soon as run()
		// begins.
		m_nThreadType = 53;
		
		m_watingDlg.setMessage("책리스트를 가져옵니다..."); 
		Thread thread = new Thread(this);
		thread.start();
	}
	
	/**
	 * Starts job 61 for the book in m_nSelectBookIndex and sets the wait dialog's text for it.
	 */
	void Return()
	{
		m_watingDlg.setMessage("도서 반납중입니다...."); 
		m_nThreadType = 61;
		Thread thread = new Thread(this);
		thread.start();
	}
	
	/**
	 * Asks the lending server to return the selected book and sets m_bSuc when the reply has no
	 * error_code. A failure sends message 3 and leaves m_bSuc false.
	 */
	void RealReturn()
	{
		if(m_nSelectBookIndex != -1)
		{
			shelfEDBData item = m_shelf.m_arrLib.get(m_nLibraryIndex);
			shelfBookData book = item.m_arrBookList.get(m_nSelectBookIndex);
		
			try
			{
				String strParam = "url_code=24&group_code=" + item.m_strGroup + "&user_guid=" + item.m_strUserGUID
				+ "&flag=2&book_num=" + book.m_strBookGUID;

				byte[] byParam = strParam.getBytes();
        		byte[] result = BmsNetwork.getNetData("http://" + item.m_strHostCappuccino + "/lendingReturn.asp", byParam, item.m_strGUID.getBytes());
      
        	
        		if(result.length != 0)
        		{
        			String strRt = new String(result, "euc-kr");
          		
				
				
        			String[] arrBookList = strRt.split(">");
        			// Only the first 12 '>'-separated records of the reply are scanned for an
        			// error code. The last code found wins.
        			int nTotal = 12;
				
        			if(arrBookList.length < 12)
        			{
        				nTotal = arrBookList.length;
        			}
        			String strError = "";
        			for(int i = 0 ; i < nTotal ; i++)	
        			{
        				String strBook = arrBookList[i];
			
        				String[] arrItem = strBook.split("@");
        				for(int j = 0 ; j < arrItem.length ; j++)	
        				{
        					String strBookItem = arrItem[j];
        					String[] arrTemp = strBookItem.split("=");
				
        					String strTag = arrTemp[0];
				
        					// Here split drops trailing empty strings, so "error_code=" gives one
        					// element and does not count as an error.
        					if(arrTemp.length == 2)
        					{
        						if(strTag.matches(".*error_code.*"))
        						{
        							strError = arrTemp[1];
        						}
        					}
        				}
        			}
        		
        			if(strError.length() > 0)
        			{
        				m_bSuc = false;
        				// Only code "1" sets its own message text before the toast is requested.
        				if(strError.compareToIgnoreCase("1") == 0)
        				{
        					
        					m_strMsg = "대출하신 책이 아닙니다.";
        				}
        				handler.sendMessage(Message.obtain(handler, 3));
        				return;
        			}
        			else
        			{
        				// A non-empty reply with no error_code counts as a successful return.
        				m_bSuc = true;
        			}
        		}
        		else
        		{	
        			// An empty reply fails the return, and m_bSuc keeps its earlier false value.
        			m_strMsg = "인터넷 연결 상태가 불안정 합니다.\n잠시 후 다시 시도해 주세요.";	
        			handler.sendMessage(Message.obtain(handler, 3));
        		}
			}
			catch(Exception e)
			{
				m_strMsg = "인터넷 연결 상태가 불안정 합니다.\n잠시 후 다시 시도해 주세요.";	
				handler.sendMessage(Message.obtain(handler, 3));
			}
		}   		
		
	}
}

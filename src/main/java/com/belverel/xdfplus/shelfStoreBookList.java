/*
 * Shows the books of one store held in a shared shelf manager and keeps that list in step with the
 * store's server. onCreate reads the manager and the store index from the launching intent, fills
 * the rows from books already held, and starts a worker thread on this Runnable. The field
 * m_nThreadType tells run what to do: 53 loads the book list and 54 fetches cover images. Worker
 * threads only post numbered messages to handler, whose case 4 adds the new rows and then starts
 * the cover thread. Menu items, back and logout end the activity with a result intent whose extras
 * tell the caller where to go next.
 */
package com.belverel.xdfplus;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.belverel.util.BmsNetwork;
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
import java.util.ArrayList;

/**
 * Implements Runnable so that each worker thread runs this activity's run method, which reads
 * m_nThreadType at that moment to pick its job.
 */
public class shelfStoreBookList extends Activity implements Runnable {
	ProgressDialog m_watingDlg;
	MyBookListAdapter m_bookAdapter;
	/**
	 * Rows shown by the adapter; they are only changed on the UI thread, either in onCreate, by
	 * handler case 4 or by Refresh.
	 */
	ArrayList<MyBookListItem> m_arrList;
	/**
	 * Shared by the UI thread and the worker threads; every lookup goes through
	 * m_arrStore.get(m_nStoreIndex).
	 */
	shelfEbdManager m_shelf;
	int m_nStoreIndex;
	/**
	 * Set by a worker just before it posts message 3, then read by the handler to build the toast.
	 */
	String m_strMsg;
	/**
	 * m_nMode is 0 while the submenu is hidden and 1 while it is shown. m_nThreadType must be set
	 * before a thread is started, because run reads it only when the thread begins.
	 */
	int m_nMode, m_nThreadType;
	RelativeLayout m_submenu;
	
	/** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.shelfstorebooklist);

        // 전 화면에서 코드/환경변수 값들을 받아온다.
        Intent intent = getIntent();
        shelfEbdMgrDataContainer dc = intent.getParcelableExtra("ebdmanager");
        m_nStoreIndex = intent.getIntExtra("storeindex", -1);
        // Without a manager there is nothing to show, so the activity returns RESULT_CANCELED and
        // stops before any view or listener is set up.
        if( dc != null )
        {
        	m_shelf = dc.getData();
            TextView viewTitle = (TextView)findViewById(R.id.store_title);
            viewTitle.setText(m_shelf.m_arrStore.get(m_nStoreIndex).m_strName);
        }
        else
        {
	    	Intent returnIntent = new Intent();
	        setResult(RESULT_CANCELED, returnIntent);
	
	        finish();
	        return;
        }
        
        // 지금 보는 스토어에서 다운받아놓은 책들의 리스트를 작성하고,
    	// ebd 서버상에 등록된 책의 리스트를 받아온다.
    	// 현재 보고 있는 책 리스트는 m_arrList에 저장되고, 이것을 표시하게 된다.
        m_arrList = new ArrayList<MyBookListItem>();
        m_bookAdapter = new MyBookListAdapter(this, R.layout.shelfcellbook, m_arrList);
        // Books the store already holds are shown at once; GetBookList contacts the server only
        // when this list is empty.
        for( int k = 0; k < m_shelf.m_arrStore.get(m_nStoreIndex).m_arrBookList.size(); k++ )
        {
        	shelfBookData book = m_shelf.m_arrStore.get(m_nStoreIndex).m_arrBookList.get(k);
        	m_arrList.add(new MyBookListItem(book, MyBookListItem.STORE_BOOK));
        }

        // 책 리스트를 설정하고, 책 리스트 클릭 리스너를 등록한다.
        ListView list = (ListView)findViewById(R.id.list);
        // The click handler uses the row position as an index into the store's m_arrBookList, so
        // rows must stay in the same order as that list.
        list.setOnItemClickListener(mItemClickListener);
        list.setAdapter(m_bookAdapter);

        // 메뉴 클릭 리스너를 등록한다.
        findViewById(R.id.menu_shelf).setOnClickListener(mClickListenter);
        findViewById(R.id.menu_stand).setOnClickListener(mClickListenter);
        findViewById(R.id.menu_logout).setOnClickListener(mClickListenter);
        findViewById(R.id.menu_refresh).setOnClickListener(mClickListenter);
        
        // 대기 창 설정
        m_watingDlg = new ProgressDialog(this);
     	 m_watingDlg.setMessage("책리스트를 가져옵니다...");
        m_watingDlg.setIndeterminate(true);
        // The dialog cannot be cancelled by the user; it closes through handler messages 1 or 3,
        // or when a menu action or back ends the activity.
        m_watingDlg.setCancelable(false);
        
        // 메뉴 표시 state
	    m_nMode = 0;
	    m_submenu = (RelativeLayout) findViewById(R.id.layout_submenu);
	    m_submenu.setVisibility( View.GONE );

        m_nThreadType = 53;
		Thread thread = new Thread(this);
    	thread.start();
    }

    public void run()
	{
		// When the store has no book-list URL, GetEtcUrlList fetches the URLs first and then calls
		// GetBookList itself.
		if( m_nThreadType == 54 )
		{
			RealDownCover();
		}
		else if( m_nThreadType == 53 )
		{
			// ebd 서버상에 등록된 책의 리스트를 받아온다.
			// 현재 보고 있는 책 리스트는 m_arrList에 저장되고, 이것을 표시하게 된다.
			handler.sendMessage( Message.obtain( handler, 0 ) );

			// 서버에서 책리스트를 받아온다.
			if( m_shelf.m_arrStore.get(m_nStoreIndex).m_strBookListURL.length() > 0 )
				GetBookList();
			else
				GetEtcUrlList();
			
			// Sent even after a failure or after case 4, so the dialog is always hidden once
			// loading ends.
			handler.sendMessage( Message.obtain( handler, 1 ) );
		}
	}
    
    /**
     * Created while the activity is being built on the main thread, so handleMessage runs there
     * and may touch views.
     */
    Handler handler = new Handler()
    {
        @Override
		public void handleMessage(Message msg)
        {
            switch( msg.what )
            {
                case 0: // 대기 창을 표시한다.
                	m_watingDlg.show();
                	break;
                case 1:
                	m_bookAdapter.notifyDataSetChanged();
                	m_watingDlg.hide();
                	break;
                // Shows the worker's error text. In the run path, message 1 follows, which hides
                // the dialog again and redraws the list.
                case 3:
                	Toast.makeText( shelfStoreBookList.this, m_strMsg, Toast.LENGTH_SHORT).show();
            		m_watingDlg.hide();
                	break;
                // Case 4 is the only place that starts the cover thread, so covers are fetched
                // only after a list load that produced rows.
                case 4:
                	// 리스트 스레드가 만든 행을 UI 스레드에서 넣는다.
                	m_arrList.addAll( (ArrayList<MyBookListItem>)msg.obj );
                	m_bookAdapter.notifyDataSetChanged();
                	DownCover();
                	break;
                case 5:
                	m_bookAdapter.notifyDataSetChanged();
                	break;
            }
        }
    };

	OnItemClickListener mItemClickListener = new OnItemClickListener()
    {
    	// Opens shelfBookDown for the book at this position. Request code 107 is the one
    	// onActivityResult checks for.
    	public void onItemClick(AdapterView parent, View view, int position, long id)
    	{
    		shelfEDBData item = m_shelf.m_arrStore.get( m_nStoreIndex );
    		shelfBookData book = item.m_arrBookList.get(position);

    		// 책 정보 다이얼로그를 띄운다.
    		Intent intent = new Intent( shelfStoreBookList.this, shelfBookDown.class );
    		shelfBookDataContainer dc = new shelfBookDataContainer(book);
    		shelfEbdDataContainer edc = new shelfEbdDataContainer(item);
    		intent.putExtra( "book",  dc );
    		intent.putExtra( "ebd",  edc );
    		intent.putExtra( "isstore", true );
    		startActivityForResult( intent, 107 );
    	}
    };
    
	// 메뉴 클릭 처리에 대한 리스너
    View.OnClickListener mClickListenter = new View.OnClickListener()
    {
    	public void onClick(View v)
    	{
    	   switch( v.getId() )
    	   {
    	       case R.id.menu_shelf:
		    	    if( m_watingDlg != null )
		    	    	m_watingDlg.dismiss();
		    	   
		        	Intent rintent = new Intent();	        	
		        	rintent.putExtra("gotoshelf", true);
		        	
		        	setResult(RESULT_OK, rintent);
	    	        finish();
	    	        break;
    	       case R.id.menu_stand:
		    	    if( m_watingDlg != null )
		    	    	m_watingDlg.dismiss();
		    	   
		        	Intent wintent = new Intent();	        	
		        	wintent.putExtra("gotostand", true);
		        	
		        	setResult(RESULT_OK, wintent);
	    	        finish();
	    	        break;
    	       case R.id.menu_refresh:
    	    	    Refresh();
    	    	    break;
    	       // Clears the store's login state and its saved auto-login by GUID before reporting
    	       // "logout" to the caller.
    	       case R.id.menu_logout:
    	    	    m_shelf.m_arrStore.get(m_nStoreIndex).LogoutClear();
		    	    
    	    	    m_shelf.DeletAutoLogin(m_shelf.m_arrStore.get(m_nStoreIndex).m_strGUID);
    	    	    
    	    	    if( m_watingDlg != null )
    	    	    	m_watingDlg.dismiss();
    	    	   
    	        	Intent intent = new Intent();	        	
    	        	intent.putExtra("logout", true);

    	        	setResult(RESULT_OK, intent);
    	            finish();
    	            break;
    	   }
    	}
    };
    
	/**
	 * Acts as a toggle for the custom submenu each time it is called. Returning false keeps the
	 * system options menu from being shown.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		if( m_nMode == 0 )
		{
			m_nMode = 1;
			m_submenu.setVisibility( View.VISIBLE );
		}
		else if( m_nMode == 1 )
		{
			m_nMode = 0;
			m_submenu.setVisibility( View.GONE );
		}

		return false;
	}
    
	/**
	 * Back either closes an open submenu or ends the activity with RESULT_OK and no extras. The
	 * method returns false for every key, reporting it as not consumed.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		if(keyCode==KeyEvent.KEYCODE_BACK )
		{
			if( m_nMode == 0 )
			{
				if( m_watingDlg != null )
	    	    	m_watingDlg.dismiss();
	    	   
	        	Intent intent = new Intent();	        	
	        	
	        	setResult(RESULT_OK, intent);
		        
				finish();
			}
			else if( m_nMode == 1 )
			{
				m_nMode = 0;
				m_submenu.setVisibility( View.GONE );
			}
		}

		return false;
	}
    
    /**
     * Sets 54 before starting the thread so that run takes the cover branch.
     */
    void DownCover()
	{
    	m_nThreadType = 54;
		Thread thread = new Thread(this);
    	thread.start();
	}
    
    // 기타 기능을 위한 URL 받아오기
    void GetEtcUrlList()
    {
    	shelfEDBData item = m_shelf.m_arrStore.get( m_nStoreIndex );
    	
		try
		{
			// 서버에서 URL 리스트 받아오기
			String strParam = "time=YOUR_SERVICE_KEY&ebd_guid=" + item.m_strGUID;
			byte[] byParam = strParam.getBytes();			
			
			// The response is text split on '>'. Pieces 1, 2 and 3 each lose their first 17
			// characters and become the book-list, cover and download URLs; piece 0 is ignored.
			byte[] pRaster = BmsNetwork.getNetData( "http://store.example/main/etc_list.asp", byParam, null );
			if( pRaster.length==0 )
			{
				m_strMsg="인터넷 연결 상태가 불안정 합니다.\n잠시 후 다시 시도해 주세요.";
				handler.sendMessage( Message.obtain( handler, 3 ) );
			}
			else
			{
				String strRt = new String(pRaster, "euc-kr");
				if( strRt.length()==0 )
				{
					m_strMsg="인터넷 연결 상태가 불안정 합니다.\n잠시 후 다시 시도해 주세요.";
					handler.sendMessage( Message.obtain( handler, 3 ) );
				}
				else
				{
					String strItem;
					String[] arrItem;
					
					arrItem = strRt.split(">");
					
					strItem = arrItem[1];
					m_shelf.m_arrStore.get(m_nStoreIndex).m_strBookListURL = strItem.substring( 17 );
					strItem = arrItem[2];
					m_shelf.m_arrStore.get(m_nStoreIndex).m_strCoverURL = strItem.substring( 17 );
					strItem = arrItem[3];
					m_shelf.m_arrStore.get(m_nStoreIndex).m_strBookDownURL = strItem.substring( 17 );
					
					// 서버에서 책리스트를 받아온다.
					GetBookList();
				}
			}
		}
		catch(Exception e)
		{
			m_strMsg="인터넷 연결 상태가 불안정 합니다.\n잠시 후 다시 시도해 주세요.";
			handler.sendMessage( Message.obtain( handler, 3 ) );
		}
    }
    
    void GetBookList()
    {
    	// 지금 보는 스토어에서 다운받아놓은 책들의 리스트를 작성하고,
    	// 서버에서 책리스트를 받아온다.
    	
    	shelfEDBData item = m_shelf.m_arrStore.get( m_nStoreIndex );
    	
		// Fetches only when the store holds no books; Refresh calls ClearBook first so that this
		// test passes.
		if( m_shelf.m_arrStore.get(m_nStoreIndex).m_arrBookList.size() <= 0 )
		{
			// 서버에서 책 리스트 받아오기
			try
			{				
				String strParam = "user_id=" + item.m_strID + "&user_pw=" + item.m_strPW +
					"&url_code=01&group_code=" + item.m_strGroup + "&user_guid=" + 
					item.m_strUserGUID + "&include_xbook=xbook";
				byte[] byParam = strParam.getBytes();
				
				// The store GUID bytes go as the third argument of getNetData, unlike the URL-list
				// request, which passes null.
				byte[] pRaster = BmsNetwork.getNetData( "http://" + item.m_strBookListURL, byParam, item.m_strGUID.getBytes() );
				if( pRaster.length==0 )
				{
					m_strMsg="구매하신 책이 없습니다.";
					handler.sendMessage( Message.obtain( handler, 3 ) );
				}
				else
				{
					String strRt = new String(pRaster, "euc-kr");
					if( strRt.matches( ".*NOBOOK.*" ) )
					{
						m_strMsg="구매하신 책이 없습니다.";
						handler.sendMessage( Message.obtain( handler, 3 ) );
					}
					else
					{
						String strBook;
						String[] arrBookList;
						String[] arrItem;
						
						// Records are split on '>', fields on '@', and each field on its first '='
						// as tag and value. Tags are matched by substring, in order, so the first
						// test that matches wins; because matches needs the whole tag and '.' does
						// not cross a line break, a tag containing a newline matches none.
						arrBookList = strRt.split(">");
						for(int i=0; i<arrBookList.length; i++)
						{
							strBook = arrBookList[i];
							shelfBookData book = new shelfBasicData.shelfBookData();
							
							arrItem = strBook.split("@");
							for(int j=0; j<arrItem.length; j++)
							{
								String strBookItem = arrItem[j];
								String[] arrTemp = strBookItem.split("=", -1);	// keeps an empty value
								String strTag = arrTemp[0];
								if( strTag.matches(".*book_guid.*") )
									book.m_strBookGUID = arrTemp[1];
								else if( strTag.matches(".*title.*") )
									book.m_strTitle = arrTemp[1];
								else if( strTag.matches(".*author.*") )
									book.m_strAuthor = arrTemp[1];
								else if( strTag.matches(".*publisher.*") )
									book.m_strPublisher = arrTemp[1];
								else if( strTag.matches(".*paid_day.*") )
									book.m_strStartDate = arrTemp[1];
								else if( strTag.matches(".*drm_end_date.*") )
									book.m_strEndDate = arrTemp[1];
								else if( strTag.matches(".*download.*") )
									book.m_strDownFlag = arrTemp[1];
							}
							
							// Records with an empty title, such as one made only of unknown tags,
							// are not added.
							if( book.m_strTitle.length() > 0 )
								m_shelf.m_arrStore.get(m_nStoreIndex).m_arrBookList.add(book);
						}
					}
					
					// Reached after the NOBOOK branch as well, so message 4 also follows that
					// toast with rows for whatever books the store holds.
					ArrayList<MyBookListItem> arrRow = new ArrayList<MyBookListItem>();
					for( int k = 0; k < m_shelf.m_arrStore.get(m_nStoreIndex).m_arrBookList.size(); k++ )
		        	{
						shelfBookData book = m_shelf.m_arrStore.get(m_nStoreIndex).m_arrBookList.get(k);
						arrRow.add(new MyBookListItem(book, MyBookListItem.STORE_BOOK));
		        	}
					
					// 서버에서 표지를 받아옴과 동시에 다운을 진행한다.
					handler.sendMessage( Message.obtain( handler, 4, arrRow ) );
				}
			}
			catch(Exception e)
			{
				m_strMsg="인터넷 연결 상태가 불안정 합니다.\n잠시 후 다시 시도해 주세요.";
				handler.sendMessage( Message.obtain( handler, 3 ) );
			}
		}
    }
    
    void RealDownCover()
    {
    	String strSDPath;
		// sdcard가 마운트 되었는지 확인한다.
    	String state = Environment.getExternalStorageState();
    	
    	String strSub = "/xdfcover";
    	
    	if( state.equals(Environment.MEDIA_MOUNTED))
		{
			File sdCard = Environment.getExternalStorageDirectory();
			strSDPath = sdCard.getAbsolutePath();
		}
		else
		{
			// This relative path makes the folder and covers resolve against the process's working
			// directory instead of external storage.
			strSDPath = "unmounted";
		}
		
		// sdcard에 책 표지들의 폴더를 만든다.
		File fileId = new File( strSDPath + strSub );
		// The result is ignored; if the folder already exists, the loop proceeds as normal.
		fileId.mkdir();
		
    	shelfEDBData item = m_shelf.m_arrStore.get( m_nStoreIndex );
    	// 새로고침이 목록을 비우고 다시 채울 수 있으므로 복사본을 돈다.
    	ArrayList<shelfBookData> arrBook = new ArrayList<shelfBookData>( item.m_arrBookList );
		
		// 각 책의 표지는 <book_guid>_low 파일로 저장해 둔다.
		for( int i = 0; i < arrBook.size(); i++ )
		{
			shelfBookData book = arrBook.get(i);
			String strFullPath = strSDPath + strSub + "/" + book.m_strBookGUID + "_low";
			
			File file = new File(strFullPath);
			// Skips any GUID whose canonical path leaves the cover folder. For example, "../x"
			// gives ".../xdfcover/../x_low", which is canonicalized to ".../x_low" and so fails
			// the prefix test.
			if( !isInsideDir( fileId, file ) )
			{
				continue;
			}
			// An existing file counts as done, so a failed download must delete its file for a
			// later pass to retry it.
			if( file.exists() )
			{				
				continue;
			}
			
			// 이미 존재하는 파일이면 패스~~
			// 없다면 서버에서 파일을 전송받아 지정된 디렉토리에 저장한다.
				
			String strParam = "user_id=" + item.m_strID + "&user_pw=" + item.m_strPW +
				"&url_code=02&group_code=" + item.m_strGroup + 
				"&book_guid=" + book.m_strBookGUID + "&file_type=" + book.m_strFileType + "&cover_type=low";
			try
			{
				byte[] byParam = strParam.getBytes();
				byte[] pRaster = BmsNetwork.getNetData( "http://" + item.m_strCoverURL, byParam, item.m_strGUID.getBytes() );
				if( pRaster.length != 0 )
				{
					String strRt = new String(pRaster, "euc-kr");
					// 기본 파일 전송 규격을 이용해서 데이터를 받는다.
					if( strRt.length()>0 )
					{
						URL url = new URL("http://" + strRt);
						HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			    
						int len = conn.getContentLength();
						// 길이를 알 수 없는 응답은 고정 크기 버퍼로 받는다.
						byte[] raster = new byte[len > 0 ? len : 8192];
						InputStream is = conn.getInputStream();
		        
						FileOutputStream fos = new FileOutputStream(file);
		        
						int nRead;
						while( true )
						{
							nRead = is.read( raster );

							// read returns -1 at end of stream; 0 cannot occur, because the buffer
							// is never empty.
							if (nRead <= 0)
								break;
			        
							fos.write( raster, 0, nRead );
						}
		        
						is.close();
						fos.close();
						conn.disconnect();
					}
				}
			}		
			catch(Exception e)
			{
				file.delete();	// 받다 만 표지는 지운다.
			}
		}
		
		// Redraws the rows once every cover has been tried.
		handler.sendMessage( Message.obtain( handler, 5 ) );
    }

    private static boolean isInsideDir(File dir, File file)
    {
    	try
    	{
    		String strBase = dir.getCanonicalPath();
    		String strPath = file.getCanonicalPath();
    		// The separator is appended so that a sibling such as "xdfcover2" does not count as
    		// inside "xdfcover".
    		return strPath.startsWith( strBase + File.separator );
    	}
    	catch(IOException e)
    	{
    		// A path that cannot be resolved counts as outside, so that cover is skipped.
    		return false;
    	}
    }

	public void Refresh()
	{
		// 책 리스트를 비움
    	for( int nCnt = m_arrList.size() - 1; nCnt >= 0; nCnt-- )
    	{
    		// The loop removes rows from the end and clears the view before the reload.
    		m_arrList.remove(nCnt);
    	}
    	m_bookAdapter.notifyDataSetChanged();
    	
    	// ebd 서버상에 등록된 책의 리스트를 받아온다.
    	// 현재 보고 있는 책 리스트는 m_arrList에 저장되고, 이것을 표시하게 됨
    	// ebd 리스트도 초기화 해 둠
    	m_shelf.m_arrStore.get(m_nStoreIndex).ClearBook();
    	
    	// Set before the thread starts so that run takes the list branch.
    	m_nThreadType = 53;
		m_watingDlg.setMessage("책리스트를 가져옵니다...");
		Thread thread = new Thread(this);
    	thread.start();
	}
	
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// The child activity may finish without a result intent; in that case nothing changes.
		if( data == null )
			return;

		switch (requestCode)
        {
        	case 107:
        		boolean bdown = data.getBooleanExtra("bookdown", false);
        		// Only the rows are redrawn; no book data is reloaded here.
        		if( bdown )
        		{
                   	m_bookAdapter.notifyDataSetChanged();
        		}
        		break;
        }
	}
}

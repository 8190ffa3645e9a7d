/*
 * Shows one page of up to 20 books from a library server, and lets the user page through it,
 * switch between two sort orders, open a book's detail screen or lend a book. Network and file
 * work runs on threads started with this Runnable. run() picks its job from m_nThreadType, so that
 * field must be set just before each Thread is started. Workers report back through handler
 * message codes: 0 shows the wait dialog, 1 means the list is ready, 3 toasts m_strMsg, 5 means
 * covers are saved and 6 means lending is done. Fetched books go into m_arrBookList (sort 2) or
 * m_arrTitleList (sort 3). NotiList copies the active one into m_arrList for the adapter, and
 * cover images are then cached under xdfcover on external storage.
 */
package com.belverel.xdfplus;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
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
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.belverel.util.BmsNetwork;
import com.belverel.util.shelfBasicData.shelfBookData;
import com.belverel.util.shelfBasicData.shelfEDBData;
import com.belverel.util.shelfBookDataContainer;
import com.belverel.util.shelfEbdManager;
import com.belverel.util.shelfEbdMgrDataContainer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

// 전체 도서, 분야별 도서
public class shelfLibraryBookList extends Activity implements Runnable{
    /**
     * Panel that the menu key shows and hides; its state is tracked by m_nMode.
     */
    RelativeLayout m_submenu;
	shelfEbdManager m_shelf;
	/**
	 * Index into m_shelf.m_arrLib that selects the library whose host, group and user values go
	 * into every request.
	 */
	int m_nLibraryIndex;
	/**
	 * List type passed by the caller; it picks the title, whether the sort bar appears, and which
	 * server page is queried.
	 */
	String m_strType;
    /**
     * Text shown by handler message 3; worker threads write it just before sending that message.
     */
    String m_strMsg;
    
	/**
	 * Sent as category_id; only filled for the category list type.
	 */
	String m_strCategoryCode;
	String m_strCategoryName;
	
    /**
     * Rows bound to the adapter: the books of the active sort order, plus a trailing paging row
     * when more pages exist.
     */
    ArrayList<MyBookListItem>     m_arrList;//책 리스트<MyBookListItem>
    /**
     * Each sort order keeps its own page, so switching tabs can redisplay a filled list without
     * fetching again.
     */
    ArrayList<shelfBookData>  m_arrBookList;//책 리스트<shelfBookData>
    ArrayList<shelfBookData>  m_arrTitleList;//책 리스트<shelfBookData>
    MyBookListAdapter           m_bookAdapter;
    
    //current page;
    int m_nCurPage;
    /**
     * Page numbers start at 1 and are kept separately for each sort order.
     */
    int m_nCurTitlePage;
    
    //total count;
    int m_nTotalCount;
    /**
     * Totals come from the server's total_count field and give the page count, 20 books per page.
     */
    int m_nTotalTitleCount;
    
    int m_nMode; //0 is book list mode. 1 is submenu mode
    ProgressDialog m_watingDlg;
    
    /**
     * Job for the next thread: 53 fetches the list, 54 downloads covers, 60 lends a book.
     */
    int m_nThreadType; 
    
    /**
     * Either 2 or 3; besides picking the list, the value is sent to the server as sort_type.
     */
    int m_nSortType;
    
    /**
     * Row of the book chosen for lending; -1 means none, and RealLending then does nothing.
     */
    int m_nSelectBookIndex;
    /**
     * Set by RealLending when the server reports no error; read and reset by handler message 6.
     */
    boolean m_bSuc;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.shelflibrarybooklist);
        
        Intent intent = getIntent();
        // Without this container there is no library data, so the else branch returns
        // RESULT_CANCELED at once.
        shelfEbdMgrDataContainer dc= intent.getParcelableExtra("ebdmanager");
        m_nLibraryIndex=intent.getIntExtra("libraryindex", -1);

        m_strType=intent.getStringExtra("booklisttype");
        
        if(dc !=null)
        {
        	//Load Ebd Manager from bundle
            m_shelf=dc.getData();
            
            //set title
            TextView viewTitle=(TextView)this.findViewById(R.id.list_title);
            // For the category type the title is set further down from the category name instead.
            if(m_strType.compareToIgnoreCase("분야별도서") != 0)
            	viewTitle.setText(m_strType);
            
            // Starts in sort order 2, matching the tab that is highlighted below.
            m_nSortType=2;
            //sort button
            if(m_strType.compareToIgnoreCase("분야별도서") == 0 || m_strType.compareToIgnoreCase("전체도서") == 0)
            {
	            RelativeLayout layout= (RelativeLayout)findViewById(R.id.layout_sort);
	            layout.setVisibility(View.VISIBLE);
	            
	            if(m_strType.compareToIgnoreCase("분야별도서") == 0)
	            {
	            	m_strCategoryCode = intent.getStringExtra("catecode");
	            	m_strCategoryName = intent.getStringExtra("catename");
	            	viewTitle.setText(m_strCategoryName);
	            }
	            
	            Button btn=(Button)this.findViewById(R.id.menu_tab2);
	            btn.setBackgroundResource(R.drawable.tab02_select);
	            
	            // The title-sorted list is created only for the two types that show the sort bar.
	            m_arrTitleList = new ArrayList<shelfBookData>();
            }
            m_nCurPage = 1;
            m_nCurTitlePage = 1;
            m_nTotalCount = 0;
            m_nTotalTitleCount = 0;
            
            m_nMode=0;
            // Starts in list mode with the submenu hidden; onCreateOptionsMenu and onKeyUp flip
            // the two together.
            m_submenu=(RelativeLayout)this.findViewById(R.id.layout_submenu);
            m_submenu.setVisibility(View.GONE);
            
            findViewById(R.id.menu_shelf).setOnClickListener(mClickListenter);
            findViewById(R.id.menu_stand).setOnClickListener(mClickListenter);
            findViewById(R.id.menu_mylibrary).setOnClickListener(mClickListenter);
            findViewById(R.id.menu_home).setOnClickListener(mClickListenter);
            
            findViewById(R.id.menu_tab2).setOnClickListener(mClickListenter);
            findViewById(R.id.menu_tab3).setOnClickListener(mClickListenter);

            //init book layout
            m_arrList= new ArrayList<MyBookListItem>();
            m_arrBookList= new ArrayList<shelfBookData>();
            m_bookAdapter=new MyBookListAdapter(this, R.layout.shelfcellbook,m_arrList);
            
            for (int k=0;k<m_arrBookList.size();k++)
            {
            	shelfBookData book=m_arrBookList.get(k);
            	m_arrList.add(new MyBookListItem(book,MyBookListItem.LIBRARY_BOOK));
            }
            
            ListView list= (ListView)findViewById(R.id.list);
            list.setOnItemClickListener(mItemClickListener);
            list.setAdapter(m_bookAdapter);
            

            m_bSuc=false;
            m_nSelectBookIndex=-1;
            // One dialog is reused for every job: message 0 shows it, and messages 1, 3 and 6 hide
            // it. Lending changes its text.
            m_watingDlg = new ProgressDialog(this);
            m_watingDlg.setMessage("책리스트를 가져옵니다...");
            m_watingDlg.setIndeterminate(true);
            m_watingDlg.setCancelable(false);
            
            // The first page is fetched at once; the thread shows the dialog itself through
            // message 0.
            m_nThreadType=53;
        	Thread thread = new Thread(this);
        	thread.start();
        }
        else
        {
            intent = new Intent();
            setResult(RESULT_CANCELED, intent);
            finish();
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // The menu key only toggles the submenu. Returning false keeps the system options menu
        // from appearing.
        if(m_nMode==0)
        {
        	m_nMode=1;
        	m_submenu.setVisibility(View.VISIBLE);
        }
        else if(m_nMode==1)
        {
        	m_nMode=0;
        	m_submenu.setVisibility(View.GONE);
        }
        
        return false;
    }

    public boolean onKeyUp(int keyCode, KeyEvent event) {
    	// Back first closes an open submenu. Only in list mode does it leave, with RESULT_OK and
    	// no navigation flag.
    	if (keyCode  == KeyEvent.KEYCODE_BACK) {
    		if(m_nMode==0)
    		{
	            if(m_watingDlg!=null)
	            	m_watingDlg.dismiss();
    			
            	Intent intent = new Intent();
            	setResult(RESULT_OK, intent);
            	finish();
    		}
    		else if(m_nMode==1)
    		{
    			m_nMode=0;
            	m_submenu.setVisibility(View.GONE);
    		}
        }
        return false;
    }
    
    //<--Sub menu
    View.OnClickListener mClickListenter = new View.OnClickListener(){
     	// Navigation buttons close this screen and pass a flag to the caller. My library opens on
     	// top with request code 111. The two tabs switch the sort order.
     	public void onClick(View v) {
    		switch(v.getId()){
    			case R.id.menu_shelf:
    			case R.id.menu_home: 
    			{
       				// The dialog is dismissed before finishing so it does not outlive the
       				// activity's window.
       				if(m_watingDlg!=null)
    	           		m_watingDlg.dismiss();
    				
    				Intent intent = new Intent();
    				intent.putExtra("gotlibhome", true);
    					
    				setResult(RESULT_OK, intent);
    				finish();
    				break;
    			}
    			case R.id.menu_stand:
    			{
        			if(m_watingDlg!=null)
    	           		m_watingDlg.dismiss();
    				
    				Intent intent = new Intent();
    				intent.putExtra("gotostand", true);
    										
    				setResult(RESULT_OK, intent);
    				finish();
    				break;
    			}
    			case R.id.menu_mylibrary:
    			{
    				shelfEbdMgrDataContainer dc= new shelfEbdMgrDataContainer(m_shelf);
    				Intent intent = new Intent(shelfLibraryBookList.this, shelfMyLibrary.class);
    				intent.putExtra("ebdmanager",dc);
                	intent.putExtra("libraryindex", m_nLibraryIndex);
                   	startActivityForResult(intent,111); 				
    				break;
    			}
    			case R.id.menu_tab2:
    	            m_nSortType=2;
    				ChangeView();
    			break;
    			case R.id.menu_tab3:
    	            m_nSortType=3;
    				ChangeView();
    			break;
    		}
    	} 		
    };

    // BOOK LIST ITEM
	public void onClickListButton(int ntype,int index)
	{
		// Called from list rows. The lend button stores the row index before Lending reads it
		// back. The other buttons change the current page of the active sort order and fetch
		// again.
		if(ntype==MyBookListItem.BTN_LENT)
		{
			m_nSelectBookIndex=index;
			Lending();
		}
		else if(ntype==MyBookListItem.BTN_PAGE)
		{
			if(m_nSortType==2)
			{
				 // Pages are rounded up: a total of 45 gives 45/20 = 2 with 5 left over, so 3
				 // pages, listed as "1" to "3".
				 int nTotalPage = m_nTotalCount/20;
			     int nMod = m_nTotalCount%20;
			     if(nMod>0) nTotalPage++;
				
				  final String[] arrPages = new String[nTotalPage];
				  for(int i=0;i<nTotalPage;++i)
					  arrPages[i]=""+(i+1);
				
				  AlertDialog.Builder ab=new AlertDialog.Builder(this);
				  // The dialog's checked item is 0-based, hence page-1 here and which+1 when a
				  // page is picked.
				  ab.setSingleChoiceItems(arrPages, m_nCurPage-1, new DialogInterface.OnClickListener() { 
				      	public void onClick(DialogInterface dialog, int which) {
				      		m_nCurPage = which+1;
				      		GetBookList();
				      		dialog.cancel();
				      	}
				      }).show();
			}
			else if(m_nSortType==3)
			{
				 int nTotalPage = m_nTotalTitleCount/20;
			     int nMod = m_nTotalTitleCount%20;
			     if(nMod>0) nTotalPage++;
				
				  final String[] arrPages = new String[nTotalPage];
				  for(int i=0;i<nTotalPage;++i)
					  arrPages[i]=""+(i+1);
				
				  AlertDialog.Builder ab=new AlertDialog.Builder(this);
				  ab.setSingleChoiceItems(arrPages, m_nCurTitlePage-1, new DialogInterface.OnClickListener() { 
				      	public void onClick(DialogInterface dialog, int which) {
				      		m_nCurTitlePage = which+1;
				      		GetBookList();
				      		dialog.cancel();
				      	}
				      }).show();
			}
		}
		else if(ntype==MyBookListItem.BTN_PRE)
		{
			if(m_nSortType==2)
			{
				// Only the counter of the active sort order moves, so the other order keeps its
				// own page.
				m_nCurPage--;
			}
			else if(m_nSortType==3)
			{
				m_nCurTitlePage--;
			}
			GetBookList();
		}
		else if(ntype==MyBookListItem.BTN_NEXT)
		{
			if(m_nSortType==2)
			{
				m_nCurPage++;
			}
			else if(m_nSortType==3)
			{
				m_nCurTitlePage++;
			}
			GetBookList();
		}
	}
    
    AdapterView.OnItemClickListener mItemClickListener=new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView parent, View view, int position, long id) {

        	
        	if(m_nSortType==2)
        	{
	            // The inner sort check repeats the outer one, so in this branch the book always
	            // comes from m_arrBookList.
	            if(!(m_arrBookList.size()==position))
	            {
		            Intent intent=new Intent(shelfLibraryBookList.this, shelfLibraryDetail.class);
					shelfBookData book=null;
					if(m_nSortType==2)
					{
						book=m_arrBookList.get(position);
					}
					else if(m_nSortType==3)
					{
						book=m_arrTitleList.get(position);
					}
					
					shelfBookDataContainer dc= new shelfBookDataContainer(book);
					shelfEbdMgrDataContainer edc= new shelfEbdMgrDataContainer(m_shelf);
					intent.putExtra("book",dc);
					intent.putExtra("ebdmanager",edc);
					intent.putExtra("libraryindex", m_nLibraryIndex);
					startActivityForResult(intent,113);
					return;
	            }
        	}
        	else if(m_nSortType==3)
        	{
	            if(!(m_arrTitleList.size()==position))
	            {
	            	Intent intent=new Intent(shelfLibraryBookList.this, shelfLibraryDetail.class);
		            shelfBookData book=null;
					if(m_nSortType==2)
					{
						book=m_arrBookList.get(position);
					}
					else if(m_nSortType==3)
					{
						book=m_arrTitleList.get(position);
					}
					
					shelfBookDataContainer dc= new shelfBookDataContainer(book);
					shelfEbdMgrDataContainer edc= new shelfEbdMgrDataContainer(m_shelf);
					intent.putExtra("book",dc);
					intent.putExtra("ebdmanager",edc);
					intent.putExtra("libraryindex", m_nLibraryIndex);
					startActivityForResult(intent,113);
	            	return;
	            }
        	}
        }
    };

    // Thread
    Handler handler=new Handler(){
		
        // Runs on the UI thread, so the workers touch views and the adapter only through these
        // messages.
        public void handleMessage(Message msg) {
        	switch (msg.what) {
	    		case 0:
	    			m_watingDlg.show();
	    			break;
	    		case 1:
	    		{
	    			// The list is rebuilt before cover download starts, so covers are fetched for
	    			// the page just parsed.
	    			NotiList();
	    			// hide rather than dismiss keeps the dialog usable for the next job.
	    			m_watingDlg.hide();
	    			DownCover();
	    			break;
	    		}
	    		case 3:
	    		{
	    			Toast.makeText(shelfLibraryBookList.this, m_strMsg, Toast.LENGTH_SHORT).show();
	    			m_watingDlg.hide();
	    			break;
	    		}
	    		case 5:
	    			m_bookAdapter.notifyDataSetChanged();
	    			break;
	    		case 6:
	    			m_watingDlg.hide();
	    			// On successful lending the user is taken to my library, with request code
	    			// 111, where the new loan shows.
	    			if(m_bSuc)
	    			{
	    				m_bSuc=false;
	    				Intent intent = new Intent(shelfLibraryBookList.this, shelfMyLibrary.class);
	    				shelfEbdMgrDataContainer edc= new shelfEbdMgrDataContainer(m_shelf);
	    				intent.putExtra("ebdmanager", edc);
	                	intent.putExtra("libraryindex", m_nLibraryIndex);
	    				startActivityForResult(intent,111); 
	    			}
	    			break;
	    		}
        }
    };


    /**
     * Each job is bracketed by message 0 and a result message, so the dialog is shown before the
     * work and closed after it. Cover download runs without the dialog.
     */
    public void run() {
    	// download covers
    	if(m_nThreadType==54)
    	{
    		RealDownCover();
    	}    	
    	else if(m_nThreadType==53)
    	{
    		handler.sendMessage(Message.obtain(handler, 0));
	       	RealGetBookList();
	       	handler.sendMessage(Message.obtain(handler, 1));
    	}
    	
    	// lending
    	else if(m_nThreadType==60)
    	{
    		handler.sendMessage(Message.obtain(handler, 0));
	       	RealLending();
	       	handler.sendMessage(Message.obtain(handler, 6));
    	}
    	
    }

    public void GetBookList()
    {
		m_nThreadType=53;
    	Thread thread = new Thread(this);
    	thread.start();
    }
    /**
     * Runs on a worker thread. It clears the active sort's list and total first, so a failed
     * request leaves an empty page rather than the old one.
     */
    public void RealGetBookList()
    { 
    	if(m_nSortType==2)
    	{
	    	for (int nCnt=(m_arrBookList.size()-1);nCnt>=0;nCnt--)
			{
	    		m_arrBookList.remove(nCnt);	
			}
	    	m_nTotalCount = 0;
    	}
    	else if(m_nSortType==3)
    	{
	    	for (int nCnt=(m_arrTitleList.size()-1);nCnt>=0;nCnt--)
			{
	    		m_arrTitleList.remove(nCnt);	
			}
	    	m_nTotalTitleCount=0;
    	}
				
    	shelfEDBData item= m_shelf.m_arrLib.get(m_nLibraryIndex);
 	    try
		{ 	
			// The page number is appended right after "page=", so each type branch below must add
			// the page before its other parameters.
			String strParam= "group_code="+item.m_strGroup+"&user_guid="+item.m_strUserGUID+"&count_per_page=20&page=";
			String strURL="http://"+item.m_strHostCappuccino;
			
			// New, best and recommended lists always use m_nCurPage and send no sort_type; only
			// the all and category lists use the title page in sort 3.
			if(this.m_strType.compareToIgnoreCase("신규도서")==0)
			{
				strURL+="/newbooklist.asp";
				strParam+=m_nCurPage+"&url_code=21&request=new";
			}
			else if(this.m_strType.compareToIgnoreCase("인기도서")==0)
			{
				strURL+="/newbooklist.asp";
				strParam+=m_nCurPage+"&url_code=21&request=best";
			}
			else if(this.m_strType.compareToIgnoreCase("추천도서")==0)
			{
				strURL+="/newbooklist.asp";
				strParam+=m_nCurPage+"&url_code=21&request=recommend";
			}
			else if(this.m_strType.compareToIgnoreCase("전체도서")==0)
			{
				strURL+="/allbooklist.asp";
				if(m_nSortType==2)
					strParam+=m_nCurPage+"&url_code=26&sort_type="+m_nSortType;
				else if(m_nSortType==3)
					strParam+=m_nCurTitlePage+"&url_code=26&sort_type="+m_nSortType;
				
			}
			else if(this.m_strType.compareToIgnoreCase("분야별도서")==0)
			{
				strURL+="/categorybooklist.asp";
				if(m_nSortType==2)
					strParam+=m_nCurPage+"&url_code=23&sort_type="+m_nSortType+"&category_id="+this.m_strCategoryCode;
				else if(m_nSortType==3)
					strParam+=m_nCurTitlePage+"&url_code=23&sort_type="+m_nSortType+"&category_id="+this.m_strCategoryCode;
			}
			
			byte[] byParam = strParam.getBytes();
			// The library's GUID bytes are passed alongside the parameters in the request to the
			// chosen host.
			byte[] result=BmsNetwork.getNetData(strURL, byParam, item.m_strGUID.getBytes());				
		 	
			// A reply of exactly 10 bytes is treated as "no books" and only shows a message; the
			// list stays empty.
			if(result.length==10)
			{
				m_strMsg="신규 등록된 책이 없습니다";
				handler.sendMessage(Message.obtain(handler, 3));
			}
		 	else
		 	{		 		
		 		// The reply is decoded as EUC-KR. Records are split on '>', fields on '@', and
		 		// each field on '='.
		 		String strRt=new String(result,"euc-kr");
			  	String[] arrBookList = strRt.split(">");

			  	
			  	for(int i=0;i<arrBookList.length;i++)
		        {	 
			  		String strBook=arrBookList[i];
			  		 shelfBookData book=new shelfBookData();
				  	//parse book fields
			  		
		        	strBook=strBook.replace("&#39;","'");
		        	strBook=strBook.replace("&#40;","(");
		        	strBook=strBook.replace("&#41;",")");
		        	strBook=strBook.replace("&amp;","&");
		        	
		        	String arrItem[]=strBook.split("@");
		        	for(int j=0;j<arrItem.length;j++)
			        {
				  		String strBookItem=arrItem[j];
		        		String arrTemp[]=strBookItem.split("=");
		        		// Tags are matched by substring and the first matching branch wins. Tags
		        		// are tested in this order, so a tag containing several keywords lands in
		        		// the earliest one.
		        		if(arrTemp.length==2)
		        		{
			        		String strTag=arrTemp[0];
				        	if(strTag.matches(".*book_guid.*"))
				        	{
				        		book.m_strBookGUID=arrTemp[1];
				        	}
				        	else if(strTag.matches(".*cover_url.*"))
				        	{
				        		book.m_strCoverURL=arrTemp[1];
				        	}
			        		else if(strTag.matches(".*total_count.*"))
				        	{
				        		// The total can arrive in any record and is stored for the active
				        		// sort order only.
				        		if(m_nSortType==2)
				        			m_nTotalCount=Integer.parseInt(arrTemp[1]);
				        		else if(m_nSortType==3)
				        			m_nTotalTitleCount=Integer.parseInt(arrTemp[1]);
				        	}
				        	else if(strTag.matches(".*register_date.*"))
				        	{
				        		book.m_strRegDate=arrTemp[1];
				        	}
				        	else if(strTag.matches(".*file_type.*"))
				        	{
				        		book.m_strFileType=arrTemp[1];
				        	}
				        	else if(strTag.matches(".*rental_count.*"))
				        	{
				        		book.m_strRentalCount=arrTemp[1];
				        	}
				        	else if(strTag.matches(".*reserve_count.*"))
				        	{
				        		book.m_strReserveCount=arrTemp[1];
				        	}
				        	else if(strTag.matches(".*olding_count.*"))
				        	{
				        		book.m_strHoldingCount=arrTemp[1];
				        	}
				        	else if(strTag.matches(".*lent.*"))
				        	{
				        		book.m_strLentFlag=arrTemp[1];
				        	}				        	
				        	else if(strTag.matches(".*lent.*"))
				        	{
				        		book.m_strLentFlag=arrTemp[1];
				        	}
				        	else if(strTag.matches(".*title.*"))
				        	{
				        		book.m_strTitle=arrTemp[1];
				        	}
				        	else if(strTag.matches(".*publisher.*"))
				        	{
				        		book.m_strPublisher=arrTemp[1];
				        	}
				        	else if(strTag.matches(".*author.*"))
				        	{
				        		book.m_strAuthor=arrTemp[1];
				        	}	
		        		}
			        }
		        	
		        	// Only records with a non-empty book GUID become books, so a record that
		        	// carries only total_count adds no row.
		        	if(book.m_strBookGUID.length()>0)
		        	{
		        		if(m_nSortType==2)
		        			m_arrBookList.add(book);
		        		else if(m_nSortType==3)
		        			m_arrTitleList.add(book);
		        	}
		        }
		 	}
 	    }
 	    catch(Exception e)
 	    {
			// Any failure, including parsing, ends the fetch with this message. Books parsed
			// before the failure stay in the list.
			m_strMsg="인터넷 연결 상태가 불안정 합니다.\n잠시 후 다시 시도해 주세요.";
			handler.sendMessage(Message.obtain(handler, 3));
 	    }
    }
    /**
     * Runs on the UI thread. It rebuilds the adapter rows from the active sort's list and then
     * refreshes the view.
     */
    public void NotiList()
    {
    	
    	for (int nCnt=(m_arrList.size()-1);nCnt>=0;nCnt--)
		{
    		m_arrList.remove(nCnt);	
		}
    	if(m_nSortType==2)
    	{
	        for (int k=0;k<m_arrBookList.size();k++)
	        {
	        	shelfBookData book=m_arrBookList.get(k);
	        	m_arrList.add(new MyBookListItem(book,MyBookListItem.LIBRARY_BOOK));
	        }
	        
	      
	        // The count is compared with the rows on this page, so the paging row appears whenever
	        // the total is larger than what is shown. For a total of 45 with 20 rows, it is added
	        // with page counts (current, 3).
	        if(m_nTotalCount > m_arrList.size())
	        {
	        	//add more button
	        	m_arrList.add(new MyBookListItem(null,MyBookListItem.LIBRARY_MORE));

	        	int nTotalPage = m_nTotalCount/20;
	        	int nMod = m_nTotalCount%20;
	        	if(nMod>0) nTotalPage++;
	    		m_bookAdapter.setBookCount(m_nCurPage,nTotalPage);
	        }
    	}

        else if(m_nSortType==3)
    	{
	        for (int k=0;k<m_arrTitleList.size();k++)
	        {
	        	shelfBookData book=m_arrTitleList.get(k);
	        	m_arrList.add(new MyBookListItem(book,MyBookListItem.LIBRARY_BOOK));
	        }
	        
	      
	        if(m_nTotalTitleCount > m_arrList.size())
	        {
	        	//add more button
	        	m_arrList.add(new MyBookListItem(null,MyBookListItem.LIBRARY_MORE));

	        	int nTotalPage = m_nTotalTitleCount/20;
	        	int nMod = m_nTotalTitleCount%20;
	        	if(nMod>0) nTotalPage++;
	    		m_bookAdapter.setBookCount(m_nCurTitlePage,nTotalPage);
	        }
    	}

        m_bookAdapter.notifyDataSetChanged();
    }

    /**
     * Switching tabs fetches only when that order's list is empty; otherwise its kept page is
     * shown again without a request.
     */
    public void ChangeView()
    {
		Button btn2=(Button)this.findViewById(R.id.menu_tab2);
		Button btn3=(Button)this.findViewById(R.id.menu_tab3);
		if(m_nSortType==2)
		{
			btn2.setBackgroundResource(R.drawable.tab02_select);
			btn3.setBackgroundResource(R.drawable.tab03);
			if(m_arrBookList.size()==0)
			{
				GetBookList();
			}
			else NotiList();
		}
		else if(m_nSortType==3)
		{
			btn2.setBackgroundResource(R.drawable.tab02);
			btn3.setBackgroundResource(R.drawable.tab03_select);
			if(m_arrTitleList.size()==0)
			{
				GetBookList();
			}
			else NotiList();
		}
    }

    public void DownCover()
    {
		m_nThreadType=54;
    	Thread thread = new Thread(this);
    	thread.start();
    }

    /**
     * Runs on a worker thread. It saves each listed book's cover once as <GUID>_low in the
     * xdfcover folder; existing files are skipped, so covers stay cached across visits.
     */
    public void RealDownCover()
    { 
		String ext = Environment.getExternalStorageState();
		String strSub = "/xdfcover";
		String strSDPath;
		// When external storage is not mounted, the path becomes a relative "unmounted" folder.
		if(ext.equals(Environment.MEDIA_MOUNTED)){ 
			strSDPath = Environment.getExternalStorageDirectory().getAbsolutePath(); 
		}
		else	strSDPath="unmounted";
	
		File file = new File(strSDPath+strSub);
		// The result of mkdir is not checked; an existing folder simply stays as it is.
		file.mkdir();
		File coverDir = file;
    	
		shelfEDBData item= m_shelf.m_arrLib.get(m_nLibraryIndex);
		// A copy of the list shown, so that a page or sort change that refills the lists meanwhile
		// does not move them under this loop.
		ArrayList<shelfBookData> arrBookList = new ArrayList<shelfBookData>(m_nSortType==3 ? m_arrTitleList : m_arrBookList);
		int nBookCount = arrBookList.size();
		
		for(int i=0;i<nBookCount;i++)
		{
			shelfBookData book=arrBookList.get(i);
			
			String strFullPath = strSDPath+strSub+"/"+book.m_strBookGUID+"_low";
			file = new File(strFullPath);
			// A GUID holding path parts could point outside the cover folder; such books get no
			// cover.
			if(!isInsideDir(coverDir, file))
				continue;
			if(file.exists()==false)
			{
				try
				{
					URL imgurl; 
					imgurl = new URL("http://"+item.m_strHost+book.m_strCoverURL);
					HttpURLConnection http =  (HttpURLConnection)imgurl.openConnection();
					int len =http.getContentLength();
					// A known length makes one read usually enough; otherwise the loop copies in 8
					// KB chunks until read returns 0 or -1.
					byte[] raster = new byte[len > 0 ? len : 8192];	// -1: no length given
						
					InputStream is = http.getInputStream();
					FileOutputStream fos = new FileOutputStream(file);
					
					while(true)
					{
						int nRead=is.read(raster);
						if(nRead<=0)
							break;
						fos.write(raster, 0, nRead);
					}
					is.close();
					fos.close();
					http.disconnect();
				}
				catch(Exception e)
				{
					file.delete();	// a part left would pass for the cover
				}
			}
		}
		// Adapter rows are refreshed only after every cover has been tried, so the files appear
		// together.
		handler.sendMessage(Message.obtain(handler, 5));
    }

    /**
     * Compares canonical paths, so ".." and links are resolved first. With base /sdcard/xdfcover,
     * the target /sdcard/xdfcover/../x_low becomes /sdcard/x_low and is refused. The trailing
     * separator also rejects a sibling such as /sdcard/xdfcover2/a.
     */
    private static boolean isInsideDir(File dir, File target)
    {
    	try
    	{
    		String strBase = dir.getCanonicalPath();
    		String strTarget = target.getCanonicalPath();
    		return strTarget.startsWith(strBase + File.separator);
    	}
    	catch(IOException e)
    	{
    		return false;
    	}
    }

    // Lend/Return
	void Lending()
	{
		// Runs on the UI thread. It checks availability before any request is made.
		shelfBookData book=null;
		if(m_nSortType==2)
		{
			book=m_arrBookList.get(m_nSelectBookIndex);
		}
		else
		{
			book=m_arrTitleList.get(m_nSelectBookIndex);
		}
		// check available count
		int nRentCount = Integer.parseInt(book.m_strRentalCount);
		int nHoldCount = Integer.parseInt(book.m_strHoldingCount);
		// When every held copy is already lent, for example rental 3 of holding 3, no request is
		// sent and the message tells the user to reserve from a PC instead.
		if(nRentCount >= nHoldCount)
		{
			m_strMsg="보유수량이 모두 대출되었습니다.\n원하시면 PC를 통해 예약해 주세요.";
			handler.sendMessage(Message.obtain(handler, 3));
			return;
		}
		
		m_watingDlg.setMessage("도서 대출중입니다....");
		
		// The lending thread reads m_nSelectBookIndex, which onClickListButton set before calling
		// here.
		m_nThreadType=60;
    	Thread thread = new Thread(this);
    	thread.start();
	}
    void RealLending()
    { 	
	    if(-1==m_nSelectBookIndex)
	    	return;
	   	shelfEDBData item= m_shelf.m_arrLib.get(m_nLibraryIndex);
	   	shelfBookData book=null;
	   	if(m_nSortType==2)
	   	{
	   		book=m_arrBookList.get(m_nSelectBookIndex);
	   	}
	   	else
	   	{
	   		book=m_arrTitleList.get(m_nSelectBookIndex);
	   	}	
	   	try
	    {
	    	// Sends flag=1 and the book's GUID as book_num to lendingReturn.asp on the same host
	    	// used for the lists.
	    	String strParam = "url_code=24&group_code="+item.m_strGroup+"&user_guid="+item.m_strUserGUID+"&flag=1&book_num="+book.m_strBookGUID;
	   		byte[] byParam = strParam.getBytes();
	    	byte[] result=BmsNetwork.getNetData("http://"+item.m_strHostCappuccino+"/lendingReturn.asp", byParam, item.m_strGUID.getBytes());			
	    	
	        if(result.length!=0)
	        {
			  	String strRt=new String(result,"euc-kr");		 	
			  	String arrBookList[]=strRt.split(">");
			  	
			  	// Only the first 12 '>' records are scanned for error_code. When several carry
			  	// one, the last one scanned wins.
			  	int nTotal=12;
			  	if(arrBookList.length<12)
			  		nTotal = arrBookList.length;
			  	
			  	String strError="";	
	       	 	for(int i=0;i<nTotal;i++)
	       	 	{
	        	 	
		            String strBook=arrBookList[i];
		            String arrItem[]=strBook.split("@");
		            for(int j=0;j<arrItem.length;j++)
		            {
		            	String strBookItem=arrItem[j];
		            	String arrTemp[]=strBookItem.split("=");
			        	String strTag=arrTemp[0];	        	 
		            	if(arrTemp.length==2)
		            	{		
		            		if(strTag.matches(".*error_code.*"))
		            		{
		            			strError=arrTemp[1];
		            		}
		            	}
		            }
	       	 	}

	       	 	// An empty error code means the loan succeeded. Codes 1 to 6 each choose their own
	       	 	// message before the toast.
	       	 	if(strError.length()>0)
	       	 	{
		       	 	m_bSuc=false;	
	        		if(strError.compareToIgnoreCase("1")==0)
	        		{
	        			m_strMsg="대출되는 책이 아닙니다.";
	        		}
	        		else if(strError.compareToIgnoreCase("2")==0)
	        		{
	        			m_strMsg="이미 대출하신 책입니다.";
	        		}
	        		else if(strError.compareToIgnoreCase("3")==0)
	        		{
	        			m_strMsg="이미 예약하신 책입니다.";
	        		}
	        		else if(strError.compareToIgnoreCase("4")==0)
	        		{
	        			m_strMsg="대출받은 책의 권수가 대출한도를 초과하였습니다.";
	        		}
	        		else if(strError.compareToIgnoreCase("5")==0)
	        		{
	        			m_strMsg="선택하신 책은 이미 다른 사용자에게 대출 되었습니다.";
	        		}
	        		else if(strError.compareToIgnoreCase("6")==0)
	        		{
	        			m_strMsg="먼저 예약하신 분이 있습니다.";
	        		}
	        		handler.sendMessage(Message.obtain(handler, 3));
	        		return;
	       	 	}
	       	 	else
	       	 	{	
	       	 		m_bSuc=true;
	       	 		shelfEDBData myitem= m_shelf.m_arrLib.get(m_nLibraryIndex);
	    	 		// After a loan the library's cached my-library books are cleared, so the
	    	 		// my-library screen opened by message 6 reloads them.
	    	 		myitem.ClearMyLibraryBook();
	       	 		return;
	       	 	}	       	 			       	 	
	        }
	        // Reached when the reply is empty: lending counts as failed and m_bSuc keeps its
	        // earlier value.
	        m_strMsg="인터넷 연결 상태가 불안정 합니다.\n잠시 후 다시 시도해 주세요.";
	        handler.sendMessage(Message.obtain(handler, 3));
	    }
	    catch(Exception e)
	    {
	    	m_strMsg="인터넷 연결 상태가 불안정 합니다.\n잠시 후 다시 시도해 주세요.";
	        handler.sendMessage(Message.obtain(handler, 3));
	    }
    }	    

    //<--Process intent data
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results from my library (111) and book detail (113) land here. The flags are checked in
        // the order stand, shelf, home; the first one set is passed back to this screen's caller
        // and the screen closes, and otherwise it stays open.
        if(data != null && resultCode == RESULT_OK) { // RESULT_OK
    		
    		boolean bGoStand=data.getBooleanExtra("gotostand", false);
    		if(bGoStand)
    		{
    			if(m_watingDlg!=null)
    	           		m_watingDlg.dismiss();
    			
    			Intent intent = new Intent();
    			intent.putExtra("gotostand", bGoStand);
    									
    			setResult(RESULT_OK, intent);
    			finish();
    		}
    		else
    		{
    			boolean bGoShelf=data.getBooleanExtra("gotoshelf", false);
    			if(bGoShelf)
    			{
    				if(m_watingDlg!=null)
    	           		m_watingDlg.dismiss();
    				
    				Intent intent = new Intent();
    				intent.putExtra("gotoshelf", bGoShelf);
    										
    				setResult(RESULT_OK, intent);
    				finish();
    			}
    			else
    			{
		    		boolean bGoHome=data.getBooleanExtra("gotlibhome", false);
		    		if(bGoHome)
		    		{
		    			if(m_watingDlg!=null)
		    	           		m_watingDlg.dismiss();
		    			
		    			Intent intent = new Intent();
		    			intent.putExtra("gotlibhome", bGoHome);
		    									
		    			setResult(RESULT_OK, intent);
		    			finish();
		    		}
    			}
    		}
    		
        	return ;
        }
    	return;
    }
}

/*
 * Shows one library's home screen inside the shelf app: a horizontal strip of new-book covers, a
 * keyword search with two sort tabs and paged results, and lending of a found book. Network and
 * disk work runs on background threads that use this activity as their Runnable. The field
 * m_nThreadType, set just before each start, picks which job run() performs. Workers report back
 * through the handler with message codes (0 shows the waiting dialog, 1 means a list is ready, 3
 * shows m_strMsg, 5 means covers are saved, 6 means lending is done), so all view changes happen
 * on the UI thread. The shelfEbdManager passed in the intent, and its library entry at
 * m_nLibraryIndex, are state that both threads read and fill.
 */
package com.belverel.xdfplus;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.belverel.util.BmsNetwork;
import com.belverel.util.shelfBasicData;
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

/**
 * Started for a result, it finishes with RESULT_OK and one of the extras gotoshelf, gotostand or
 * logout to tell the caller where to go next, or with no extra on back. It finishes with
 * RESULT_CANCELED when the intent carries no manager.
 */
public class shelfLibraryMain extends Activity implements Runnable {
    /**
     * Manager unpacked from the "ebdmanager" extra; its m_arrLib list holds the library entries,
     * and every screen launched from here gets it wrapped in a new container.
     */
    shelfEbdManager m_shelf;
    /**
     * Index into m_shelf.m_arrLib of the library shown; every method reaches the entry through it.
     */
    int m_nLibraryIndex;
    /**
     * 0 while the submenu is hidden, 1 while it is shown; the menu key toggles it, and the back
     * key either closes the submenu or leaves the activity.
     */
    int m_nMode;
	/**
	 * Shown on message 0 and hidden, not dismissed, on messages 1, 3 and 6; it is dismissed only
	 * before the activity finishes.
	 */
	ProgressDialog m_watingDlg;		// Wating Dialog
    RelativeLayout m_submenu;
    RelativeLayout m_viewLibraryMain;
    RelativeLayout m_mainView;
    RelativeLayout m_viewTab;
    TextView m_viewTitle;
    /**
     * Rows given to the adapter; NotiList rebuilds them from the active sort's result list, and
     * RealGetSearch clears them through a post to the UI thread.
     */
    ArrayList<MyBookListItem> m_arrList;	// 도서 리스트 정보
    MyBookListAdapter m_bookAdapter;
    /**
     * Results for sort type 2, one page of at most 20 as requested.
     */
    ArrayList<shelfBasicData.shelfBookData> m_arrBookList;
    /**
     * Results for sort type 3, kept apart so switching tabs can redraw without a new request.
     */
    ArrayList<shelfBasicData.shelfBookData> m_arrTitleList;
    ListView m_list;
    /**
     * True from the start of a search job until the user goes back home; it makes message 1 call
     * NotiList instead of ShowNewBook and picks the list whose covers are downloaded.
     */
    boolean m_bSearch;
    /**
     * Either 2 or 3; it is sent to the server as sort_type and selects which result list, total
     * and page counter are used.
     */
    int m_nSortType;
    /**
     * Keyword of the last search; a case-insensitive match on the next search keeps the other
     * sort's results.
     */
    String m_strSearchKey;
    EditText m_searchEdit;
    TextView m_txtNoSearchResult;
    /**
     * Job code read by run(): 53 loads the new-book list, 54 downloads covers, 59 searches, 60
     * lends.
     */
    int m_nThreadType;
    /**
     * Written by a worker just before it sends message 3, which shows it as a toast.
     */
    String m_strMsg;
    /**
     * Position, in the active sort's result list, of the book to lend; -1 means none and makes
     * RealLending do nothing.
     */
    int m_nSelectBookIndex;
    /**
     * Set by RealLending on success, then read and reset by message 6.
     */
    boolean m_bSuc;
    /**
     * 1-based page of the sort type 2 results, sent as the page parameter; m_nCurTitlePage does
     * the same for sort type 3.
     */
    int m_nCurPage;
    int m_nCurTitlePage;
    /**
     * Parsed from the total_count tag; when it is larger than the number of loaded rows, NotiList
     * adds a paging row.
     */
    int m_nTotalCount;				// 총 도서 카운트...20개 이상 보여주기 위해
    int m_nTotalTitleCount;			// 총 도서 카운트...20개 이상 보여주기 위해

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.shelflibrarymain);
        Intent intent = getIntent();
        // A missing manager sends control to the else branch, which cancels and finishes without
        // building any view.
        shelfEbdMgrDataContainer dc = intent.getParcelableExtra("ebdmanager");
        m_nLibraryIndex = intent.getIntExtra("libraryindex", -1);
		if(dc != null) {
			m_shelf = dc.getData();
	        m_viewTitle = (TextView)findViewById(R.id.library_title);
	        m_viewTitle.setText(m_shelf.m_arrLib.get(m_nLibraryIndex).m_strName);
	        m_nMode = 0;
	        m_submenu = (RelativeLayout)findViewById(R.id.layout_submenu);	// main메뉴
	        m_submenu.setVisibility(View.GONE);
	        m_viewLibraryMain = (RelativeLayout)findViewById(R.id.view_library_main);
	        m_mainView = (RelativeLayout)findViewById(R.id.view_main);
	        m_viewTab = (RelativeLayout)findViewById(R.id.layout_sort);
	        // All buttons share mClickListenter, which switches on the view id.
	        findViewById(R.id.menu_shelf).setOnClickListener(mClickListenter);
	        findViewById(R.id.menu_stand).setOnClickListener(mClickListenter);
	        findViewById(R.id.menu_logout).setOnClickListener(mClickListenter);
	        findViewById(R.id.arrow_left).setOnClickListener(mClickListenter);
	        findViewById(R.id.arrow_right).setOnClickListener(mClickListenter);
			// Set New Book Button Event
	        findViewById(R.id.home_new).setOnClickListener(mClickListenter);
	        findViewById(R.id.home_myshelf).setOnClickListener(mClickListenter);
	        findViewById(R.id.home_recommend).setOnClickListener(mClickListenter);
	        findViewById(R.id.home_best).setOnClickListener(mClickListenter);
	        findViewById(R.id.home_allbook).setOnClickListener(mClickListenter);
	        findViewById(R.id.home_category).setOnClickListener(mClickListenter);
	        findViewById(R.id.search_btn).setOnClickListener(mClickListenter);	// 검색 버튼
			findViewById(R.id.menu_tab2).setOnClickListener(mClickListenter);	// 도서명
			findViewById(R.id.menu_tab3).setOnClickListener(mClickListenter);	// 제목별
	        findViewById(R.id.menu_home).setOnClickListener(mClickListenter);

	        m_arrList = new ArrayList<MyBookListItem>();
	        m_arrBookList = new ArrayList<shelfBasicData.shelfBookData>();
	        m_arrTitleList = new ArrayList<shelfBasicData.shelfBookData>();
	        // The adapter is given m_arrList; later code changes that list in place and then calls
	        // notifyDataSetChanged so the rows update.
	        m_bookAdapter = new MyBookListAdapter(this, R.layout.shelfcellbook, m_arrList);
	        m_bookAdapter.SetMain(true);

	        // Make View
			for(int k=0; k<m_arrBookList.size(); k++) {
				shelfBasicData.shelfBookData book = m_arrBookList.get(k);
				m_arrList.add(new MyBookListItem(book, MyBookListItem.LIBRARY_BOOK));	// 리스트에 넣기
			}

	        m_list = (ListView)findViewById(R.id.list);	// List View
	        m_list.setOnItemClickListener(mItemClickListener);
	        m_list.setAdapter(m_bookAdapter);
	        m_bSearch = false;
	        // Sort type 2 is the default tab, matching the selected background given to menu_tab2
	        // below.
	        m_nSortType = 2;
	        m_strSearchKey = "";
	        m_searchEdit = (EditText)findViewById(R.id.search_edit);
			m_searchEdit.setOnEditorActionListener(mEditorActionListener);
			m_txtNoSearchResult = (TextView) findViewById(R.id.txtNoSearch);
			Button bntReg = (Button)findViewById(R.id.menu_tab2);
			bntReg.setBackgroundResource(R.drawable.tab02_select);

			m_bSuc = false;
			m_nSelectBookIndex = -1;
	        m_nCurPage = 1;
	        m_nCurTitlePage = 1;
	        m_nTotalCount = 0;
	        m_nTotalTitleCount = 0;
			m_watingDlg = new ProgressDialog(this);
			m_watingDlg.setMessage("책리스트를 가져옵니다...");
			m_watingDlg.setIndeterminate(true);
			m_watingDlg.setCancelable(false);
			// Job 53 loads the new-book list; run() sends message 0 to show the dialog and message
			// 1 when done, which draws the strip and then starts job 54.
			m_nThreadType = 53;
			Thread thread = new Thread(this);
			thread.start();
		}
		else {
			Intent resultIntent = new Intent();
			setResult(RESULT_CANCELED, resultIntent);
			finish();
		}
    }

    /**
     * Runs on the UI thread that created the activity; workers never touch views directly but send
     * one of the codes below.
     */
    Handler handler = new Handler() {	// 화면 처리 핸들러
		public void handleMessage(Message msg)	{	// 메시지큐에 쌓인 순서대로 처리
			switch(msg.what) {
			case 0:
				m_watingDlg.show();
				break;
			// After a search it refills the result list, otherwise it builds the cover buttons; in
			// both cases the cover download starts next, so images can be filled in on message 5.
			case 1:
				if(m_bSearch) {
					NotiList();
				}
				else {
					ShowNewBook();
				}
				m_watingDlg.hide();
				DownCover();	// 표지 다운로드
				break;
			case 3:	// Show Error
				Toast.makeText(shelfLibraryMain.this, m_strMsg, Toast.LENGTH_SHORT).show();
				m_watingDlg.hide();
				break;
			// Covers for search results are saved to disk too, but only the home strip is redrawn
			// here.
			case 5:
				if(!m_bSearch) {
					ShowNewBookCover();
				}
				break;
			// The dialog is hidden even on failure; only success opens the lending list with
			// request code 111, and m_bSuc is cleared first so a later message 6 does not reopen
			// it.
			case 6:
				m_watingDlg.hide();
				if(m_bSuc) {	// 대출성공이면 대출도서목록으로 이동
					m_bSuc = false;
					Intent intent = new Intent(shelfLibraryMain.this, shelfMyLibrary.class);
			        shelfEbdMgrDataContainer dc = new shelfEbdMgrDataContainer(m_shelf);
			        intent.putExtra("ebdmanager", dc);
			        intent.putExtra("libraryindex", m_nLibraryIndex);
					startActivityForResult(intent, 111);
				}
				break;
			}
		}
    };
    /**
     * One listener serves every button, including the cover buttons made at run time, whose ids
     * start at 1000.
     */
    View.OnClickListener mClickListenter = new View.OnClickListener() {
        public void onClick(View view) {
	        // A container is built on every click, even for cases that launch nothing; the cover
	        // case builds another one of its own.
	        shelfEbdMgrDataContainer dc = new shelfEbdMgrDataContainer(m_shelf);
            switch (view.getId()) {
            case R.id.menu_home:
            case R.id.menu_shelf:        // 나의서재로
                // Both home and shelf first leave search mode and restore the home view; only
                // shelf, pressed while not searching, finishes with gotoshelf.
                if(m_bSearch) {
                	m_viewTitle.setText(m_shelf.m_arrLib.get(m_nLibraryIndex).m_strName);
        	        m_bSearch = false;
                	m_txtNoSearchResult.setVisibility(View.GONE);
        	        m_list.setVisibility(View.GONE);
        	        m_viewTab.setVisibility(View.GONE);
        	        m_mainView.setVisibility(View.VISIBLE);
        	        m_viewLibraryMain.setBackgroundResource(R.drawable.bg_home);
                }
                else {
	                if(view.getId() == R.id.menu_shelf) {
		                if(m_watingDlg != null)
		                	m_watingDlg.dismiss();
		                Intent intent = new Intent();
		                intent.putExtra("gotoshelf", true);
		                setResult(RESULT_OK, intent);
		                finish();
	                }
                }
            	break;
            // Finishes with gotostand so the caller moves on; the waiting dialog is dismissed
            // first so it is not left on a finished window.
            case R.id.menu_stand:        // 내서재로
                if(m_watingDlg != null)
                	m_watingDlg.dismiss();
                Intent intent = new Intent();
                intent.putExtra("gotostand", true);
                setResult(RESULT_OK, intent);
                finish();
            	break;
            case R.id.menu_tab2:        // 도서명별
            	m_nSortType = 2;
            	ChangeView();
            	break;
            case R.id.menu_tab3:        // 제목별
            	m_nSortType = 3;
            	ChangeView();
            	break;
            // Clears the login on the library entry and deletes its auto-login record, keyed by
            // the entry's GUID, before returning logout to the caller.
            case R.id.menu_logout:        // 로그아웃
                if(m_watingDlg != null)
                	m_watingDlg.dismiss();
                m_shelf.m_arrLib.get(m_nLibraryIndex).LogoutClear();
    			m_shelf.DeletAutoLogin(m_shelf.m_arrLib.get(m_nLibraryIndex).m_strGUID);
                intent = new Intent();
                intent.putExtra("logout", true);
                setResult(RESULT_OK, intent);
                finish();
            	break;
            // The four list buttons open the same list screen and are told apart only by the
            // booklisttype string extra.
            case R.id.home_new:        // 신규도서
            case R.id.home_best:        // 인기도서
            case R.id.home_recommend:        // 추천도서
            case R.id.home_allbook:        // 전체도서
        	    intent = new Intent(shelfLibraryMain.this, shelfLibraryBookList.class);
        	    intent.putExtra("ebdmanager", dc);
        	    if(view.getId() == R.id.home_new) {
        	    	intent.putExtra("booklisttype", "신규도서");
        	    }
        	    else if(view.getId() == R.id.home_best) {
        	    	intent.putExtra("booklisttype", "인기도서");
        	    }
        	    else if(view.getId() == R.id.home_recommend) {
        	    	intent.putExtra("booklisttype", "추천도서");
        	    }
        	    else if(view.getId() == R.id.home_allbook) {
        	    	intent.putExtra("booklisttype", "전체도서");
        	    }
        	    intent.putExtra("libraryindex", m_nLibraryIndex);
                startActivityForResult(intent, 106);
        		break;
            case R.id.arrow_left:        // 좌 화살표
            	MoveBook(true);
            	break;
            case R.id.arrow_right:        // 우 화살표
            	MoveBook(false);
            	break;
            case R.id.home_myshelf:        // 내서재로
		        intent = new Intent(shelfLibraryMain.this, shelfMyLibrary.class);
		        intent.putExtra("ebdmanager", dc);
		        intent.putExtra("libraryindex", m_nLibraryIndex);
				startActivityForResult(intent, 111);
            	break;
			case R.id.home_category:        // 분류로
				intent = new Intent(shelfLibraryMain.this, shelfLibraryCategory.class);
				intent.putExtra("ebdmanager", dc);
				intent.putExtra("libraryindex", m_nLibraryIndex);
				startActivityForResult(intent, 112);
				break;
            case R.id.search_btn:        // 도서검색
            	GetSearch();
                break;
            // Cover button ids are 1000 plus the book's position in m_arrNewList, as set by
            // ShowNewBook, so id 1003 opens the fourth new book with request code 113.
            default:	// 신규도서 표지 버튼 (id = 1000 + 위치)
            	int nPos = view.getId()-1000;
            	intent = new Intent(shelfLibraryMain.this, shelfLibraryDetail.class);
            	shelfBasicData.shelfEDBData item = m_shelf.m_arrLib.get(m_nLibraryIndex);
            	shelfBasicData.shelfBookData book = item.m_arrNewList.get(nPos);
            	shelfBookDataContainer bdc = new shelfBookDataContainer(book);
	            dc = new shelfEbdMgrDataContainer(m_shelf);
        	    intent.putExtra("book", bdc);
	            intent.putExtra("ebdmanager", dc);
	            intent.putExtra("libraryindex", m_nLibraryIndex);
	            startActivityForResult(intent, 113);
            	break;
            }
        }
    };
    
    /**
     * Only the IME search action starts a search; returning false for other actions leaves them to
     * the default handling.
     */
    TextView.OnEditorActionListener mEditorActionListener =
    	new TextView.OnEditorActionListener() {
    	@Override	// 키보드의 검색, 전송, 이동, 완료 버튼을 누르면 호출
    	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {	
    		boolean handled = false;
    		if(actionId == EditorInfo.IME_ACTION_SEARCH) {
    			GetSearch();
    			handled = true;
    		}
    		return handled;
    	}
    };

    /**
     * Used as a menu-key toggle for the custom submenu; returning false keeps the system options
     * menu from being displayed.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
    	if(m_nMode == 0) {
        	m_nMode = 1;
    		m_submenu.setVisibility(View.VISIBLE);
    	}
    	else if(m_nMode == 1) {
    		m_nMode = 0;
    	    m_submenu.setVisibility(View.GONE);
    	}
 	    return false;
    }

	/**
	 * Back closes the submenu when it is open, otherwise ends the activity with RESULT_OK and no
	 * extras.
	 */
	public boolean onKeyUp(int keyCode, KeyEvent event) {
	    if( keyCode == KeyEvent.KEYCODE_BACK ) {
	    	if(m_nMode == 0) {	
	            if(m_watingDlg != null)
	            	m_watingDlg.dismiss();
	            Intent intent = new Intent();
	            setResult(RESULT_OK, intent);
	            finish();
	        }
	    	else if(m_nMode == 1) {
	        	m_nMode = 0;
	    	    m_submenu.setVisibility(View.GONE);
	    	}
	    }
	    return false;
	}
    
	/**
	 * Runs on a worker thread; the job comes from m_nThreadType, which each starter sets right
	 * before Thread.start.
	 */
	public void run() {
		if(m_nThreadType == 54) {	// Download Cover Image
			RealDownCover();
		}
		else if(m_nThreadType == 53) {	// 신규도서 리스트 가져 오기
			handler.sendMessage(Message.obtain(handler, 0));
			// An empty m_strBookListURL marks that the entry's extra URLs have not been loaded
			// yet, so GetEtcUrlList fills them before the list is fetched.
			if(m_shelf.m_arrLib.get(m_nLibraryIndex).m_strBookListURL.length() > 0) {	// 신규도서리스트 URL 이 있으면 
				GetNewBookList();
			}
			else {	// 없으면 기타정보 리스트 먼저 다운로드
				GetEtcUrlList();
				GetNewBookList();
			}
			// Sent even when fetching failed, so the dialog is always hidden and the strip is
			// drawn from whatever books were stored.
			handler.sendMessage(Message.obtain(handler, 1));
		}
		else if(m_nThreadType == 59) {	// 검색리스트 가져 오기
			// Set before the fetch so that message 1 routes to NotiList and the cover job picks
			// the search list.
			m_bSearch = true;
			handler.sendMessage(Message.obtain(handler, 0));
			RealGetSearch();
			handler.sendMessage(Message.obtain(handler, 1));
		}
		else if(m_nThreadType == 60) {	// 대출
			handler.sendMessage(Message.obtain(handler, 0));
			RealLending();
			// Message 6 checks m_bSuc, which RealLending has already set because both run in order
			// on this thread.
			handler.sendMessage(Message.obtain(handler, 6));
		}
	}
	
	// 신규 도서 리스를 가져 온다.
	public void GetNewBookList() {
		// Downloads one page of up to 12 new books into the entry's m_arrNewList, and only while
		// that list is empty, so a filled list is reused instead of fetched again.
		shelfBasicData.shelfEDBData item = m_shelf.m_arrLib.get(m_nLibraryIndex);
		if(item.m_arrNewList.size() <= 0) {	// 아직 받은 목록이 없을 때만
			try {
	            String strParam = "url_code=21&group_code="+item.m_strGroup+"&user_guid="+item.m_strUserGUID+"&request=new&count_per_page=12&page=1";
	            byte []byParam = strParam.getBytes();
	            byte [] result = null;
	            result = BmsNetwork.getNetData("http://"+item.m_strHostCappuccino+"/newbooklist.asp", byParam, item.m_strGUID.getBytes());
	            // A reply of exactly 10 bytes is taken as no new books; any other reply is parsed.
	            if(result.length == 10) {	// 검색결과 없음
	    			m_strMsg = "신규 등록된 책이 없습니다";
	            	handler.sendMessage(Message.obtain(handler, 3));
	            }
	            else {
		    		String strRt = new String(result, "euc-kr");
		    		// The reply is decoded as EUC-KR and split into records on '>', and each
		    		// record is split into tag=value pairs on '@'. Only the first 12 records are
		    		// used: 15 records give nTotal 12, while 5 give 5.
		    		String []arrBookList = strRt.split(">");
		    		int nTotal = 12;
		    		if(arrBookList.length < 12)
		    			nTotal = arrBookList.length;
		    		for(int i=0; i<nTotal; i++) {
		    			String strBook = arrBookList[i];
		    			shelfBasicData.shelfBookData book = new shelfBasicData.shelfBookData();
		    			String []arrItem = strBook.split("@");
		    			for(int j=0; j<arrItem.length; j++) {
		    				String strBookItem = arrItem[j];
		    				String []arrTemp = strBookItem.split("=");
		    				String strTag = arrTemp[0];
		    				// A pair is used only when splitting on '=' gives exactly two parts,
		    				// so a value holding '=' or an empty value is skipped; tags match by
		    				// substring, so any tag containing book_guid counts.
		    				if(arrTemp.length == 2) {
		    					if(strTag.matches(".*book_guid.*")) {
		    						book.m_strBookGUID = arrTemp[1];
		    					}
		    					else if(strTag.matches(".*cover_url.*")) {
		    						book.m_strCoverURL = arrTemp[1];
		    					}
		    				}
		    			}
		    			// Records that yielded no book GUID are not added to the list.
		    			if(book.m_strBookGUID.length() > 0)
		    				m_shelf.m_arrLib.get(m_nLibraryIndex).m_arrNewList.add(book);
		    		}
	            }
			} catch(Exception e) {
				// Any exception, from the network call or the parsing, ends the fetch with the
				// connection message; books added before it stay in the list.
				m_strMsg = "인터넷 연결 상태가 불안정 합니다.\n잠시 후 다시 시도해 주세요.";
            	handler.sendMessage(Message.obtain(handler, 3));
			}
		}
	}
	
	// 기타 정보 리스트를 가져 온다.
	public void GetEtcUrlList() {
		// Fetches this library's extra URLs (book list, cover and book download) from the central
		// server and stores them on the entry.
		shelfBasicData.shelfEDBData item = m_shelf.m_arrLib.get(m_nLibraryIndex);
		try {
            String strParam = "time=SERVICE_KEY_PLACEHOLDER&ebd_guid=" + item.m_strGUID;
            byte []byParam = strParam.getBytes();
            byte [] result = null;
            result = BmsNetwork.getNetData("http://ebd.library-service.example/main/etc_list.asp", byParam, null);
            // An empty reply, or a reply that decodes to an empty string, shows the connection
            // message and stores nothing.
            if(result.length == 0) {	// 검색결과 없음
    			m_strMsg = "인터넷 연결 상태가 불안정 합니다.\n잠시 후 다시 시도해 주세요.";
            	handler.sendMessage(Message.obtain(handler, 3));
            }
            else {
	    		String strRt = new String(result, "euc-kr");
	    		if(strRt.length() == 0) {	// 검색결과 없음
	    			m_strMsg = "인터넷 연결 상태가 불안정 합니다.\n잠시 후 다시 시도해 주세요.";
	            	handler.sendMessage(Message.obtain(handler, 3));
	            }
	    		else {
		    		// The reply is split on '>'. Records 1, 2 and 3 carry the three URLs in that
		    		// order, record 0 is skipped, and the first 17 characters of each record are
		    		// dropped before storing. Fewer than four records throws, which the catch
		    		// turns into the connection message.
		    		String []arrItem = strRt.split(">");
		    		String strItem = arrItem[1];
		    		m_shelf.m_arrLib.get(m_nLibraryIndex).m_strBookListURL = strItem.substring(17);
		    		strItem = arrItem[2];
		    		m_shelf.m_arrLib.get(m_nLibraryIndex).m_strCoverURL = strItem.substring(17);
		    		strItem = arrItem[3];
		    		m_shelf.m_arrLib.get(m_nLibraryIndex).m_strBookDownURL = strItem.substring(17);
	    		}
            }
		} catch(Exception e) {
			m_strMsg = "인터넷 연결 상태가 불안정 합니다.\n잠시 후 다시 시도해 주세요.";
        	handler.sendMessage(Message.obtain(handler, 3));
		}
	}
	
	// 신규도서 나열
    public void ShowNewBook() {
    	// Adds one placeholder button of 100 by 120 per new book, with id 1000 plus its position;
    	// ShowNewBookCover and the click listener both rely on that id rule.
    	shelfBasicData.shelfEDBData ebditem = m_shelf.m_arrLib.get(m_nLibraryIndex);
		LinearLayout subview = (LinearLayout)findViewById(R.id.subview_newbook);
		for(int i=0; i<ebditem.m_arrNewList.size(); i++) {
			ImageButton btn = new ImageButton(this);
			btn.setBackgroundResource(R.drawable.bookcover);
			ViewGroup.LayoutParams param = new ViewGroup.LayoutParams(100, 120);
			btn.setLayoutParams(param);
			btn.setId(1000+i);
			btn.setOnClickListener(mClickListenter);
			subview.addView(btn);
		}
    }
    
	// 신규도서 커버 다운로드만...
	public void DownCover() {
		// Job 54 runs RealDownCover on a new thread, which ends by sending message 5.
		m_nThreadType = 54;
		Thread thread = new Thread(this);
		thread.start();
	}
	
	// Call in the Thread
	public void RealDownCover() { 
		// SD카드의 상태를 확인
		String ext = Environment.getExternalStorageState();
		// Covers go into an xdfcover folder on external storage; when storage is not mounted, the
		// base becomes the relative path "unmounted".
		String strSub = "/xdfcover";
		String strSDPath;

		if(ext.equals(Environment.MEDIA_MOUNTED)) {
			// SD 카드가 있으면 SD 카드 경로를 얻어 옴
			strSDPath = Environment.getExternalStorageDirectory().getAbsolutePath();
		}
		else {
			strSDPath = "unmounted";
		}
		File folder = new File(strSDPath+strSub);	// xdfcover 폴더 생성
		// The result of mkdir is not checked; if the folder cannot be made, each write fails
		// inside the try and that book is skipped.
		folder.mkdir();
    	shelfBasicData.shelfEDBData item = m_shelf.m_arrLib.get(m_nLibraryIndex);
		// A copy of the list shown, so that a new search that refills the lists meanwhile does not
		// move them under this loop.
		ArrayList<shelfBasicData.shelfBookData> arrBookList = new ArrayList<shelfBasicData.shelfBookData>(
				!m_bSearch ? item.m_arrNewList : m_nSortType == 3 ? m_arrTitleList : m_arrBookList);
		// Outside search the list copied is the new-book strip; during a search it is the result
		// list of the active sort.
		int nBookCount = arrBookList.size();
		for(int i=0; i<nBookCount; i++) {
			shelfBasicData.shelfBookData book = arrBookList.get(i);

			// Each cover is cached under the book GUID plus "_low"; a file that already exists is
			// never fetched again.
			String strFullPath = strSDPath + strSub + "/" + book.m_strBookGUID + "_low";
			File file = new File(strFullPath);	// 실제 파일 이름
			// Paths that resolve outside the cover folder are skipped, so a GUID holding parts
			// like "../" cannot place a file elsewhere.
			if(!isInFolder(folder, file)) {
				continue;
			}
			if(file.exists() == false) {		// 파일이 존재하지 않으면
				try {
					// The cover URL from the list is a path appended to the entry's m_strHost.
					URL url = new URL("http://" + item.m_strHost + book.m_strCoverURL);
					HttpURLConnection conn = (HttpURLConnection)url.openConnection();
					int len = conn.getContentLength();						// File Size
					// The buffer holds the whole cover when the length is known, for example 20000
					// bytes, or 8192 bytes otherwise; the loop keeps reading until read returns 0
					// or less, whatever the buffer size.
					byte []raster = new byte[len > 0 ? len : 8192];		// -1: no length given
					InputStream is = conn.getInputStream();
					FileOutputStream fos = new FileOutputStream(file);
					while(true) {
						int nRead = is.read(raster);
						if(nRead <= 0) {		// Read Data
							break;
						}
						fos.write(raster, 0, nRead);
					}
					is.close();
					fos.close();
					conn.disconnect();
				}
				catch(Exception e) {
					file.delete();		// a part left would pass for the cover
				}
			}
		}

		// Sent once, after every book has been tried, so all covers appear together.
		handler.sendMessage(Message.obtain(handler, 5));
	}

	/**
	 * True only when the file's canonical path starts with the folder's canonical path plus a
	 * separator, so the folder itself and a sibling such as xdfcover2 both fail; an IOException
	 * while resolving counts as outside.
	 */
	private static boolean isInFolder(File folder, File file) {
		try {
			String strBase = folder.getCanonicalPath();
			String strPath = file.getCanonicalPath();
			return strPath.startsWith(strBase + File.separator);
		}
		catch(IOException e) {
			return false;
		}
	}

	/**
	 * Fills each button made by ShowNewBook with its saved cover, scaled to fit. A missing or
	 * undecodable file gives a null bitmap, which leaves the button with no image on a transparent
	 * background. ShowNewBook must already have run for the same list so that id 1000 plus i is
	 * found.
	 */
	public void ShowNewBookCover() {
		shelfBasicData.shelfEDBData ebditem = m_shelf.m_arrLib.get(m_nLibraryIndex);
		LinearLayout subview = (LinearLayout)findViewById(R.id.subview_newbook);
		String ext = Environment.getExternalStorageState();
		String strSub = "/xdfcover";
		String strSDPath;

		if(ext.equals(Environment.MEDIA_MOUNTED)) {
			// SD 카드가 있으면 SD 카드 경로를 얻어 옴
			strSDPath = Environment.getExternalStorageDirectory().getAbsolutePath();
		}
		else {
			strSDPath = "unmounted";
		}

		for(int i=0; i<ebditem.m_arrNewList.size(); i++) {
			ImageButton btn = (ImageButton)subview.findViewById(1000+i);
			btn.setScaleType(ImageView.ScaleType.FIT_XY);
			shelfBasicData.shelfBookData book = ebditem.m_arrNewList.get(i);
			String strFullPath = strSDPath + strSub + "/" + book.m_strBookGUID + "_low";
			Bitmap bitmap = null;
			if(isInFolder(new File(strSDPath + strSub), new File(strFullPath)))
				bitmap = BitmapFactory.decodeFile(strFullPath);
			btn.setImageBitmap(bitmap);
			btn.setBackgroundColor(Color.TRANSPARENT);
		}
	}
	
	/**
	 * Scrolls the strip in 80-pixel steps snapped to a multiple of 80: at scrollX 250, n is 3, so
	 * left goes to 160 and right to 320. Left does nothing at n 0, and the scroll view clamps
	 * moves past its right end.
	 */
	public void MoveBook(boolean bLeft) {
	    HorizontalScrollView bookview = (HorizontalScrollView)findViewById(R.id.view_newbook);
	    int nPos = bookview.getScrollX();
	    int n = nPos/80;
	    if(bLeft == true) {
	    	if(n > 0) {
		    	bookview.scrollTo((n-1)*80, 0);
	    	}
	    }
	    else {
	    	bookview.scrollTo((n+1)*80, 0);
	    }
	}
	
	/**
	 * Requires at least two characters in the search box; otherwise an alert asks for more and
	 * nothing is fetched, leaving the lists and page counters as they are.
	 */
	public void GetSearch() {
		if(m_searchEdit.getText().toString().length() < 2) {
            new AlertDialog.Builder(shelfLibraryMain.this)
            .setMessage("검색어를 두 자 이상 입력하세요")
            .setPositiveButton("확인", null)
            .show();
		}
		else {
			m_watingDlg.setMessage("책리스트를 가져옵니다...");
			m_nThreadType = 59;	// 검색 리스트 가져 오기
			Thread thread = new Thread(this);
			thread.start();
		}
	}
	
	public void RealGetSearch() {
		String strKey = m_searchEdit.getText().toString();
		int nCnt;
		// A new keyword clears both sort lists and totals and restarts both at page 1. The same
		// keyword, as on a tab switch or page change, clears only the active sort's list and keeps
		// its page counter, which the page buttons have just set.
		if(strKey.compareToIgnoreCase(m_strSearchKey) != 0) {	// 이전 검색과 다를 경우
			for(nCnt=m_arrBookList.size()-1; nCnt>=0; nCnt--) {	// 기존 검색리스트 제거
				m_arrBookList.remove(nCnt);
			}
			for(nCnt=m_arrTitleList.size()-1; nCnt>=0; nCnt--) {	// 기존 검색리스트 제거
				m_arrTitleList.remove(nCnt);
			}
			m_strSearchKey = strKey;	// 이전 검색어 저장
			m_nTotalCount = 0;
			m_nTotalTitleCount = 0;
			m_nCurPage = 1;
			m_nCurTitlePage = 1;
		}
		else {	// 검색키워드는 같을 경우
			if(m_nSortType == 2) {	// 도서명
				for(nCnt=m_arrBookList.size()-1; nCnt>=0; nCnt--) {	// 기존 검색리스트 제거
					m_arrBookList.remove(nCnt);
				}
				m_nTotalCount = 0;
			}
			else if(m_nSortType == 3) {	// 제목
				for(nCnt=m_arrTitleList.size()-1; nCnt>=0; nCnt--) {	// 기존 검색리스트 제거
					m_arrTitleList.remove(nCnt);
				}
				m_nTotalTitleCount = 0;
			}
		}
		
		// Clearing the adapter rows is posted to the UI thread, so it runs before message 1 from
		// the same worker rebuilds them.
		handler.post(new Runnable() {	// 기존 리스트 제거, on the UI thread, which alone changes the adapter's list
			public void run() {
				for(int nCnt=m_arrList.size()-1; nCnt>=0; nCnt--) {
					m_arrList.remove(nCnt);
				}
				m_bookAdapter.notifyDataSetChanged();
			}
		});

		shelfBasicData.shelfEDBData item = m_shelf.m_arrLib.get(m_nLibraryIndex);
		try {
			// Requests 20 rows per page for the active sort using its own page counter; the
			// keyword is inserted as typed, and the whole parameter string is encoded as EUC-KR.
			String strParam = "word="+m_strSearchKey+"&field=all&sort_type="+m_nSortType+"&count_per_page=20&page=";
			if(m_nSortType == 2)
				strParam += m_nCurPage;
			else
				strParam += m_nCurTitlePage;
			String strURL = "http://" + item.m_strHostCappuccino + "/booksearch.asp";
			byte []byParam = strParam.getBytes("euc-kr");
            byte [] result = null;
            result = BmsNetwork.getNetData(strURL, byParam, item.m_strGUID.getBytes());
            // As with new books, a reply of exactly 10 bytes means no result, and message 1 then
            // shows the empty-result text.
            if(result.length == 10) {	// 검색결과 없음
    			m_strMsg = "신규 등록된 책이 없습니다";
            	handler.sendMessage(Message.obtain(handler, 3));
            }
            else {
	    		String strRt = new String(result, "euc-kr");
	    		String []arrBookList = strRt.split(">");
	    		for(int i=0; i<arrBookList.length; i++) {
	    			String strBook = arrBookList[i];
	    			shelfBasicData.shelfBookData book = new shelfBasicData.shelfBookData();
	    			// Four HTML entities are turned back into a quote, brackets and an ampersand
	    			// before splitting; &amp; is replaced last, so "&amp;#39;" ends as "&#39;"
	    			// rather than a quote.
	    			strBook = strBook.replace("&#39;", "\'");
	    			strBook = strBook.replace("&#40;", "(");
	    			strBook = strBook.replace("&#41;", ")");
	    			strBook = strBook.replace("&amp;", "&");
	    			String []arrItem = strBook.split("@");
	    			// Each tag is tested against the patterns in order and the first match wins,
	    			// so a tag containing both lent and title sets only the lent flag.
	    			for(int j=0; j<arrItem.length; j++) {
	    				String strBookItem = arrItem[j];
	    				String []arrTemp = strBookItem.split("=");
	    				if(arrTemp.length == 2) {
		    				String strTag = arrTemp[0];
		    				if(strTag.matches(".*book_guid.*")) {
		    					book.m_strBookGUID = arrTemp[1];
		    				}
		    				else if(strTag.matches(".*cover_url.*")) {
		    					book.m_strCoverURL = arrTemp[1];
		    				}
		    				else if(strTag.matches(".*total_count.*")) {	// 전체 도서 개수
		    					if(m_nSortType == 2)
		    						m_nTotalCount = Integer.parseInt(arrTemp[1]);
		    					else
		    						m_nTotalTitleCount = Integer.parseInt(arrTemp[1]);
		    				}
		    				else if(strTag.matches(".*register_date.*")) {	// 등록일
		    					book.m_strRegDate = arrTemp[1];
		    				}
		    				else if(strTag.matches(".*file_type.*")) {	// 파일 타입
		    					book.m_strFileType = arrTemp[1];
		    				}
		    				else if(strTag.matches(".*rental_count.*")) {	// 대출수
		    					book.m_strRentalCount = arrTemp[1];
		    				}
		    				else if(strTag.matches(".*reserve_count.*")) {	// 예약수
		    					book.m_strReserveCount = arrTemp[1];
		    				}
		    				else if(strTag.matches(".*olding_count.*")) {	// 보유수
		    					book.m_strHoldingCount = arrTemp[1];
		    				}
		    				else if(strTag.matches(".*lent.*")) {	// 대출여부
		    					book.m_strLentFlag = arrTemp[1];
		    				}
		    				else if(strTag.matches(".*lent.*")) {	// 대출여부
		    					book.m_strLentFlag = arrTemp[1];
		    				}
		    				else if(strTag.matches(".*title.*")) {	// 책제목
		    					book.m_strTitle = arrTemp[1];
		    				}
		    				else if(strTag.matches(".*publisher.*")) {	// 출판사
		    					book.m_strPublisher = arrTemp[1];
		    				}
		    				else if(strTag.matches(".*author.*")) {	// 저자명
		    					book.m_strAuthor = arrTemp[1];
		    				}
	    				}
	    			}
	    			// A record with a GUID joins the list of the sort that was requested.
	    			if(book.m_strBookGUID.length() > 0) {
	    				if(m_nSortType == 2)	// 도서명
	    					m_arrBookList.add(book);
	    				else
	    					m_arrTitleList.add(book);
	    			}
	    		}
            }
		} catch(Exception e) {
			// Rows parsed before the error stay in the list, and run still sends message 1 to show
			// them.
			m_strMsg = "인터넷 연결 상태가 불안정 합니다.\n잠시 후 다시 시도해 주세요.";
        	handler.sendMessage(Message.obtain(handler, 3));
		}
	}

	/**
	 * Runs on the UI thread for message 1 after a search. It hides the keyboard, rebuilds
	 * m_arrList from the active sort's results, and swaps the home view for the white result list.
	 */
	public void NotiList() {
		m_viewTitle.setText("검색");
		InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(m_searchEdit.getWindowToken(), 0);

		for(int nCnt=m_arrList.size()-1; nCnt>=0; nCnt--) {
			m_arrList.remove(nCnt);
		}
		if(m_nSortType == 2) {	// 도서명별 정렬
			for(int k=0; k<m_arrBookList.size(); k++) {
				shelfBasicData.shelfBookData book = m_arrBookList.get(k);
				m_arrList.add(new MyBookListItem(book, MyBookListItem.LIBRARY_BOOK));	// 리스트에 넣기
			}
	        // When the server total exceeds the loaded rows, a paging row is appended after the
	        // books, so its position equals the book count. The page count rounds up: a total of
	        // 45 gives 45/20 = 2 plus 1 for the remainder 5, so 3 pages.
	        if(m_nTotalCount  > m_arrList.size()) {
	        	m_arrList.add(new MyBookListItem(null, MyBookListItem.LIBRARY_MORE));
	        	int nTotalPage = m_nTotalCount/20;
	        	int nMod = m_nTotalCount%20;
	        	if(nMod > 0)
	        		nTotalPage++;
	        	m_bookAdapter.setBookCount(m_nCurPage, nTotalPage);
	        }
			// With no rows at all, only the no-result text shows and the tabs are hidden.
			if(m_arrList.size() == 0) {
				m_txtNoSearchResult.setVisibility(View.VISIBLE);
				m_list.setVisibility(View.GONE);
				m_viewTab.setVisibility(View.GONE);
			}
			else {
				m_txtNoSearchResult.setVisibility(View.GONE);
				m_list.setVisibility(View.VISIBLE);
				m_viewTab.setVisibility(View.VISIBLE);
			}
		}
		else {	// 제목별 정렬
			for(int k=0; k<m_arrTitleList.size(); k++) {
				shelfBasicData.shelfBookData book = m_arrTitleList.get(k);
				m_arrList.add(new MyBookListItem(book, MyBookListItem.LIBRARY_BOOK));	// 리스트에 넣기
			}
	        // The same paging rule is applied to the title-sorted results with their own total and
	        // page counter.
	        if(m_nTotalTitleCount  > m_arrTitleList.size()) {
	        	m_arrList.add(new MyBookListItem(null, MyBookListItem.LIBRARY_MORE));
	        	int nTotalPage = m_nTotalTitleCount/20;
	        	int nMod = m_nTotalTitleCount%20;
	        	if(nMod > 0)
	        		nTotalPage++;
	        	m_bookAdapter.setBookCount(m_nCurTitlePage, nTotalPage);
	        }
			if(m_arrTitleList.size() == 0) {
				m_txtNoSearchResult.setVisibility(View.VISIBLE);
				m_list.setVisibility(View.GONE);
				m_viewTab.setVisibility(View.GONE);
			}
			else {
				m_txtNoSearchResult.setVisibility(View.GONE);
				m_list.setVisibility(View.VISIBLE);
				m_viewTab.setVisibility(View.VISIBLE);
			}
		}
        m_mainView.setVisibility(View.GONE);
        m_viewLibraryMain.setBackgroundColor(Color.WHITE);
		m_bookAdapter.notifyDataSetChanged();
	}

	/**
	 * Marks the chosen tab, then either fetches, when that tab's list is empty (GetSearch still
	 * checks the keyword length), or redraws from the stored list without a network call.
	 */
	public void ChangeView() {
		Button bntReg = (Button)findViewById(R.id.menu_tab2);
		Button bntTitle = (Button)findViewById(R.id.menu_tab3);
		if(m_nSortType == 2) {	// 도서명 선택
			bntReg.setBackgroundResource(R.drawable.tab02_select);
			bntTitle.setBackgroundResource(R.drawable.tab03);
			if(m_arrBookList.size() == 0)
				GetSearch();
			else
				NotiList();
		}
		else if(m_nSortType == 3) {	// 제목 선택
			bntReg.setBackgroundResource(R.drawable.tab02);
			bntTitle.setBackgroundResource(R.drawable.tab03_select);
			if(m_arrTitleList.size() == 0)
				GetSearch();
			else
				NotiList();
		}
	}

	/**
	 * Positions below the book count open that book's detail screen with request code 113; the
	 * position equal to the count is the paging row, which does nothing here.
	 */
	AdapterView.OnItemClickListener mItemClickListener = new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        	if(m_nSortType == 2) {	// 도서명
        		if(m_arrBookList.size() != position) {	// 페이지 버튼이 이아니면
        			Intent intent = new Intent(shelfLibraryMain.this, shelfLibraryDetail.class);
        			shelfBasicData.shelfBookData book = m_arrBookList.get(position);
        			shelfBookDataContainer dc = new shelfBookDataContainer(book);
        			shelfEbdMgrDataContainer edc = new shelfEbdMgrDataContainer(m_shelf);
        			intent.putExtra("book", dc);
        			intent.putExtra("ebdmanager", edc);
        			intent.putExtra("libraryindex", m_nLibraryIndex);
        			startActivityForResult(intent, 113);
        		}
        	}
        	else if(m_nSortType == 3) {	// 제목
        		if(m_arrTitleList.size() != position) {	// 페이지 버튼이 이아니면
        			Intent intent = new Intent(shelfLibraryMain.this, shelfLibraryDetail.class);
        			shelfBasicData.shelfBookData book = m_arrTitleList.get(position);
        			shelfBookDataContainer dc = new shelfBookDataContainer(book);
        			shelfEbdMgrDataContainer edc = new shelfEbdMgrDataContainer(m_shelf);
        			intent.putExtra("book", dc);
        			intent.putExtra("ebdmanager", edc);
        			intent.putExtra("libraryindex", m_nLibraryIndex);
        			startActivityForResult(intent, 113);
        		}
        	}
        }
	};

    /**
     * Handles the buttons inside list rows: lend, page picker, previous and next, each acting on
     * the active sort.
     */
    public void onClickListButton(int ntype, int index) {
    	int nCnt;
		if(ntype == MyBookListItem.BTN_LENT)	{ // 선택 버튼 누름
			// Lending works from the stored index, which Lending and RealLending both read from
			// the active sort's list.
			m_nSelectBookIndex = index;
			Lending();	// 대출
		}
		else if(ntype == MyBookListItem.BTN_PAGE)	{ // 페이지 버튼 누름
			// 팝업 만들어서 페이지 번호 보여 주어야 함
	    	if(m_nSortType == 2)	{	// 도서명 정렬
	    		// The picker lists pages 1 to N with the current page checked; picking "3" sets
	    		// the page to 3 and searches again with the same keyword, so only the active
	    		// sort's list is refetched.
	    		int nTotalPage = m_nTotalCount/20;
	    		int nMod = m_nTotalCount%20;
	    		if(nMod > 0)
	    			nTotalPage++;
	    		String []arrPages = new String[nTotalPage];
	    		for(nCnt=0; nCnt<nTotalPage; nCnt++)
	    			arrPages[nCnt] = ""+(nCnt+1);
	    		new AlertDialog.Builder(this)
	            .setSingleChoiceItems(arrPages, m_nCurPage-1, new DialogInterface.OnClickListener() {
	                public void onClick(DialogInterface dialog, int which) {
	                	m_nCurPage = which+1;
						GetSearch();
	        	        dialog.cancel();
	               }
	            })
	            .show();
	    	}
	    	else if(m_nSortType == 3)	{	// 제목별 정렬
	    		int nTotalPage = m_nTotalTitleCount/20;
	    		int nMod = m_nTotalTitleCount%20;
	    		if(nMod > 0)
	    			nTotalPage++;
	    		String []arrPages = new String[nTotalPage];
	    		for(nCnt=0; nCnt<nTotalPage; nCnt++)
	    			arrPages[nCnt] = ""+(nCnt+1);
	    		new AlertDialog.Builder(this)
	            .setSingleChoiceItems(arrPages, m_nCurTitlePage-1, new DialogInterface.OnClickListener() {
	                public void onClick(DialogInterface dialog, int which) {
	                	m_nCurTitlePage = which+1;
						GetSearch();
	        	        dialog.cancel();
	               }
	            })
	            .show();
	    	}
		}
		else if(ntype == MyBookListItem.BTN_PRE)	{ // 이전 버튼 누름
	    	// Previous and next move the active sort's page counter by one and search again.
	    	if(m_nSortType == 2)	// 도서명 정렬
	    		m_nCurPage--;
	    	else if(m_nSortType == 3)	// 제목별 정렬
	    		m_nCurTitlePage--;
			GetSearch();
		}
		else if(ntype == MyBookListItem.BTN_NEXT)	{ // 다음 버튼 누름
	    	if(m_nSortType == 2)	// 도서명 정렬
	    		m_nCurPage++;
	    	else if(m_nSortType == 3)	// 제목별 정렬
	    		m_nCurTitlePage++;
			GetSearch();
		}
    }
    
    /**
     * Runs on the UI thread and reads the chosen book's rental and holding counts, which must both
     * be decimal integer strings. When all copies are out, for example 3 rented of 3 held, it
     * shows a message; otherwise it starts job 60.
     */
    void Lending() {	// 대출확인 및 대출 요청
		int nRentCount = 0;
		int nHoldCount = 0;
		shelfBasicData.shelfBookData book;
		if(m_nSortType == 2)	// 도서명
			book = m_arrBookList.get(m_nSelectBookIndex);
		else
			book = m_arrTitleList.get(m_nSelectBookIndex);
		nRentCount = Integer.parseInt(book.m_strRentalCount);
		nHoldCount = Integer.parseInt(book.m_strHoldingCount);
		if(nRentCount >= nHoldCount) {
			m_strMsg = "보유수량이 모두 대출되었습니다.\n원하시면 PC를 통해 예약해 주세요.";
            handler.sendMessage(Message.obtain(handler, 3));
		}
		else {
			m_watingDlg.setMessage("도서 대출중입니다....");
			m_nThreadType = 60;	// 대출
			Thread thread = new Thread(this);
			thread.start();
		}
    }
    
	void RealLending() {
		shelfBasicData.shelfBookData book;
		shelfBasicData.shelfEDBData item;
		if(m_nSelectBookIndex != -1) {
			item = m_shelf.m_arrLib.get(m_nLibraryIndex);
			if(m_nSortType == 2)	// 도서명
				book = m_arrBookList.get(m_nSelectBookIndex);
			else
				book = m_arrTitleList.get(m_nSelectBookIndex);
			try {
	            // Sends the book GUID as book_num, together with the entry's group code and user
	            // GUID, to the entry's m_strHostCappuccino host.
	            String strParam = "url_code=24&group_code="+item.m_strGroup+"&user_guid="+item.m_strUserGUID+"&flag=1&book_num="+book.m_strBookGUID;
	            byte []byParam = strParam.getBytes();
	            byte [] result = null;
	            result = BmsNetwork.getNetData("http://"+item.m_strHostCappuccino+"/lendingReturn.asp", byParam, item.m_strGUID.getBytes());
	            if(result.length == 0) {	// 검색결과 없음
	    			m_strMsg = "인터넷 연결 상태가 불안정 합니다.\n잠시 후 다시 시도해 주세요.";
	            	handler.sendMessage(Message.obtain(handler, 3));
	            }
	            else {
		    		String strRt = new String(result, "euc-kr");
		    		String strError = "";
		    		// Scans at most 12 records for an error_code pair; a later one overwrites an
		    		// earlier one.
		    		String []arrBookList = strRt.split(">");
		    		int nTotal = 12;
		    		if(arrBookList.length < 12)
		    			nTotal = arrBookList.length;
		    		for(int i=0; i<nTotal; i++) {
		    			String strBook = arrBookList[i];
		    			String []arrItem = strBook.split("@");
		    			for(int j=0; j<arrItem.length; j++) {
		    				String strBookItem = arrItem[j];
		    				String []arrTemp = strBookItem.split("=");
		    				String strTag = arrTemp[0];
		    				if(arrTemp.length == 2) {
		    					if(strTag.matches(".*error_code.*")) {				// 에러 코드
		    						strError = arrTemp[1];
		    					}
		    				}
		    			}
		    		}
		    		// Any non-empty error code counts as failure, and codes 1 to 6 each pick the
		    		// message that message 3 shows.
		    		if(strError.length() > 0) {
		    			m_bSuc = false;
		    			if(strError.compareToIgnoreCase("1") == 0)
		    				m_strMsg = "대출되는 책이 아닙니다.";			// 1 : 대출되는 책이 아닙니다.
		    			else if(strError.compareToIgnoreCase("2") == 0)
		    				m_strMsg = "이미 대출하신 책입니다.";			// 2 : 이미 대출하신 책입니다.
		    			else if(strError.compareToIgnoreCase("3") == 0)
		    				m_strMsg = "이미 예약하신 책입니다.";			// 3 : 이미 예약하신 책입니다.
		    			else if(strError.compareToIgnoreCase("4") == 0)
		    				m_strMsg = "대출받은 책의 권수가 대출한도를 초과하였습니다.";	// 4 : 대출받은 책의 권수가 대출한도를 초과하였습니다.
		    			else if(strError.compareToIgnoreCase("5") == 0)
		    				m_strMsg = "선택하신 책은 이미 다른 사용자에게 대출 되었습니다.";	// 5 : 선택하신 책은 이미 다른 사용자에게 대출 되었습니다.
		    			else if(strError.compareToIgnoreCase("6") == 0)
		    				m_strMsg = "먼저 예약하신 분이 있습니다.";				// 6 : 먼저 예약하신 분이 있습니다.
		            	handler.sendMessage(Message.obtain(handler, 3));
		    		}
		    		else {	// 성공
		    			// On success the entry's stored my-library books are cleared through
		    			// ClearMyLibraryBook, and message 6 then opens the lending list.
		    			m_bSuc = true;
		    			m_shelf.m_arrLib.get(m_nLibraryIndex).ClearMyLibraryBook();
		    		}
	            }
			} catch(Exception e) {
				m_strMsg = "인터넷 연결 상태가 불안정 합니다.\n잠시 후 다시 시도해 주세요.";
	        	handler.sendMessage(Message.obtain(handler, 3));
			}
    	}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(data != null) {
			if(resultCode == RESULT_OK) {
				boolean bGoStand = data.getBooleanExtra("gotostand", false);
				if(bGoStand) {
					if(m_watingDlg != null)
						m_watingDlg.dismiss();
			        Intent intent = new Intent();
			        intent.putExtra("gotostand", bGoStand);
			        setResult(RESULT_OK, intent);
			        finish();
				}
				else {
					boolean bGoShelf = data.getBooleanExtra("gotoshelf", false);
					if(bGoShelf) {
						if(m_watingDlg != null)
							m_watingDlg.dismiss();
				        Intent intent = new Intent();
				        intent.putExtra("gotoshelf", bGoShelf);
				        setResult(RESULT_OK, intent);
				        finish();
					}
					else {
						boolean bGoHome = data.getBooleanExtra("gotlibhome", false);
						if(bGoHome) {
							if(m_bSearch) {
								m_viewTitle.setText(m_shelf.m_arrLib.get(m_nLibraryIndex).m_strName);
					        	m_bSearch = false;
					        	m_txtNoSearchResult.setVisibility(View.GONE);
								m_list.setVisibility(View.GONE);
								m_viewTab.setVisibility(View.GONE);
								m_mainView.setVisibility(View.VISIBLE);
					            m_viewLibraryMain.setBackgroundResource(R.drawable.bg_home);
							}
						}
					}
				}
			}
		}
	}

}

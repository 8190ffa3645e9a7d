/*
 * Searches a book's text paragraphs for a typed key and lists each hit with its page, so the
 * reader can jump there. The book arrives in the "book" extra. The search runs on a new thread
 * started by the button or by the keyboard's search action. That thread posts messages to a
 * Handler, which shows progress, stores the key, list rows and hit positions on the book, and
 * refreshes the list. Tapping a row finishes the activity with the row's page in "selectpage",
 * plus the orientation.
 */
package com.belverel.xdfplus;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.belverel.util.xmlBasicData;
import com.belverel.util.xmlBookDataContainer;
import com.belverel.util.xmlParagraph;

import java.util.ArrayList;

public class xmlSearch extends Activity implements Runnable
{
	/**
	 * Bound to m_book.m_arrList, so rows already in that list show when the screen opens.
	 */
	MyPageListAdapter m_pageAdapter;
	public int[] m_nPages;
	xmlBook m_book;
	int m_nOrient;
	
	TextView m_txtNoSearchResult;
	
	public EditText m_searchText = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		setContentView(R.layout.xmlsearch);		
		Intent intent = getIntent();
		xmlBookDataContainer dc = ((xmlBookDataContainer) intent.getParcelableExtra("book"));
		m_book = dc.getData();
		
		// The adapter holds m_book.m_arrList itself, so the handler refills that list in place
		// instead of replacing it.
		m_pageAdapter = new MyPageListAdapter(this, R.layout.xmlcellpage,  m_book.m_arrList);
				
		ListView list = (ListView)findViewById(R.id.search_list);
		list.setOnItemClickListener(mItemClickListener);
        list.setAdapter(m_pageAdapter);      
        
		m_nOrient = intent.getIntExtra("orientation", Configuration.ORIENTATION_PORTRAIT);
		intent.getBooleanExtra("lock", false);
		
		// Orientation is always fixed here: landscape when the extra says so, otherwise portrait.
		if( m_nOrient == Configuration.ORIENTATION_LANDSCAPE ) {
			setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE );
		} else {
			setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_PORTRAIT );
		}	
		
		View btn = findViewById(R.id.search_btn);		
		btn.setOnClickListener(mClickListenter);		
		m_searchText = (EditText)findViewById(R.id.search_edit);
		// Prefills the box with the key the book stored from its last search.
		m_searchText.setText(m_book.m_strSearchKey);
		
		m_searchText = (EditText)findViewById(R.id.search_edit);
		m_searchText.setOnEditorActionListener(mEditorActionListener);
		
		m_txtNoSearchResult = (TextView)findViewById(R.id.txtNoSearch);
		// The no-result label stays hidden until a search returns no rows.
		m_txtNoSearchResult.setVisibility(View.GONE);
		
		m_watingDlg = new ProgressDialog(this);
		m_watingDlg.setMessage("검색 중입니다..");
		m_watingDlg.setIndeterminate(true);
		m_watingDlg.setCancelable(false);
	}

	void SetBook(xmlBook book)
	{
		m_book = book;
	}
	
	// Handles progress, result and error messages posted by the search thread
	ProgressDialog m_watingDlg;
    /**
     * Message codes: 0 shows the progress dialog, 1 ends a search, takes its results (msg.obj:
     * key, list rows, hits) and refreshes the list, 3 shows m_strMsg.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(android.os.Message msg) {
             switch(msg.what) {            
             case 0:				
            	 m_watingDlg.show();
                 break;
             case 1:
            	 m_watingDlg.hide();
            	 InputMethodManager imm= (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
            	 imm.hideSoftInputFromWindow(m_searchText.getWindowToken(), 0);
            	 
            	 Object[] result = (Object[])msg.obj;
            	 m_book.m_strSearchKey = (String)result[0];
            	 for( int nCnt=m_book.m_arrList.size()-1;nCnt>=0;nCnt--)
            	 {
            		 m_book.m_arrList.remove(nCnt);
            	 }
            	 m_book.m_arrList.addAll((ArrayList<MyPageListItem>)result[1]);
            	 // The page view reads this hit list together with m_strSearchKey to place
            	 // highlights, so both are set here from the same search.
            	 m_book.m_arrSearchList = (ArrayList<xmlBasicData.xmlSearchedData>)result[2];
            	 
            	 if( m_book.m_arrList.size()==0 )
            		 m_txtNoSearchResult.setVisibility(View.VISIBLE);
            	 else
            		 m_txtNoSearchResult.setVisibility(View.GONE);
            	 
            	 m_pageAdapter.notifyDataSetChanged();
                 break;     
             case 3:
            	 AlertDialog.Builder bld = new AlertDialog.Builder(xmlSearch.this);
		     	    // Shows m_strMsg, which the worker sets before posting code 3.
		     	    bld.setMessage(m_strMsg).setPositiveButton("확인", null).show();
				break;
            }
        }
    };
    
    String m_strMsg;
    TextView.OnEditorActionListener mEditorActionListener = new TextView.OnEditorActionListener() {		
		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {			
			// Only the keyboard's search action starts a search; other actions return false for
			// default handling.
			if(actionId==EditorInfo.IME_ACTION_SEARCH)
			{
				Search();
				return true;
			}
			return false;
		}
	};
	
    @Override
     public void run() {
    	RealSearch();
    }
    
	View.OnClickListener mClickListenter = new View.OnClickListener() {		
		@Override
		public void onClick(View v) {
			Search();
		}
	};	
	
	public void Search()
	{
		// Each call starts a new thread that runs RealSearch through run().
		Thread thread = new Thread(this);
        thread.start();
	}
	
	public void RealSearch()
	{
		String strSearchKey = m_searchText.getText().toString();
        // Keys shorter than two characters post code 3 with a warning instead of searching.
        if( strSearchKey.length()>= 2)
        {
        	handler.sendMessage(Message.obtain(handler, 0));
        	
        	// The key, the rows and the hits are built here and handed to the UI thread, which
        	// stores them on the book, so the page view can highlight matches with the same length.
        	ArrayList<MyPageListItem> arrList = new ArrayList<MyPageListItem>();
        	ArrayList<xmlBasicData.xmlSearchedData> arrSearchList = new ArrayList<xmlBasicData.xmlSearchedData>();
        	
        	int nKeyLen = strSearchKey.length();
        	for( int i=0;i<m_book.m_paragraphs.size();i++ )
    		{
    			xmlParagraph para = m_book.m_paragraphs.get(i);
    			if( para.IsImage() == false )
    			{		
    				// Tests every start offset with a case-insensitive compare, so overlapping
    				// matches each count: key "aa" in "aaa" gives hits at 0 and 1.
    				for( int j=0;j<para.m_contents.length();j++ )
					{
						int paraLen = para.m_contents.length();
						
						if( j+nKeyLen > paraLen )
							break;
						
						String s = para.m_contents.substring(j, j+nKeyLen);				
						if( s.compareToIgnoreCase(strSearchKey)==0)
						{
							// Preview text: the match plus up to 10 following characters
							int n = nKeyLen+10;
							// Example: with paragraph length 15, key length 3 and a hit at 8, n is
							// 13, clipped to 15-8 = 7, so the preview is characters 8 to 14.
							if( j+n > paraLen )
								n = paraLen - j;
													
							int nPageIndex = m_book.GetPageForParagraph(i);							

							// The returned record carries the line index that the loop below
							// compares against page start lines, and that the page view matches
							// for highlighting.
							xmlBasicData.xmlSearchedData st = para.GetLineFromTextIdx(j);
							// A paragraph split across pages: the hit goes to the last page that starts in it at or
							// before the hit's line.
							while( nPageIndex+1 < m_book.m_pages.size() && m_book.m_pages.get(nPageIndex+1).m_startParaIdx==i
									&& m_book.m_pages.get(nPageIndex+1).m_startLine<=st.m_nLineInx )
								nPageIndex++;
							st.m_nParagraph = i;
							st.m_nPage = nPageIndex;

							arrSearchList.add(st);
							// Each hit adds one row and one hit record in the same order, so list
							// positions and hit indexes line up.
							arrList.add(new MyPageListItem(para.m_contents.substring(j,j+n), nPageIndex ));
						}
					}
    			}
    		}
        	
        	// The results travel in msg.obj and are stored on the book only on the UI thread.
        	handler.sendMessage(Message.obtain(handler, 1, new Object[] { strSearchKey, arrList, arrSearchList }));
        }
        else
        {        	
        	m_strMsg = "검색어를 두 자 이상 입력하세요";
        	handler.sendMessage(Message.obtain(handler, 3));	        
        }
	}	
	
	
	AdapterView.OnItemClickListener mItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView parent, View view, int position, long id) {
			if( m_watingDlg != null )
				m_watingDlg.dismiss();				
			
			Intent intent = new Intent();
	        // Reads the book's list, which holds the rows of the last finished search.
	        intent.putExtra("selectpage", m_book.m_arrList.get(position).m_nPage );
	        intent.putExtra("orientation", m_nOrient );		        
	        setResult(RESULT_OK, intent);
			finish();
		}
	};	
}

/*
 * Lets the user browse one library's categories and open the book list for a chosen category.
 * onCreate unpacks the shared manager and library index from the launching Intent, then starts
 * this activity as a Runnable on a worker thread. run() calls GetCategoryList, which fetches and
 * parses the remote list and reports progress to the UI thread only through handler messages and a
 * posted Runnable. Navigation choices, both local and those returned by child activities, end this
 * activity with result extras for its caller.
 */
package com.belverel.xdfplus;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.belverel.util.BmsNetwork;
import com.belverel.util.shelfBasicData.shelfCategoryData;
import com.belverel.util.shelfBasicData.shelfEDBData;
import com.belverel.util.shelfEbdManager;
import com.belverel.util.shelfEbdMgrDataContainer;

import java.util.ArrayList;

public class shelfLibraryCategory extends Activity implements Runnable {

	/**
	 * Taken from the launching Intent's container and passed on, wrapped again, to every child
	 * activity.
	 */
	shelfEbdManager m_shelf;
	int				m_nLibraryIndex;
	/**
	 * 0 means the submenu is hidden and 1 means it is shown; the menu key toggles it and Back
	 * first closes it.
	 */
	int				m_nMode;
	RelativeLayout	m_submenu;
	
	/**
	 * Backs the adapter and is only changed on the UI thread, while m_arrCategoryList holds the
	 * parsed data and is indexed by click position.
	 */
	ArrayList<MyCategoryListItem> m_arrList;
	MyCateogryListAdapter m_categoryAdapter;
	
	String m_strMsg;
	//리스트에 표시할 분야명 목록
	ArrayList<shelfCategoryData> m_arrCategoryList; 
	//thread로 처리하기 위한 항목들
	ProgressDialog	m_watingDlg;
	/**
	 * Chooses the work that run() does; only 57 is handled.
	 */
	int				m_nThreadType;

	/**
	 * Runs on the UI thread: 0 shows the progress dialog, 1 refreshes the list and hides it, 3
	 * shows m_strMsg as a toast and hides it.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch(msg.what) {
			case 0:
				m_watingDlg.show();
				break;
			case 1:
				m_categoryAdapter.notifyDataSetChanged();
				m_watingDlg.hide();
				break;
			case 3:
				Toast.makeText(shelfLibraryCategory.this, m_strMsg, Toast.LENGTH_SHORT).show();
				m_watingDlg.hide();
				break;
			}
		}
	};
	
	AdapterView.OnItemClickListener mItemClickListener = new AdapterView.OnItemClickListener() {
		
		public void onItemClick(AdapterView parent, View view, int position, long id) {
			
			// The click position indexes m_arrCategoryList directly, so it must stay in the same
			// order as m_arrList.
			shelfCategoryData item = m_arrCategoryList.get(position);
			
			shelfEbdMgrDataContainer edc = new shelfEbdMgrDataContainer(m_shelf);
			Intent intent = new Intent(shelfLibraryCategory.this, shelfLibraryBookList.class);
			intent.putExtra("ebdmanager", edc);
			intent.putExtra("libraryindex", m_nLibraryIndex);
			intent.putExtra("booklisttype", "분야별도서");
			intent.putExtra("catecode", item.m_strCategoryCode);
			intent.putExtra("catename", item.m_strCategoryName);
			
			// Request code 106; whatever the book list returns is handled in onActivityResult.
			startActivityForResult(intent, 106);
			return;
		}
		
	};
	
	View.OnClickListener mClickListenter = new View.OnClickListener() {
		public void onClick(View v) {
			
			// The shelf and home buttons both return with gotlibhome, and the stand button returns
			// with gotostand.
			switch(v.getId()) {
			case R.id.menu_shelf:
			case R.id.menu_home:
				if(m_watingDlg != null)
					m_watingDlg.dismiss();
				
				Intent data = new Intent();
				data.putExtra("gotlibhome", true);
				setResult(RESULT_OK, data);
				finish();
				break;
			case R.id.menu_mylibrary:
				shelfEbdMgrDataContainer edc = new shelfEbdMgrDataContainer(m_shelf);
				Intent intent = new Intent(shelfLibraryCategory.this, shelfMyLibrary.class);
				intent.putExtra("ebdmanager", edc);
				intent.putExtra("libraryindex", m_nLibraryIndex);
				
				startActivityForResult(intent, 111);
				break;
			case R.id.menu_stand:
				if(m_watingDlg != null)
					m_watingDlg.dismiss();
				
				data = new Intent();
				data.putExtra("gotostand", true);
				setResult(RESULT_OK, data);
				finish();
				break;
			}
		}
	};

	/** Called when the activity is first created. */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.shelflibrarycategory);

		Intent intent = getIntent();
		// Without the container there is nothing to show, so the else branch cancels at once.
		shelfEbdMgrDataContainer dc = intent.getParcelableExtra("ebdmanager");
		// Defaults to -1 when the extra is absent.
		m_nLibraryIndex = intent.getIntExtra("libraryindex", -1);

		if (dc != null) {
			m_shelf = dc.getData();

			m_arrList = new ArrayList<MyCategoryListItem>();
			m_arrCategoryList = new ArrayList<shelfCategoryData>();

			m_nMode = 0;
			m_submenu = (RelativeLayout) findViewById(R.id.layout_submenu);
			m_submenu.setVisibility(View.GONE);

			m_categoryAdapter = new MyCateogryListAdapter(this, R.layout.shelfcellcategory, m_arrList);
			
			// At this point m_arrCategoryList has just been created, so this loop adds nothing;
			// rows arrive later from GetCategoryList.
			for(int k = 0; k < m_arrCategoryList.size(); k++) {
				shelfCategoryData category = m_arrCategoryList.get(k);
				m_arrList.add(new MyCategoryListItem(category.m_strCategoryName));
			}
			
			ListView list = (ListView) this.findViewById(R.id.list);
			list.setOnItemClickListener(mItemClickListener);
			list.setAdapter(m_categoryAdapter);

			this.findViewById(R.id.menu_shelf).setOnClickListener(mClickListenter);
			this.findViewById(R.id.menu_stand).setOnClickListener(mClickListenter);
			this.findViewById(R.id.menu_home).setOnClickListener(mClickListenter);
			this.findViewById(R.id.menu_mylibrary).setOnClickListener(mClickListenter);

			// The dialog must exist before the thread starts, because run() sends message 0 to
			// show it.
			m_watingDlg = new ProgressDialog(this);
			m_watingDlg.setMessage("분야 목록을 가져옵니다...");
			m_watingDlg.setIndeterminate(true);
			m_watingDlg.setCancelable(false);
			
			m_nThreadType = 57;
			Thread thread = new Thread(this);
			thread.start();
		} else {
			Intent data = new Intent();
			setResult(RESULT_CANCELED, data);
			finish();
		}
	}

	/**
	 * Used as a menu-key toggle for the custom submenu; returning false means no options menu is
	 * shown.
	 */
	public boolean onCreateOptionsMenu(Menu menu) {
		if (m_nMode == 0) {
			m_nMode = 1;
			m_submenu.setVisibility(View.VISIBLE);
		} else if (m_nMode == 1) {
			m_nMode = 0;
			m_submenu.setVisibility(View.GONE);
		}
		return false;
	}

	/**
	 * Back with the submenu open only closes it; otherwise the activity finishes with an empty OK
	 * result.
	 */
	public boolean onKeyUp(int keyCode, KeyEvent msg) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (m_nMode == 0) {
				if(m_watingDlg != null)
					m_watingDlg.dismiss();
				
				Intent data = new Intent();
				setResult(RESULT_OK, data);
				finish();
			}else if (m_nMode == 1) {
				m_nMode = 0;
				m_submenu.setVisibility(View.GONE);
			}
		}
		return false;
	}

	public void run() {
		if(m_nThreadType == 57) {
			// Messages are queued in order, so the dialog is shown before the list refresh
			// (message 1), which also follows any message 3 sent during the fetch.
			handler.sendMessage(Message.obtain(handler, 0));
			GetCategoryList();
			handler.sendMessage(Message.obtain(handler, 1));
		}
		return;
	}


	//분야 목록을 문서로부터 파싱하여 만들어낸다
	public void GetCategoryList(){
		String strRt;
		// Runs on the worker thread; any exception here, including a network failure, ends in the
		// catch branch's toast.
		shelfEDBData item = m_shelf.m_arrLib.get(m_nLibraryIndex);
		
		try {
			//cappuccino에 param전달
			String param = "url_code=22&group_code=";
			param += item.m_strGroup;
			String strURL =  "http://" + item.m_strHostCappuccino + "/categorylist.asp";
			byte[] byParam = param.getBytes();
			
			// The group code is sent as the POST-style parameter and the library's GUID goes along
			// as a separate byte array.
			byte[] rt = BmsNetwork.getNetData(strURL, byParam, item.m_strGUID.getBytes());
			
			// A reply of exactly ten bytes is not parsed and shows a message instead.
			if(rt.length != 10){
				strRt = new String(rt, "euc-kr");
				
				// Records end with '>', fields are split on '@', and each field is tag=value, so
				// "CATEGORY_ID=A1@CATEGORY_NAME=Art>" gives code A1 and name Art.
				String[] arrCateList = strRt.split(">");
				
				for(int i=0; i<arrCateList.length; i++ ){
					String strCate = arrCateList[i];
					shelfCategoryData cate = new shelfCategoryData();
					String[] arrItem = strCate.split("@");
					
					for(int j=0; j<arrItem.length; j++){
						
						String strCateItem = arrItem[j];
						String[] arrTemp = strCateItem.split("=");
						
						// Fields with no '=' or with more than one are skipped.
						if(arrTemp.length==2){
							String strTag = arrTemp[0];
							
							// The tag is matched by substring, so extra characters around
							// CATEGORY_ID or CATEGORY_NAME are allowed.
							if(strTag.matches(".*CATEGORY_ID.*"))
								cate.m_strCategoryCode = arrTemp[1];
							else if(strTag.matches(".*CATEGORY_NAME.*"))
								cate.m_strCategoryName = arrTemp[1];
						}
					}
					
					// Records without a category code, such as the empty text after the last '>',
					// are not added.
					if(cate.m_strCategoryCode.length()>0)
						m_arrCategoryList.add(cate);
				}
				
				// Row titles are built here on the worker thread and copied into m_arrList on the
				// UI thread.
				final ArrayList<MyCategoryListItem> arrList = new ArrayList<MyCategoryListItem>();
				for(int k = 0; k < m_arrCategoryList.size(); k++) {
					shelfCategoryData cate = m_arrCategoryList.get(k);
					arrList.add(new MyCategoryListItem(cate.m_strCategoryName));
				}
				// The adapter's list changes on the UI thread only, before message 1 notifies it.
				handler.post(new Runnable() {
					public void run() {
						m_arrList.addAll(arrList);
					}
				});
				
			}else{
				m_strMsg = "신규 등록된 책이 없습니다";
				handler.sendMessage(Message.obtain(handler, 3));
			}
			
		}catch(Exception e){
			// Any failure, whether in networking, decoding or parsing, shows the same retry
			// message.
			m_strMsg = "인터넷 연결 상태가 불안정 합니다." + '\n' + "잠시 후 다시 시도해 주세요.";
			handler.sendMessage(Message.obtain(handler, 3));
		}
		
	}
	
	
	/**
	 * Request codes are not checked; a gotostand, gotoshelf or gotlibhome flag from any child,
	 * taken in that order, is passed up and this activity also finishes.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(data != null && resultCode == RESULT_OK) {
			
			boolean bGoStand = data.getBooleanExtra("gotostand", false);

			if(bGoStand) {
				if(m_watingDlg != null)
					m_watingDlg.dismiss();
				
				Intent intent = new Intent();
				intent.putExtra("gotostand", bGoStand);
				setResult(RESULT_OK, intent);
				finish();
				
			} else {
				boolean bGoShelf = data.getBooleanExtra("gotoshelf", false);
				if(bGoShelf) {
					if(m_watingDlg != null)
						m_watingDlg.dismiss();
					
					Intent intent = new Intent();
					intent.putExtra("gotoshelf", bGoShelf);
					setResult(RESULT_OK, intent);
					finish();
				} else {
					boolean bGoHome = data.getBooleanExtra("gotlibhome", false);
					if(bGoHome) {
						if(m_watingDlg != null)
							m_watingDlg.dismiss();
						
						Intent intent = new Intent();
						intent.putExtra("gotlibhome", bGoHome);
						setResult(RESULT_OK, intent);
						finish();
					}
				}
			}
		}
		
		
	}

}

/*
 * Lists the visited ebook stores and libraries, logs in to the one the user taps, and opens its
 * book screen. onCreate unpacks the shared shelfEbdManager from the intent and builds one row per
 * m_arrVisit entry, resolving it to m_arrStore when its group code is "01" and to m_arrLib
 * otherwise. Network work runs on a background thread through run(), which picks login or refresh
 * by m_nThreadType. That thread reports to the UI thread with handler messages 0 (show progress),
 * 1 (finished) and 3 (toast m_strMsg and hide progress). Results from the child screens can close
 * this screen or mark a row logged out.
 */
package com.belverel.xdfplus;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.belverel.util.BmsNetwork;
import com.belverel.util.shelfBasicData;
import com.belverel.util.shelfBasicData.shelfEDBData;
import com.belverel.util.shelfBasicData.shelfEDBMiniData;
import com.belverel.util.shelfEbdManager;
import com.belverel.util.shelfEbdMgrDataContainer;

import java.util.ArrayList;

public class shelfVisit extends Activity implements Runnable
{
	/**
	 * Shared model passed in and out through shelfEbdMgrDataContainer; m_arrVisit indexes into its
	 * m_arrStore and m_arrLib lists.
	 */
	shelfEbdManager m_shelf;

	/**
	 * Row data in the same order as m_shelf.m_arrVisit, so a list position is also an m_arrVisit
	 * index.
	 */
	ArrayList<MyEbdListItem> m_arrList;
	MyEbdListAdapter m_ebdAdapter;

	ProgressDialog m_watingDlg;
	/**
	 * 51 selects login and 52 selects refresh in run(); it is set before each thread starts and
	 * read again by message 1.
	 */
	int m_nThreadType;
	
	/**
	 * Tapped row position, kept so the worker thread and later results know which visit entry and
	 * row to update.
	 */
	int m_nSelIndex;
	
	/**
	 * Text for message 3, written by the worker thread just before it sends that message.
	 */
	String m_strMsg;	
	
	/**
	 * Runs on the UI thread so the dialog, adapter and toasts are touched only there.
	 */
	Handler handler = new Handler()
	{
		public void handleMessage(Message msg)
		{
			switch(msg.what)
			{
				// Worker thread has started a request.
				case 0:
					m_watingDlg.show();
					
					break;
					
				// Sent after every refresh and after a successful login; a failed login sends only
				// message 3.
				case 1:
					m_watingDlg.hide();
					m_ebdAdapter.notifyDataSetChanged();
					
					// After a login, go on to the screen for the selected entry, as a tap on an
					// already logged-in row does.
					if(m_nThreadType == 51)//Login
					{
						shelfBasicData.shelfEDBMiniData visititem = m_shelf.m_arrVisit.get(m_nSelIndex);
						// Group "01" is a store, opened with request 106; libraries use 110 or 111
						// depending on the L&R flag set during login.
						if(visititem.m_strGroupCode.compareToIgnoreCase("01") == 0)
						{
							Intent intent = new Intent(shelfVisit.this, shelfStoreBookList.class);
							shelfEbdMgrDataContainer dc = new shelfEbdMgrDataContainer(m_shelf);
							intent.putExtra("ebdmanager", dc);
							intent.putExtra("storeindex", visititem.m_nIndex);								
							startActivityForResult(intent, 106);
						}
						else
						{
							if(m_shelf.m_arrLib.get(visititem.m_nIndex).m_bLandR == true)
							{
								Intent intent = new Intent(shelfVisit.this, shelfLibraryMain.class);
								shelfEbdMgrDataContainer dc = new shelfEbdMgrDataContainer(m_shelf);
								intent.putExtra("ebdmanager", dc);
								intent.putExtra("libraryindex", visititem.m_nIndex);							
								startActivityForResult(intent, 110);
							}
							else
							{
								Intent intent = new Intent(shelfVisit.this, shelfMyLibrary.class);
								shelfEbdMgrDataContainer dc = new shelfEbdMgrDataContainer(m_shelf);
								intent.putExtra("ebdmanager", dc);
								intent.putExtra("libraryindex", visititem.m_nIndex);							
								startActivityForResult(intent, 111);							
							}							
						}						
					}					
					
					break;	
					
				// Error path: the worker thread has already put the message text in m_strMsg.
				case 3:
				{
					Toast.makeText(shelfVisit.this, m_strMsg, Toast.LENGTH_SHORT).show();
					
					m_watingDlg.hide();					
				}
				break;						
			}
		}
	};
	
	@Override
    public void onCreate(Bundle savedInstanceState)
	{
        super.onCreate(savedInstanceState);
        
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.shelfvisit);
		
		// Without the manager there is nothing to list, so the screen returns RESULT_CANCELED at
		// once.
		shelfEbdMgrDataContainer dc = getIntent().getParcelableExtra("ebdmanager");		
		if(dc != null)
		{
			m_shelf = dc.getData();
			
			m_arrList = new ArrayList<MyEbdListItem>();
			MyEbdListItem listItem = null;	
			
			// Each visit entry holds a group code and an index into the store or library list that
			// the group selects.
			for(int i = 0; i < m_shelf.m_arrVisit.size(); i++)
			{
				shelfEDBMiniData visititem = m_shelf.m_arrVisit.get(i);
				
				if(visititem.m_strGroupCode.compareToIgnoreCase("01") == 0)
				{
					shelfEDBData ebd = m_shelf.m_arrStore.get(visititem.m_nIndex);
					
					listItem = new MyEbdListItem(ebd.m_strName, ebd.m_strWebURL, ebd.m_bLogin);
					m_arrList.add(listItem);
				}
				else
				{
					shelfEDBData ebd = m_shelf.m_arrLib.get(visititem.m_nIndex);
					
					listItem = new MyEbdListItem(ebd.m_strName, ebd.m_strWebURL, ebd.m_bLogin);
					m_arrList.add(listItem);
				}
			}
			
			m_ebdAdapter = new MyEbdListAdapter(this, R.layout.shelfcellebd, m_arrList);	
			
			ListView list = (ListView)findViewById(R.id.list);
			list.setOnItemClickListener(mItemClickListener);
			list.setAdapter(m_ebdAdapter);
				
			findViewById(R.id.menu_shelf).setOnClickListener(mClickListenter);			
			findViewById(R.id.menu_stand).setOnClickListener(mClickListenter);
			
	        // The dialog must exist before Refresh() or Login() runs, since both set its message
	        // and the handler shows it.
	        m_watingDlg = new ProgressDialog(this);  
		    m_watingDlg.setMessage("로그인 중입니다...");           
		    m_watingDlg.setIndeterminate(true);        
		    m_watingDlg.setCancelable(false);
		    
		    // An empty library list means the data was never loaded, so it is fetched from the
		    // server right away.
		    if(m_shelf.m_arrLib.size() == 0)
		    	Refresh();
		}
		else
		{
			Intent intent = new Intent();
			setResult(RESULT_CANCELED, intent);
			
			finish();
		}				
	}
	
	/**
	 * Entry point of the worker thread started by Refresh() or Login().
	 */
	public void run()
	{		
		if(m_nThreadType == 51)//Login
			RealLogin();
		else if(m_nThreadType == 52)//Refresh
			RealRefrash();
	}	
	
	/**
	 * Starts RealRefrash on a new thread; the progress text is set here, on the UI thread, before
	 * the thread begins.
	 */
	public void Refresh()
	{
		m_nThreadType = 52;
	    m_watingDlg.setMessage("도서관 리스트를 가져옵니다...");  	    

	    Thread thread = new Thread(this);
	    thread.start();
	}	
	
	/**
	 * Fetches the store and library list, parses it into m_shelf and rebuilds the rows. Message 1
	 * is sent at the end whether or not the fetch worked.
	 */
	public void RealRefrash()
	{
		handler.sendMessage(Message.obtain(handler, 0));
		
		try
		{
			byte[] byParam = "time=APP_GUID_PLACEHOLDER".getBytes();	
			byte[] result = BmsNetwork.getNetData("http://ebd.shelfservice.example/main/login_list.asp", byParam, null);
			
			// An empty reply is treated as a connection failure.
			if(result.length == 0)
			{
				m_strMsg = "인터넷 연결 상태가 불안정 합니다.\n잠시 후 다시 시도해 주세요.";
				handler.sendMessage(Message.obtain(handler, 3));
			}
			else
			{
				String strRt = new String(result, "euc-kr");
				
				// The literal reply "OFFLINE", compared case-insensitively, means the server
				// reports no connection.
				if(strRt.compareToIgnoreCase("OFFLINE") != 0)
				{
					// Refills the manager's lists, so the rows are rebuilt from the new
					// m_arrVisit.
					m_shelf.ParserEBD(strRt);
					
					final ArrayList<MyEbdListItem> arrList = new ArrayList<MyEbdListItem>();
					
					// Rows are first built in a local list so the worker thread does not touch the
					// adapter's list.
					for(int i = 0; i < m_shelf.m_arrVisit.size(); i++)
					{
						shelfEDBMiniData visititem = m_shelf.m_arrVisit.get(i);
						
						if(visititem.m_strGroupCode.compareToIgnoreCase("01") == 0)
						{
							shelfEDBData ebd = m_shelf.m_arrStore.get(visititem.m_nIndex);
							
							MyEbdListItem item = new MyEbdListItem(ebd.m_strName, ebd.m_strWebURL, ebd.m_bLogin);
							arrList.add(item);
						}
						else
						{
							shelfEDBData ebd = m_shelf.m_arrLib.get(visititem.m_nIndex);
							
							MyEbdListItem item = new MyEbdListItem(ebd.m_strName, ebd.m_strWebURL, ebd.m_bLogin);
							arrList.add(item);
						}
					}
					// The adapter's list changes on the UI thread only, before message 1 notifies it.
					handler.post(new Runnable()
					{
						public void run()
						{
							for(int nCnt = m_arrList.size() - 1; nCnt >= 0; nCnt--)
								m_arrList.remove(nCnt);
							m_arrList.addAll(arrList);
						}
					});
				}				
				else
				{
					m_strMsg = "인터넷 연결에 문제가 발생했습니다.\n인터넷 연결을 확인해 주세요";
					handler.sendMessage(Message.obtain(handler, 3));				
				}
			}			
		}
		catch (Exception e)
		{
			m_strMsg = "인터넷 연결 상태가 불안정 합니다.\n잠시 후 다시 시도해 주세요.";
			handler.sendMessage(Message.obtain(handler, 3));					
		}			
		
		// Also sent after an error; message 3 has already hidden the dialog by then, and notifying
		// an unchanged list is harmless.
		handler.sendMessage(Message.obtain(handler, 1));		
	}	
	
	/**
	 * Starts RealLogin on a new thread for the entry at m_nSelIndex, whose ID and password must
	 * already be stored on that entry.
	 */
	public void Login()
	{
		m_nThreadType = 51;
	    m_watingDlg.setMessage("로그인 중입니다...");  	    

	    Thread thread = new Thread(this);
	    thread.start();
	}
	
	/**
	 * Posts the stored ID and password to the entry's login URL, reads the user data from the
	 * reply and marks the entry logged in.
	 */
	public void RealLogin()
	{
		handler.sendMessage(Message.obtain(handler, 0));		
		
		shelfEDBMiniData visititem = m_shelf.m_arrVisit.get(m_nSelIndex);
		shelfEDBData ebd;
		if(visititem.m_strGroupCode.compareToIgnoreCase("01") == 0)
			ebd = m_shelf.m_arrStore.get(visititem.m_nIndex);
		else
			ebd = m_shelf.m_arrLib.get(visititem.m_nIndex);
		
		try
		{						
			String strParam;
			// Form body: ID, password, a fixed url_code of 00 and the entry's group.
			strParam = "id=" + ebd.m_strID + "&" + "pw=" + ebd.m_strPW +
					"&url_code=00&group_code=" + ebd.m_strGroup;
			
	//Parameters를 byte 배열로 만든다.
			byte[] byParam = strParam.getBytes();
			
			byte[] result = BmsNetwork.getNetData("http://" + ebd.m_strLoginURL, byParam, ebd.m_strGUID.getBytes());			
			
			if(result.length == 0)
			{
				m_strMsg = "인터넷 연결 상태가 불안정 합니다.\n잠시 후 다시 시도해 주세요.";
				handler.sendMessage(Message.obtain(handler, 3));
			}
			else
			{
				String strRt = new String(result, "euc-kr");	
				
				// Reply checks in order: "OFFLINE", then a reply starting with "NOUSER" for wrong
				// credentials. A reply shorter than six characters makes substring throw, and the
				// catch shows the connection message.
				if(strRt.compareToIgnoreCase("OFFLINE") == 0)
				{
					m_strMsg = "인터넷 연결에 문제가 발생했습니다.\n인터넷 연결을 확인해 주세요";
					handler.sendMessage(Message.obtain(handler, 3));
				}	
				else if(strRt.substring(0, 6).compareToIgnoreCase("NOUSER") == 0)
				{
					m_strMsg = "아이디나 비밀번호가 맞지 않습니다.";
					handler.sendMessage(Message.obtain(handler, 3));						
				}
				else
				{
					// The reply is "@"-separated tag=value pairs. For example "userguid=G@name=N"
					// splits into "userguid=G" and "name=N", which store G as the user GUID and N
					// as the user name.
					String arrItem[] = strRt.split("@");
					String strItem; 				
					for(int k = 0; k < arrItem.length; k++)
					{
						strItem = arrItem[k];
						
						String[] arrTemp = strItem.split("=");
						
						// Unknown tags are skipped; only userguid, name and cap_version are read.
						String strTag = arrTemp[0];
						if(strTag.compareToIgnoreCase("userguid") == 0)
						{
							if(visititem.m_strGroupCode.compareToIgnoreCase("01") == 0)
								m_shelf.m_arrStore.get(visititem.m_nIndex).m_strUserGUID = arrTemp[1];
							else
								m_shelf.m_arrLib.get(visititem.m_nIndex).m_strUserGUID = arrTemp[1];
						}
						else if(strTag.compareToIgnoreCase("name") == 0)
						{
							if(visititem.m_strGroupCode.compareToIgnoreCase("01") == 0)
								m_shelf.m_arrStore.get(visititem.m_nIndex).m_strUserName = arrTemp[1];
							else
								m_shelf.m_arrLib.get(visititem.m_nIndex).m_strUserName = arrTemp[1];
						}
						else if(strTag.compareToIgnoreCase("cap_version") == 0)
						{
							// An "L&R" capability sends this entry to shelfLibraryMain instead of
							// shelfMyLibrary.
							if(arrTemp[1].compareToIgnoreCase("L&R") == 0)
								m_shelf.m_arrLib.get(visititem.m_nIndex).m_bLandR = true;
						}
					}

					// Login counts as successful only when a non-empty userguid came back; a reply
					// without one falls to the connection message.
					if(visititem.m_strGroupCode.compareToIgnoreCase("01") == 0)
					{
						if(m_shelf.m_arrStore.get(visititem.m_nIndex).m_strUserGUID.length() > 0)
						{
							m_shelf.m_arrStore.get(visititem.m_nIndex).m_bLogin = true;
							
							// The row's flag is updated from the worker thread; the adapter is
							// notified when message 1 reaches the UI thread.
							m_arrList.get(m_nSelIndex).m_bLogin = true;
							
							// If auto login is on, the credentials are saved under group "01" for
							// stores or "03" for libraries, so later taps skip the login dialog.
							if(m_shelf.m_arrStore.get(visititem.m_nIndex).m_bAuto == true)
								m_shelf.AddAutoLogin("01", m_shelf.m_arrStore.get(visititem.m_nIndex).m_strGUID, 
										m_shelf.m_arrStore.get(visititem.m_nIndex).m_strID, m_shelf.m_arrStore.get(visititem.m_nIndex).m_strPW, visititem.m_nIndex);
							
							handler.sendMessage(Message.obtain(handler, 1));
						}
						else
						{
							m_strMsg = "인터넷 연결 상태가 불안정 합니다.\n잠시 후 다시 시도해 주세요.";
							handler.sendMessage(Message.obtain(handler, 3));					
						}
					}
					else
					{
						if(m_shelf.m_arrLib.get(visititem.m_nIndex).m_strUserGUID.length() > 0)
						{
							m_shelf.m_arrLib.get(visititem.m_nIndex).m_bLogin = true;
							
							m_arrList.get(m_nSelIndex).m_bLogin = true;
							
							if(m_shelf.m_arrLib.get(visititem.m_nIndex).m_bAuto == true)
								m_shelf.AddAutoLogin("03", m_shelf.m_arrLib.get(visititem.m_nIndex).m_strGUID, 
										m_shelf.m_arrLib.get(visititem.m_nIndex).m_strID, m_shelf.m_arrLib.get(visititem.m_nIndex).m_strPW, visititem.m_nIndex);
							
							handler.sendMessage(Message.obtain(handler, 1));
						}
						else
						{
							m_strMsg = "인터넷 연결 상태가 불안정 합니다.\n잠시 후 다시 시도해 주세요.";
							handler.sendMessage(Message.obtain(handler, 3));					
						}
					}			
				}
			}
		}
		catch (Exception e)
		{
			m_strMsg = "인터넷 연결 상태가 불안정 합니다.\n잠시 후 다시 시도해 주세요.";
			handler.sendMessage(Message.obtain(handler, 3));					
		}		
	}	

	//On Click Listener	
	AdapterView.OnItemClickListener mItemClickListener = new AdapterView.OnItemClickListener() 
	{
		// Logged-in entries open their screen at once. Otherwise the code uses saved auto-login
		// credentials, or asks for them in a dialog, and then calls Login().
		public void onItemClick(AdapterView parent, View view, int position, long id) 
		{
			m_nSelIndex = position;
			
			shelfEDBMiniData visititem = m_shelf.m_arrVisit.get(m_nSelIndex);
			shelfEDBData ebd;
			if(visititem.m_strGroupCode.compareToIgnoreCase("01") == 0)
				ebd = m_shelf.m_arrStore.get(visititem.m_nIndex);
			else
				ebd = m_shelf.m_arrLib.get(visititem.m_nIndex);
						
			if(ebd.m_bLogin == false)
			{
				// Looks up saved credentials by the visit entry's GUID; null means none were
				// saved.
				shelfEDBMiniData autoitem = m_shelf.IsAutoLogin(visititem.m_strGUID);
				if(autoitem == null)
				{
					// The dialog layout supplies ID and password fields and an auto-login
					// checkbox.
					final LinearLayout linear = (LinearLayout) View.inflate(shelfVisit.this, R.layout.shelflogin, null);

					new AlertDialog.Builder(shelfVisit.this).setView(linear).setPositiveButton("확인", new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int which)
						{			
							EditText txtid = (EditText) linear.findViewById(R.id.txt_id);
							EditText txtpw = (EditText) linear.findViewById(R.id.txt_pw);
							CheckBox auto = (CheckBox) linear.findViewById(R.id.auto_login);
							
							InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);					
							imm.hideSoftInputFromWindow(txtid.getWindowToken(), 0);
							imm.hideSoftInputFromWindow(txtpw.getWindowToken(), 0);
							
							// With an empty field only a toast is shown and no login starts.
							if(txtid.getText().toString().length() == 0)
							{
								Toast.makeText(shelfVisit.this, "아이디를 입력해 주세요.", Toast.LENGTH_SHORT).show();								
							}
							else if(txtpw.getText().toString().length() == 0)
							{
								Toast.makeText(shelfVisit.this, "비밀번호를 입력해 주세요.", Toast.LENGTH_SHORT).show();
							}
							else
							{
								// Re-read at confirm time from m_nSelIndex, which still holds this
								// tap's position.
								shelfEDBMiniData visititem = m_shelf.m_arrVisit.get(m_nSelIndex);
								
								if(visititem.m_strGroupCode.compareToIgnoreCase("01") == 0)
								{
									m_shelf.m_arrStore.get(visititem.m_nIndex).m_strID = txtid.getText() + "";
									m_shelf.m_arrStore.get(visititem.m_nIndex).m_strPW = txtpw.getText() + "";
									m_shelf.m_arrStore.get(visititem.m_nIndex).m_bAuto = auto.isChecked();
								}
								else
								{
									m_shelf.m_arrLib.get(visititem.m_nIndex).m_strID = txtid.getText() + "";
									m_shelf.m_arrLib.get(visititem.m_nIndex).m_strPW = txtpw.getText() + "";
									m_shelf.m_arrLib.get(visititem.m_nIndex).m_bAuto = auto.isChecked();
								}
								
								// Credentials and the auto flag are stored on the entry first,
								// because RealLogin reads them from there.
								Login();
							}									
						}
					}).setNegativeButton("취소", null).show();						
				}
				else
				{
					// Saved credentials are copied in and auto stays on, so a successful login
					// saves them again.
					if(visititem.m_strGroupCode.compareToIgnoreCase("01") == 0)
					{
						m_shelf.m_arrStore.get(visititem.m_nIndex).m_strID = autoitem.m_strID;
						m_shelf.m_arrStore.get(visititem.m_nIndex).m_strPW = autoitem.m_strPW;
						m_shelf.m_arrStore.get(visititem.m_nIndex).m_bAuto = true;
					}
					else
					{
						m_shelf.m_arrLib.get(visititem.m_nIndex).m_strID = autoitem.m_strID;
						m_shelf.m_arrLib.get(visititem.m_nIndex).m_strPW = autoitem.m_strPW;
						m_shelf.m_arrLib.get(visititem.m_nIndex).m_bAuto = true;
					}							
					
					Login();					
				}				
			}
			else
			{
				// Same routing as message 1: request 106 for stores, 110 for L&R libraries, 111
				// for other libraries.
				if(visititem.m_strGroupCode.compareToIgnoreCase("01") == 0)
				{				
					Intent intent = new Intent(shelfVisit.this, shelfStoreBookList.class);
					shelfEbdMgrDataContainer dc = new shelfEbdMgrDataContainer(m_shelf);
					intent.putExtra("ebdmanager", dc);
					intent.putExtra("storeindex", visititem.m_nIndex);								
					startActivityForResult(intent, 106);				
				}
				else
				{
					if(m_shelf.m_arrLib.get(visititem.m_nIndex).m_bLandR == true)
					{
						Intent intent = new Intent(shelfVisit.this, shelfLibraryMain.class);
						shelfEbdMgrDataContainer dc = new shelfEbdMgrDataContainer(m_shelf);
						intent.putExtra("ebdmanager", dc);
						intent.putExtra("libraryindex", visititem.m_nIndex);							
						startActivityForResult(intent, 110);
					}
					else
					{
						Intent intent = new Intent(shelfVisit.this, shelfMyLibrary.class);
						shelfEbdMgrDataContainer dc = new shelfEbdMgrDataContainer(m_shelf);
						intent.putExtra("ebdmanager", dc);
						intent.putExtra("libraryindex", visititem.m_nIndex);							
						startActivityForResult(intent, 111);							
					}
				}
			}
		}
	};		
	
	View.OnClickListener mClickListenter = new View.OnClickListener() 
	{
		public void onClick(View v)
		{
			switch(v.getId())
			{
				// Returns RESULT_OK with no extras, which sends the caller back to its shelf.
				case R.id.menu_shelf:
				{
					// The dialog is dismissed before finishing so it is not left attached to a
					// finished activity.
					if(m_watingDlg != null)
						m_watingDlg.dismiss();
					
					Intent intent = new Intent();
					setResult(RESULT_OK, intent);								
					
					finish();					
				}
				break;
				
				case R.id.menu_stand:
				{
					if(m_watingDlg != null)
						m_watingDlg.dismiss();
					
					Intent intent = new Intent();
					// gotostand asks the caller to switch to the stand view.
					intent.putExtra("gotostand", true);
					setResult(RESULT_OK, intent);								
					
					finish();
				}
				break;					
				
				default:
				break;					
			}
		}
	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		// A child that finishes without result data leaves this screen unchanged.
		if(data != null)
		{
			switch(requestCode)
			{
				case 106:
				case 111:
				case 110:
				{
					// A child can ask to go to the stand; this screen passes the request on to its
					// own caller and finishes.
					boolean bGoStand = data.getBooleanExtra("gotostand", false);
					if(bGoStand == true)
					{
						if(m_watingDlg != null)
							m_watingDlg.dismiss();
						
						Intent intent = new Intent();
						intent.putExtra("gotostand", bGoStand);
						setResult(RESULT_OK, intent);								
						
						finish();							
					}				
	
					// A logout inside the child clears the logged-in mark on the row that was
					// opened.
					boolean blogout = data.getBooleanExtra("logout", false);
					if(blogout == true)
					{
						m_arrList.get(m_nSelIndex).m_bLogin = false;
						m_ebdAdapter.notifyDataSetChanged();
					}
	
					// A child request for the shelf ends this screen with RESULT_OK and no extras.
					boolean bGoShelf = data.getBooleanExtra("gotoshelf", false);
					if(bGoShelf == true)
					{
						if(m_watingDlg != null)
							m_watingDlg.dismiss();
						
						Intent intent = new Intent();
						setResult(RESULT_OK, intent);								
						
						finish();
					}			
				}
				break;
				
				default:
				break;					
			}
		}			
	}	
}

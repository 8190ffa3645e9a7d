/*
 * Lists the books held in the book table and opens the one tapped in a reader chosen by its file
 * type, refusing a book whose end date sorts before the adapter's current date. The library and
 * store buttons fetch the directory of libraries and stores on a worker thread (run). run parses
 * the reply into m_shelf and signals the main-thread handler, which hides the wait dialog and then
 * either offers the list through SelectEbd or reports the failure. Choosing an entry records a
 * visit and opens shelfVisit with the manager's data.
 */
package com.belverel.xdfplus;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.belverel.util.BmsNetwork;
import com.belverel.util.shelfBasicData;
import com.belverel.util.shelfBasicData.shelfEDBData;
import com.belverel.util.shelfEbdManager;
import com.belverel.util.shelfEbdMgrDataContainer;
import com.belverel.xdfplus.reader.XDFReaderMainActivity;

import java.util.ArrayList;

/**
 * The start: the books held on the device, and the way to the libraries and stores.
 */
public class shelfMain extends Activity implements Runnable
{
	/**
	 * Shared by two threads: the worker thread parses the directory into it, and the main thread
	 * reads its lists and records visits.
	 */
	shelfEbdManager m_shelf;

	/**
	 * Kept parallel to m_arrPath, so entry i of each describes the same row and a list position
	 * indexes both; both must be cleared and added to together.
	 */
	ArrayList<MyBookListItem> m_arrList = new ArrayList<MyBookListItem>();
	ArrayList<String> m_arrPath = new ArrayList<String>();
	MyBookListAdapter m_bookAdapter;

	ProgressDialog m_watingDlg;
	String m_strGroup;		// "03" library, "01" store

	/**
	 * Created while the activity is constructed on the main thread, so messages sent from run are
	 * handled there. Message 3 means the fetch failed, and any other message (run sends 1) shows
	 * the choice.
	 */
	Handler handler = new Handler()
	{
		public void handleMessage(Message msg)
		{
			m_watingDlg.hide();
			if(msg.what == 3)
				Toast.makeText(shelfMain.this, "인터넷 연결 상태가 불안정 합니다.\n잠시 후 다시 시도해 주세요.", Toast.LENGTH_SHORT).show();
			else
				SelectEbd();
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.shelfmain);

		m_shelf = new shelfEbdManager(this);

		m_bookAdapter = new MyBookListAdapter(this, R.layout.shelfcellbook, m_arrList);
		ListView list = (ListView)findViewById(R.id.list);
		list.setAdapter(m_bookAdapter);
		list.setOnItemClickListener(mItemClickListener);

		findViewById(R.id.library_btn).setOnClickListener(mClickListenter);
		findViewById(R.id.store_btn).setOnClickListener(mClickListenter);
		findViewById(R.id.visit_btn).setOnClickListener(mClickListenter);

		// Because the dialog cannot be cancelled, it stays up until the handler hides it once run
		// ends, whether the fetch succeeded or failed.
		m_watingDlg = new ProgressDialog(this);
		m_watingDlg.setMessage("도서관 리스트를 가져옵니다...");
		m_watingDlg.setIndeterminate(true);
		m_watingDlg.setCancelable(false);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// Reloading on every resume picks up books that were added while another screen was in
		// front.
		LoadBook();
	}

	/**
	 * Lists the rows of the book table that the download screens fill.
	 */
	public void LoadBook()
	{
		m_arrList.clear();
		m_arrPath.clear();

		shelfDBHelperBook dbHelper = new shelfDBHelperBook(this);
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		// The column indexes read below follow the order of this select list.
		Cursor c = db.rawQuery("SELECT groupcode, userguid, bookguid, title, author, publisher, filetype, path, startdate, enddate FROM book", null);
		while(c.moveToNext())
		{
			shelfBasicData.shelfBookData book = new shelfBasicData.shelfBookData();
			book.m_strGroupCode = c.getString(0);
			book.m_strBookGUID = c.getString(2);
			book.m_strTitle = c.getString(3);
			book.m_strAuthor = c.getString(4);
			book.m_strPublisher = c.getString(5);
			book.m_strFileType = c.getString(6);
			book.m_strStartDate = c.getString(8);
			book.m_strEndDate = c.getString(9);
			m_arrList.add(new MyBookListItem(book, MyBookListItem.STAND_BOOK));
			m_arrPath.add(c.getString(7));
		}
		c.close();
		dbHelper.close();

		m_bookAdapter.ReloadServertime();
		m_bookAdapter.notifyDataSetChanged();
	}

	/**
	 * Runs on a worker thread started by the click listener, so it touches no views and reports
	 * only through handler.
	 */
	public void run()
	{
		try
		{
			// Posts fixed form data and decodes the reply as EUC-KR before parsing. An empty reply
			// is treated like a thrown exception and sends message 3.
			byte[] result = BmsNetwork.getNetData("http://ebd.shelfservice.example/main/login_list.asp", "time=APP_GUID_PLACEHOLDER".getBytes(), null);
			if(result.length == 0)
				throw new Exception();
			m_shelf.ParserEBD(new String(result, "euc-kr"));
			handler.sendEmptyMessage(1);
		}
		catch(Exception e)
		{
			handler.sendEmptyMessage(3);
		}
	}

	/**
	 * Offers the libraries or the stores; the chosen one is recorded as visited and the visit
	 * list opens, where the user signs in.
	 */
	public void SelectEbd()
	{
		// The group code set by the last button press picks the list: "03" gives the libraries and
		// any other code gives the stores.
		final ArrayList<shelfEDBData> arrEbd = m_strGroup.equals("03") ? m_shelf.m_arrLib : m_shelf.m_arrStore;
		String[] arrName = new String[arrEbd.size()];
		for(int i = 0; i < arrEbd.size(); i++)
			arrName[i] = arrEbd.get(i).m_strName;

		new AlertDialog.Builder(this).setItems(arrName, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// The dialog's item position is the entry's index in arrEbd, and it is stored with
				// the visit; the test shows visits keeping an index into the parsed lists.
				m_shelf.AddVisit(m_strGroup, arrEbd.get(which).m_strGUID, which);
				OpenVisit();
			}
		}).show();
	}

	public void OpenVisit()
	{
		Intent intent = new Intent(this, shelfVisit.class);
		// The manager is wrapped in a container so it can travel as an intent extra.
		intent.putExtra("ebdmanager", new shelfEbdMgrDataContainer(m_shelf));
		startActivity(intent);
	}

	View.OnClickListener mClickListenter = new View.OnClickListener()
	{
		public void onClick(View v)
		{
			// The visit button opens the visit list directly, without needing the directory.
			if(v.getId() == R.id.visit_btn)
			{
				OpenVisit();
				return;
			}
			m_strGroup = v.getId() == R.id.library_btn ? "03" : "01";
			// Only an empty library list triggers a fetch, whichever button was pressed. Once a
			// parse has filled it, both lists are used as they stand.
			if(m_shelf.m_arrLib.size() == 0)
			{
				m_watingDlg.show();
				// Each fetch runs on a new thread, while the modal wait dialog keeps further
				// presses away until the handler hides it.
				new Thread(shelfMain.this).start();
			}
			else
				SelectEbd();
		}
	};

	AdapterView.OnItemClickListener mItemClickListener = new AdapterView.OnItemClickListener()
	{
		public void onItemClick(AdapterView<?> parent, View view, int position, long id)
		{
			shelfBasicData.shelfBookData book = m_arrList.get(position).m_book;
			// The adapter marks a book expired by this same comparison.
			if(m_bookAdapter.m_strCurDate.compareToIgnoreCase(book.m_strEndDate) > 0)
			{
				Toast.makeText(shelfMain.this, "열람 기간이 만료된 책입니다.", Toast.LENGTH_SHORT).show();
				return;
			}
			// A file type of "olxb", in any letter case, opens xmlBookMain, and every other type
			// goes to the XDF reader. The extras carry the file's path and its title.
			Intent intent = new Intent(shelfMain.this, book.m_strFileType.compareToIgnoreCase("olxb") == 0 ? xmlBookMain.class : XDFReaderMainActivity.class);
			intent.putExtra("bookpath", m_arrPath.get(position));
			intent.putExtra("booktitle", book.m_strTitle);
			startActivity(intent);
		}
	};
}

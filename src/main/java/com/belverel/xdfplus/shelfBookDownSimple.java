/*
 * Downloads a lent e-book to external storage, checks it against a DRM server and records it in
 * the local book database. onCreate reads the book and account parcels from the launching intent,
 * fills the screen through Init, then starts a worker thread that runs MakeBook, which asks the
 * book server for a content address and hands it to DownBook. DownBook streams the file, verifies
 * it through CheckVaild (olxb or xdf branch), reports completion with DownSet, then inserts or
 * updates the book row. The worker thread never touches views: it sets the shared fields m_strMsg
 * and m_nCurPercent and posts message codes 0 to 3 to handler, which runs on the main thread.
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
import android.view.Window;
import android.widget.ImageView;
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

public class shelfBookDownSimple extends Activity implements Runnable{
	/**
	 * Result codes returned by CheckVaild, checkLibBook and checkLibBookOlxb; DownBook treats
	 * CERT_SUC as success and maps each other code to its own toast text.
	 */
	private static final int FILE_ERR = 101;			//전자책 다운로드 실패
	private static final int INTERNET_ERR = 102;		//인터넷 연결 끊김
	private static final int SERVER_ERR = 103;			//서버 연결에 실패  
	private static final int CERT_SUC = 104;			//성공
	private static final int EXIST_SEPARATED_BOOK = 105;//이미 다운로드한 책
	private static final int CERT_NO_REMAIN = 106;		//동시 열람 정원 초과 
	private static final int NO_LENT_BOOK = 107;		//대출한 책 없음
	
	/**
	 * Set to true by DownBook right before the file transfer starts; from then on the back key
	 * only shows a toast instead of closing the screen.
	 */
	boolean m_bDonwing;
	/**
	 * Written by the worker thread just before it posts code 3, so the handler's toast shows the
	 * text for that failure.
	 */
	String m_strMsg;
	/**
	 * Written by DownBook after each chunk and read by handler case 2 to move the progress bar and
	 * label.
	 */
	int m_nCurPercent;
	ImageView m_viewBookCover;
	ImageView m_viewBookType;
	TextView m_txtTitle;
	TextView m_txtAuthorPublisher;
	TextView m_txtDate;
	TextView m_txtPercent;
    ProgressDialog m_watingDlg; 
    shelfBasicData.shelfEDBData m_ebd;
    shelfBasicData.shelfBookData m_book;
    /**
     * Due date and time parsed from m_strEndDate in Init; MakeBook formats it into the end_time
     * request parameter.
     */
    Date m_endDate;
    ProgressBar m_progress;
    shelfDBHelperBook m_dbHelper;
    shelfDBHelperDeviceKey m_dbDeviceKey;
    /**
     * Starts empty in onCreate and is built once in MakeBook from the device identifier; it is
     * sent to the servers and also used as the key for Codec.decodeIpbook2.
     */
    String m_strDeviceKey;
    String m_strMac;
    //======================================================================
	/** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);  //타이틀바 없음 
        setContentView(R.layout.shelfbookdownsimple);
        
        //1.인텐트로 정보 받기
        Intent intent= getIntent();
        
        //2.객체 추출
        shelfBookDataContainer dc= (shelfBookDataContainer)intent.getParcelableExtra("book");
        shelfEbdDataContainer edc= (shelfEbdDataContainer)intent.getParcelableExtra("ebd");
        // A missing book or account parcel ends the screen with RESULT_CANCELED; the else branches
        // keep Init and the worker thread from running after finish.
        if(dc==null)
        {
        	//인텐드 정보 없음 
        	Intent resultIntent = new Intent();
        	setResult(RESULT_CANCELED,resultIntent);
        	finish();
        }
        else
        {
        	m_book= dc.getData();
        	if(edc== null)
        	{
        		//인텐드 정보 없음 
        		Intent resultIntent = new Intent();
        		setResult(RESULT_CANCELED,resultIntent);
        		finish();
        	}
        	else
        	{
        		m_ebd= edc.getData();
        		// Empty values make MakeBook fetch the device identifier and build the key on its
        		// first pass.
        		m_strDeviceKey="";
        		m_strMac="";
        		m_dbDeviceKey= new shelfDBHelperDeviceKey(this);
            	m_dbHelper= new shelfDBHelperBook(this);
        		m_nCurPercent=0;
                //3.대기 메시지 창
                m_watingDlg= new ProgressDialog(this);
                m_watingDlg.setMessage("책 파일 생성 중입니다...");
                m_watingDlg.setIndeterminate(true);
                // The dialog cannot be cancelled by the user; it is closed only by handler
                // messages or the back-key and success paths.
                m_watingDlg.setCancelable(false);
                //4.초기화 
                Init();
                //5.책만들기 스레드 실행
        		Thread thread= new Thread(this);
        		thread.start();
        	}
        }
    }
    //================================================================================
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
    	// Back is ignored while a download is in progress; otherwise the screen closes with
    	// RESULT_OK but without the bookdown extra that the success and failure paths add.
    	if(keyCode == KeyEvent.KEYCODE_BACK)
	    {
    		if(m_bDonwing)
    		{
    			//다운로드 중일 때는 나가지 못한다.
    			m_strMsg = "책 파일 다운로드 중입니다...";
    			Toast.makeText(this, m_strMsg, Toast.LENGTH_LONG).show();
    		}
    		else
    		{
    			if(m_watingDlg!=null)
	    		{
	    			m_watingDlg.dismiss();
	    		}
	    		//	정상적으로 취소 
				// 이 코드는 requestCode, resultCode로 구별할 수 있음  
				Intent intent = new Intent();  //인텐트를 이용해서 넘김
				setResult(RESULT_OK,intent);   //결과 코드 , 인텐트
				finish(); //호출한 액티비티로 복귀	 				
    		}
	    }
    	
    	// Returns false for every key, including a back press it has handled.
    	return false;
   	}
    
    //==============================================================
    public void Init()
    {
    	m_txtTitle= (TextView)findViewById(R.id.down_book_title);
    	m_txtAuthorPublisher= (TextView)findViewById(R.id.down_book_author_publisher);
    	m_txtDate= (TextView)findViewById(R.id.down_book_getdate);
        m_viewBookCover= (ImageView)findViewById(R.id.img_bookcover);
        m_viewBookType= (ImageView)findViewById(R.id.img_booktype);
        TextView txtViewPeriod= (TextView)findViewById(R.id.txt_view_period);
        // Clears hours, minutes and seconds so the day count compares whole days.
        Date nowDay= new Date();
        nowDay.setHours(0); 
        nowDay.setMinutes(0);
        nowDay.setSeconds(0);
        // m_strEndDate is read as fixed positions of a "yyyy-MM-dd HH:mm" string: year at 0-4,
        // month 5-7, day 8-10, hour 11-13 and minutes from 14 to the end.
        int nYear= Integer.parseInt(m_book.m_strEndDate.substring(0,4));
        int nMonth= Integer.parseInt(m_book.m_strEndDate.substring(5,7));
        int nDay= Integer.parseInt(m_book.m_strEndDate.substring(8,10));
        // The Date constructor takes the year minus 1900 and a zero-based month, hence the
        // subtraction and the pre-decrement.
        Date expiredDay= new Date(nYear-1900, --nMonth, nDay);
        // The millisecond difference is divided as a long before becoming a double, so it
        // truncates: a due date three days after today gives (3*86400000+1000)/86400000 = 3.
        double fdiff= (expiredDay.getTime()+1000 - nowDay.getTime())/(1000*24*60*60);
        int nDiffDay= (int)Math.round(fdiff);
        
        txtViewPeriod.setText("남은 열람 기간 : "+nDiffDay+"일");
        String ext= Environment.getExternalStorageState();
		String strSub= "/xdfcover";
		// When storage is not mounted the path starts with "unmounted", so no cover file is found.
		String strSDPath= "unmounted";//sdcard 상태 값 
		if(ext.equals(Environment.MEDIA_MOUNTED))
			strSDPath= Environment.getExternalStorageDirectory().getAbsolutePath();
	    
		// Cover path is the storage root, /xdfcover/, the book GUID and "_low";
		// BitmapFactory.decodeFile returns null when it cannot decode the file, leaving the cover
		// empty.
		String strFullPath= strSDPath+strSub+"/"+m_book.m_strBookGUID+"_low";
	    Bitmap bitmap= BitmapFactory.decodeFile(strFullPath);
	    m_viewBookCover.setImageBitmap(bitmap);
	    // Compared ignoring case; olxb gets the XML icon and every other type the XDF icon.
	    if(m_book.m_strFileType.compareToIgnoreCase("olxb")==0)
	    	m_viewBookType.setImageResource(R.drawable.book_xml);
	    else
	    	m_viewBookType.setImageResource(R.drawable.book_xdf);
        m_txtTitle.setText(m_book.m_strTitle);
    	m_txtAuthorPublisher.setText(m_book.m_strAuthor+" / "+m_book.m_strPublisher);
    	// substring(0,10) keeps only the date part of both the lending and return timestamps.
    	m_txtDate.setText("대출일 : "+m_book.m_strStartDate.substring(0,10)+" / 반납일 : "+m_book.m_strEndDate.substring(0,10));
    	// Calendar months are zero-based, so the month is decremented before set.
    	int nCalMonth= Integer.parseInt(m_book.m_strEndDate.substring(5,7));
    	//Calendar의 월은 0부터 시작한다
    	nCalMonth--;
    	Calendar c= Calendar.getInstance();
    	// This set takes year, month, day, hour of day and minute; seconds and milliseconds keep
    	// the values from getInstance.
    	c.set(Integer.parseInt(m_book.m_strEndDate.substring(0,4)), nCalMonth, Integer.parseInt(m_book.m_strEndDate.substring(8,10)),
    			Integer.parseInt(m_book.m_strEndDate.substring(11,13)), Integer.parseInt(m_book.m_strEndDate.substring(14)));
    	m_endDate= c.getTime();
    	m_progress= (ProgressBar)findViewById(R.id.library_nodown_progress);
    	m_txtPercent= (TextView)findViewById(R.id.library_nodown_percent);
    }
    //==============================================================
	@Override
	public void run() {
		MakeBook();
	}
	
	public void MakeBook() 
	{
		// Code 0 makes the handler show the waiting dialog on the main thread.
		handler.sendMessage(Message.obtain(handler, 0));//다운로드 시작전
		
		//1.검증을 시작한다.
		if(m_strMac.length()==0)
		{
			// The identifier is fetched only when m_strMac is still empty, so a repeated run
			// reuses it.
			WifiManager wifi = (WifiManager)getSystemService(Context.WIFI_SERVICE);
			m_strMac= deviceUtil.GetIdentifier(wifi, m_dbDeviceKey);
		}
		
		if(m_strDeviceKey.length()==0)
			m_strDeviceKey= "cc081010"+m_strMac+"784f4c02301605110592";
		// Cleared because checkLibBookOlxb appends padding zeros onto this field before building
		// the library id.
		m_book.m_strLibId= "";
         
		// The same pattern formats both start_time (now) and end_time (m_endDate).
		SimpleDateFormat formatter = new SimpleDateFormat ( "yyyyMMddhhmm", Locale.KOREA);
		String strNow= formatter.format(new Date());
	//=========================================================================================================
		try
		{
			String strParam= "user_id="+m_ebd.m_strID;
			strParam+="&user_pw="+m_ebd.m_strPW;
			strParam+="&url_code=03";
			strParam+="&group_code="+m_ebd.m_strGroup;
			strParam+="&user_guid="+m_ebd.m_strUserGUID;
			strParam+="&book_guid="+m_book.m_strBookGUID;
			strParam+="&iphone_key="+m_strDeviceKey;
			strParam+="&iphone_mac="+m_strMac;
			strParam+="&start_time="+strNow;
			strParam+="&end_time="+formatter.format(m_endDate);
			strParam+="&file_type="+m_book.m_strFileType;
	        byte[] byParam= strParam.getBytes();
	        byte[] result= BmsNetwork.getNetData("http://"+m_ebd.m_strBookDownURL, byParam, (m_ebd.m_strGUID).getBytes());
	        // An empty reply from BmsNetwork.getNetData is treated as a lost connection.
	        if(result.length ==0)
	        {
	        	//연결이 안되었습니다.
	        	m_strMsg= "인터넷 연결 상태가 불안정 합니다.\n잠시 후 다시 시도해 주세요.";
	        	handler.sendMessage(Message.obtain(handler, 3));
	        }
	        else
	        {
		        String strRt= new String(result, "euc-kr");
		        if(strRt.length()==0)
		        {
		        	m_strMsg= "인터넷 연결 상태가 불안정 합니다.\n잠시 후 다시 시도해 주세요.";
		        	handler.sendMessage(Message.obtain(handler, 3));
		        }
		        else if(strRt.matches(".*FAIL_BOOK_INFO.*") || strRt.matches(".*NO_USER.*") || 
		        		strRt.matches(".*NO_INFO.*") || strRt.matches(".*ERRBOOK.*") || strRt.matches(".*OLXBNOTFOUND.*")
		    			) 
		        {
		        	m_strMsg= "책 정보가 없습니다.";
		            handler.sendMessage(Message.obtain(handler, 3));
		        }
		        else if(strRt.matches(".* FAIL_OTHER_PC_UNLIMITED_DOWN.*")||strRt.matches(".*FAIL_PC_READ.*")||strRt.matches(".*FAIL_OTHER_PC_DOWN.*")||
		        		strRt.matches(".*FAIL_PC_DOWN.*")) 
		        {
		        	//---다운로드 하지 못할 경우 ---------------------------------------------------------------------------------------------------------------------
		        	m_strMsg= "다른 기기에서 다운로드 된 책입니다.";
		            handler.sendMessage(Message.obtain(handler, 3));
		        }
		        else		
		        {
		        	//여기까지 오면 정상적으로 다운로드 가능한 책이다. 
		    		handler.sendMessage(Message.obtain(handler, 1));

		        	// Any other reply is taken as the content address.
		        	DownBook(strRt);
		        }
	        }//if(result.length ==0) 
		}
		catch(Exception e)
		{
        	// Any exception, including a failed euc-kr decode, ends with the connection message
        	// through code 3.
        	m_strMsg= "인터넷 연결 상태가 불안정 합니다.\n잠시 후 다시 시도해 주세요.";
        	handler.sendMessage(Message.obtain(handler, 3));
		}//try
		//============================================================================
	}//MakeBook()
	
	void DownBook(String strBookURL)
	{//서버에서 컨텐츠 주소 정보를 획득 했으므로 이제 다운로드를 시작한다.
		// From here every path finishes the activity, either directly on success or through
		// handler code 3.
		m_bDonwing= true;//끝나면 어느 경우든 화면을 닫는다.
		String ext= Environment.getExternalStorageState();
		String strSub= "/bookfile";
		String strSDPath= "unmounted";//sdcard 상태 값 
		if(ext.equals(Environment.MEDIA_MOUNTED))
			strSDPath= Environment.getExternalStorageDirectory().getAbsolutePath();
		// mkdir creates the book folder when missing; its return value is not checked.
		new File(strSDPath+strSub).mkdir();
        //---전자책 파일 생성 -----------------------------------------------------------------------------------------------------------------------------------
		String strFullPath= strSDPath+strSub+"/"+m_book.m_strBookGUID+m_ebd.m_strUserGUID;
		File file= new File(strFullPath);
		// A previous copy is removed so the new download starts from an empty file.
		if(file.exists())
			file.delete();
		
		//---서버로 부터 파일을 다운 로드 한다--------------------------------------------------------------------------------------------------------------------------
		try
		{
			URL url=null;
			HttpURLConnection conn=null;
			url= new URL("http://"+strBookURL);
			conn= (HttpURLConnection)url.openConnection();
			// len is one percent of the content length: for 2,000,000 bytes len is 20,000, and
			// after 500,000 bytes read m_nCurPercent is 25. An unknown length of -1 gives len 0,
			// and the percent then stays unchanged.
			int len= conn.getContentLength()/100;
			// Reads in chunks of up to 100 KB.
			byte[] raster = new byte[100*1024];
			InputStream is = conn.getInputStream();
			FileOutputStream fos = new FileOutputStream(file);
			
			int nTotalRead=0;
			int nRead=0;
			while(true)
			{
				nRead= is.read(raster);
				// Ends on end of stream (-1) or on a zero-length read.
				if(nRead==-1 || nRead==0)
					break;
				fos.write(raster,0,nRead);
				nTotalRead+=nRead;
				if(len>0)
					m_nCurPercent= nTotalRead/len;
				// A progress update is posted after every chunk.
				handler.sendMessage(Message.obtain(handler, 2));				
				
			}//while(true) 
			is.close();
			fos.close();
			conn.disconnect();
        	//생성된 파일을 파일 타입별로 검증한다.
			int nRet= CheckVaild(strFullPath);
			if(nRet==CERT_SUC) 
			{//성공했을 경우 폼에 적용한다
				// The server is told the download finished; the database is touched only when
				// DownSet returns true.
				if(DownSet()) //다운로드 완료 설정 
				{
					//데이타베이스 에입력한다
					m_dbHelper = new shelfDBHelperBook(this);//DB 인스탄스 생성
					SQLiteDatabase db = m_dbHelper.getWritableDatabase();
					String strQurery= "SELECT * FROM book WHERE bookguid=? and userguid=?";
					// One row per book and user pair: a new pair gets a full insert, an existing
					// pair only gets its enddate updated.
					Cursor cursor= db.rawQuery(strQurery, new String[]{String.valueOf(m_book.m_strBookGUID), String.valueOf(m_ebd.m_strUserGUID)});
					if(cursor.getCount()==0)
					{
						//없는 경우 insert
						ContentValues row= new ContentValues();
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
						db.insert("book", null,  row);
					}
	                else
	                {
	                	//update 
	                	String strUpdateQuery="UPDATE  book set enddate = ? WHERE bookguid=? and userguid=?";
						db.execSQL(strUpdateQuery, new Object[]{String.valueOf(m_book.m_strEndDate), String.valueOf(m_book.m_strBookGUID), String.valueOf(m_ebd.m_strUserGUID)});
	                }
					//-----------------------------
					cursor.close();
					m_dbHelper.close();
					// Marks the in-memory book as downloaded before the result is returned.
					m_book.m_strDownFlag = "Y";
		        	if(m_watingDlg!=null)
		    		{
		    			m_watingDlg.dismiss();
		    		}
					// Success returns RESULT_OK with bookdown set to true.
					Intent intent = new Intent();
					intent.putExtra("bookdown", true);
					setResult(RESULT_OK,intent);
					finish();
				}
				else 
				{
					//파일 삭제하고 실패를 넘긴다.
					new File(strFullPath).delete();
					//인터넷 서재에 연결할 수 없습니다.
					m_strMsg= "인터넷 서재에 연결할 수 없습니다.";
					handler.sendMessage(Message.obtain(handler, 3));
				}
			}
			else 
			{
				if(nRet==FILE_ERR)
				{
					m_strMsg= "전자책 다운로드에 실패하였습니다.";
				}
				else if(nRet==INTERNET_ERR)
				{
					m_strMsg= "인터넷 연결이 끊어졌습니다.";
				}
				else if(nRet==SERVER_ERR)
				{
					m_strMsg= "인터넷 서재에 연결할 수 없습니다.";
				}
				else if(nRet==EXIST_SEPARATED_BOOK)
				{
					m_strMsg= "책을 이미 다운로드 하셨습니다.";
				}
				else if(nRet==CERT_NO_REMAIN)
				{
					m_strMsg= "동시 열람 정원이 초과되었습니다.";
				}
				else if(nRet==NO_LENT_BOOK)
				{
					m_strMsg= "대출하신 책이 없습니다.";
				}
				
				handler.sendMessage(Message.obtain(handler, 3));
			}
		}//try
		catch(Exception e)
		{
			// Any exception during transfer, verification or the database work ends with the
			// download-failed message.
			m_strMsg= "전자책 다운로드에 실패하였습니다.";
			handler.sendMessage(Message.obtain(handler, 3));				
		}
	}//DownBook(String strBookURL)
	//=============================================
	Handler handler= new Handler(){
		@Override
		public void handleMessage(Message msg)
		{
			switch(msg.what)
			{
    		case 0:
    			//대기창 띄우기
    			m_watingDlg.show();
    			break;
    		case 1:
    			//대기창 끄기
    			m_watingDlg.hide();
                break;
    		case 2:
    			m_progress.setProgress(m_nCurPercent);
    			m_txtPercent.setText(String.format("%d%%", m_nCurPercent));
    			break;
    		// Every failure path ends here: toast, dialog dismissed, and the screen finished with
    		// RESULT_OK and bookdown set to true, the same extra the success path sets.
    		case 3:
    			{
    				m_watingDlg.hide();
		    		Toast.makeText(shelfBookDownSimple.this, m_strMsg, Toast.LENGTH_LONG).show();
		    		if(m_watingDlg!=null)
		    		{
		    			m_watingDlg.dismiss();
		    		}
		    		Intent intent = new Intent();
		    		intent.putExtra("bookdown", true);
		    		setResult(RESULT_OK,intent);
		    		finish();
    			}
	    		break;
			}            
		}
	};
	
	//==============================================================================================
	
	public int CheckVaild(String strBookPath)
	{
		// The olxb type, compared ignoring case, uses the olxb check; every other type is checked
		// as an XDF file.
		int nRet=0;
		
		//1.파일 정보를 알아낸다.
		if(m_book.m_strFileType.compareToIgnoreCase("olxb")==0)
		{
			//a.olxb를 읽는다.
			nRet= checkLibBookOlxb(strBookPath);
		}
		else
		{
			//a.xdf정보를 읽는다.
			nRet= checkLibBook(strBookPath);
		}
		return nRet;
	}
	
	public int checkLibBookOlxb(String strBookFile)
	{  
		 String strCode= "";      
		 RandomAccessFile xbook;
		 // Only the first 25 bytes of the file are read; they are decoded in place with the device
		 // key, then read as UTF-8.
		 byte []buff= new byte[25];
	     try
	     {
	    	 xbook= new RandomAccessFile(strBookFile, "r");
	    	 xbook.read(buff);
	    	 xbook.close();
	         //복호화 한다
	    	 Codec.decodeIpbook2(buff, 25, m_strDeviceKey.getBytes(), m_strDeviceKey.length());
	    	 strCode= new String(buff, "utf-8");
         } 
         catch(Exception e) 
         {
        	 return  FILE_ERR;
         } 
	    //----------------------------------------------------------------------------------------
	    try
        {
	    	 String strParam= "library_id=";
	    	 // Bytes 3 and 4 of the decoded header form an unsigned big-endian number, e.g. 0x01
	    	 // and 0x2C give 300.
	    	 int nValue= (buff[3]&0xff)*256;
	    	 nValue+= (buff[4]&0xff);
	    	 String strValue= String.format("%d", nValue);
	    	 // Zeros are appended until the number would fill five digits: "300" adds "00", so the
	    	 // id becomes the first three header characters, "00", then "300".
	    	 for(int i=strValue.length(); i<5; i++)
	    		 m_book.m_strLibId+="0";
	    	 m_book.m_strLibId= strCode.substring(0,3)+m_book.m_strLibId+strValue;
	         //4.책 번호를 얻는다.
	         m_book.m_strBookNum = strCode.substring(14,24);
	         strParam+= m_book.m_strLibId+"&book_num="+m_book.m_strBookNum+"&iphone_key="+m_strDeviceKey;
	         
	         //5.서버로 검증한다.
	         strParam+= "&lending_date="+m_book.m_strStartDate+"&expire_date="+m_book.m_strEndDate;
	         byte[] byParam= strParam.getBytes();
	         byte[] result= BmsNetwork.getNetData("http://drm-host.example/epml_b2b_drm/iphoneDRM/verify.asp", byParam, null);
	         if(result.length==0)
	         {
	        	 return INTERNET_ERR;
	         }
	         else
	         {
	        	 String strRt= new String(result, "euc-kr");
	        	 // Replies are compared whole and ignoring case: OFFLINE and ERROR map to the
	        	 // network and server codes, YES to success, EXIST and NOMORE to their codes, and
	        	 // any other reply to NO_LENT_BOOK.
	        	 if(strRt.compareToIgnoreCase("OFFLINE")==0)
	        	 {
	        		 //인터넷 연결 상태가 불안정합니다.
	        		 return INTERNET_ERR;
	        	 }
	        	 if(strRt.compareToIgnoreCase("ERROR")==0)
	        	 {
	        		 return SERVER_ERR;
	        	 }
	        	 else if(strRt.compareToIgnoreCase("YES")==0)
	        	 {
	        		 return CERT_SUC;
	        	 }
	        	 else if(strRt.compareToIgnoreCase("EXIST")==0)
	        	 {
	        		 return EXIST_SEPARATED_BOOK;
	        	 }
	        	 else if(strRt.compareToIgnoreCase("NOMORE")==0)
	        	 {
	        		 return CERT_NO_REMAIN;
	        	 }
	        	 else
	        	 {
	        		 return NO_LENT_BOOK;
	        	 }
	         }
        }
        catch(Exception ex)
        {
       	 // Exceptions here, including a header too short for the substrings, are reported as
       	 // INTERNET_ERR.
       	 return INTERNET_ERR;
        }
   }
	
	public int checkLibBook(String strBookFile)
   {     
       RandomAccessFile xdf;
       try
       {
    	   xdf= new RandomAccessFile(strBookFile, "r");
       }
       catch(Exception e)
       {
    	   // A file that cannot be opened is reported as FILE_ERR before any parsing.
    	   return FILE_ERR;
       }
       try
       {
	       byte[] buff= new byte[16];
	       xdf.read(buff);
	       String strInfo= new String(buff, "utf-8");
	       // The first 16 bytes must match the version header exactly.
	       if(!Arrays.equals(buff, "XDF Version 1.01".getBytes()))
	       {
	    	   xdf.close();
	    	   return FILE_ERR;
	       }
           // Offset 18 starts 36 bytes that Codec.codec decodes with no key; the result,
           // byXDFGUID, is the key for the mark list and the DRM block.
           xdf.seek(18);
           buff= new byte[36];
           xdf.read(buff);
		   byte[] byXDFGUID= Codec.codec(buff, 36, null);
    	   strInfo= new String(byXDFGUID);
    	   //------Mark List-----
           byte onebyte;
           // The mark count is one unsigned byte, so a read of -3 becomes 253; each mark takes 5
           // bytes.
           onebyte= xdf.readByte();
           int nMarkCnt=onebyte;
           if(onebyte<0)
               nMarkCnt=(256+onebyte);

           int nBlockSize= nMarkCnt*5;
           buff = new byte[nBlockSize];
           xdf.read(buff);
           //마크 목록 복호화
           buff= Codec.codec(buff, nBlockSize, byXDFGUID);
		   //-------------
           int nDRM_POSITION=0;
           int nCodeOffset=0;
           byte Markcode;
           //구분자 읽기
           for(int i=0; i<nMarkCnt; i++)
           {
               // Each mark is one code byte followed by a 4-byte little-endian offset read with
               // makeInt.
               Markcode = buff[nCodeOffset];
               nCodeOffset++;
               int lunMarkOffset = makeInt(buff,nCodeOffset);
               nCodeOffset+=4;
               // An odd offset rejects the whole file.
               if (lunMarkOffset % 2 == 1)
               {
            	   xdf.close();
            	   return FILE_ERR;
               }
               // A mark with code byte -71 gives the DRM block offset; if several match, the last
               // one wins, and if none does the offset stays 0.
               if (Markcode == -71)// Digital Right
            	   nDRM_POSITION= lunMarkOffset;
           }
           //구분자 끝
		   //-------------DRM 영역 확인---------------------
           xdf.seek(nDRM_POSITION);
           //sDrm영역
		   byte SECURITY_DURATION = 0x01;
		   byte SECURITY_PEOPLE = 0x02;
		   //DRM 타입 바이트는 건너뛴다
		   xdf.readByte();
		   buff= new byte[4];
		   xdf.read(buff);
		
           nDRM_POSITION= Codec.byteToInt(buff);
           byte[] byDrm= new byte[nDRM_POSITION];
           xdf.read(byDrm);
           byDrm= Codec.codec(byDrm, byDrm.length, byXDFGUID);
           // Byte 0 is the security flags, bytes 1 to 36 are byDRMGUID, and the remainder is
           // decoded again using byDRMGUID as the key.
           byte bySecurityType= byDrm[0];
           
           byte[] byDRMGUID= new byte[36];
           for(int i=0; i<36; i++)
               byDRMGUID[i]=byDrm[i+1];
           strInfo= new String(byDRMGUID);
           //drmDate를 풀어 헤쳐 분리한다. 어카운트 조사 한다
           byte[] byDrmDate= new byte[(int)byDrm.length-1-36];
           for(int i=0; i<byDrmDate.length; i++)
           {
        	   byDrmDate[i]=byDrm[i+1+36];
           }
           byDrmDate= Codec.codec(byDrmDate, byDrmDate.length, byDRMGUID);
           int nDrmPos=0;
           // Flag 0x02 means an account list follows and flag 0x01 means a duration block comes
           // first.
           boolean bSAccount = ((bySecurityType & SECURITY_PEOPLE) == SECURITY_PEOPLE);
           boolean bvalidate = ((bySecurityType & SECURITY_DURATION) == SECURITY_DURATION);
           
           //1.자원 검증 유효기간 적용
           if(bvalidate)
           {
        	   byte[] temp= new byte[12];
        	   for(int i=0; i<12; i++)
        		   temp[i]= byDrmDate[i];
        	   nDrmPos+=12;
        	   String strStartDate= new String(temp);
        	   temp= new byte[12];
        	   for(int i=0; i<12; i++)
        		   temp[i]= byDrmDate[i+12];
        	   nDrmPos+=12;
        	   String strEndDate= new String(temp);
           }
           ArrayList<shelfBasicData.shelfXDFDRmData> arrDRMUser= new ArrayList<shelfBasicData.shelfXDFDRmData>();
           //2.계정 적용
           if(bSAccount)
           {
        	   byte[] temp= new byte[4];
           	   for(int i=0; i<4; i++)
        		   temp[i]= byDrmDate[nDrmPos+i];
        	   nDrmPos+=4;
        	   int nCnt= Codec.byteToInt(temp);
        	   for(int i=0; i<nCnt; i++)
        	   {
        		   shelfBasicData.shelfXDFDRmData user= new shelfBasicData.shelfXDFDRmData();
        		   //URL (커맨드 타입 바이트는 건너뛴다)
        		   nDrmPos++;
        		   temp = new byte[2];
        		   temp[0]= byDrmDate[nDrmPos];
        		   nDrmPos++;
        		   temp[1]= byDrmDate[nDrmPos];
        		   nDrmPos++;
        		   
        		   short Packetsize = Codec.byteToShort(temp);
        		   if( Packetsize > 0)
        		   {
        			   // A field of Packetsize bytes keeps every second byte and drops the last
        			   // pair: a size of 10 copies offsets 0, 2, 4 and 6 into 4 characters and
        			   // moves nDrmPos forward by 10.
        			   temp = new byte[Packetsize/2 -1];
        			   for(int j=0; j<Packetsize/2-1; j++)
        				   temp[j]= byDrmDate[j*2 + nDrmPos];
        			   nDrmPos+=Packetsize;
        			   user.m_strURL= new String(temp);
        		   }
        		   //아이디 정보
        		   Packetsize = (short)(byDrmDate[nDrmPos] & 0xff);
        		   nDrmPos++;
        		   
    			   if( Packetsize > 0)
    			   {
    				   temp = new byte[Packetsize/2 -1];
    				   for(int j=0; j<Packetsize/2-1; j++)
        				   temp[j]= byDrmDate[j*2 + nDrmPos];
        			   nDrmPos+=Packetsize;
        			   user.m_strID= new String(temp);
    			   }
        		   
        		   //비밀번호 정보
        		   Packetsize = (short)(byDrmDate[nDrmPos] & 0xff);
        		   nDrmPos++;
        		   
    			   if( Packetsize > 0)
    			   {
    				   temp = new byte[Packetsize/2 -1];
    				   for(int j=0; j<Packetsize/2-1; j++)
        				   temp[j]= byDrmDate[j*2 + nDrmPos];
        			   nDrmPos+=Packetsize;
        			   user.m_strPW= new String(temp);
    			   }
        		   arrDRMUser.add(user);
        	   }
           }//if(SECURITY_PEOPLE)

           xdf.close();
           //단말기 사용자 계정 DRM 정보를 DRMData에서 찾는다.
           String B2B_OUT_VENDER_GUID = "2C106087-CA7D-4983-A707-6B36C07BA065";
		   String B2B_OUT_CONSUMER_GUID = "6C7185F8-169A-4EED-B70B-09FF00980FD0";
		   String CERT_GUID = "CCCD62F9-C57A-456a-9646-94D1B323E6E6";

		   String strVender= "";
		   String strLibrary= "";
		   String strCert= "";
		   
		   // Each entry's URL is compared, ignoring case, with three fixed GUID strings to pick
		   // the vendor id, the library id and the certification host; a later match overwrites an
		   // earlier one.
		   for(int u=0; u<arrDRMUser.size(); u++)
		   {
			   shelfBasicData.shelfXDFDRmData user= arrDRMUser.get(u);
			   if(user.m_strURL.compareToIgnoreCase(B2B_OUT_VENDER_GUID)==0)
				   strVender= user.m_strID;
			   else if(user.m_strURL.compareToIgnoreCase(B2B_OUT_CONSUMER_GUID)==0)
				   strLibrary= user.m_strID;
			   else if(user.m_strURL.compareToIgnoreCase(CERT_GUID)==0)
				   strCert= user.m_strID;
		   }
		   
		   String strParam;
		   strParam="vender_guid="+strVender;
		   strParam+="&lib_guid="+strLibrary;
		   strParam+="&book_guid="+ m_book.m_strBookGUID;
		   strParam+="&return_day="+ m_book.m_strEndDate;
		   strParam+="&iphone_key="+m_strDeviceKey;
		   strParam+="&iphone_ip=imsiip";
		   strParam+="&iphone_mac="+m_strMac;
		   //==========================================
		   
		   String strCertHost= "auth-server.example";//인증 서버 기본값
		   // The certification host comes from the matching DRM entry when one was found,
		   // otherwise from the default; it is saved in m_strCertHost for certRollback.
		   if(strCert.length()!=0)
			   strCertHost= strCert;
		   
		   strCertHost+="/iphone_libcertify.asp";
		   m_book.m_strCertHost= strCertHost;
		   byte[] byParam= strParam.getBytes();
           byte[] result= BmsNetwork.getNetData("http://"+strCertHost, byParam, null);
           if(result.length ==0)
           {
        	   return INTERNET_ERR;
           }
           else
           {
        	   String strRt= new String(result, "euc-kr");
	           // The reply counts as success when the text before the first "/> contains result=";
	           // the attribute's value itself is not compared.
	           String [] arrItem= strRt.split("\"/>");
	           if(arrItem.length>0)
	           {
	        	   String str= arrItem[0];
	        	   arrItem= str.split("result=\"");
	        	   if(arrItem.length>1) 
	        		   return CERT_SUC;
	        	   else
	        		   return SERVER_ERR;
	           }
	           else
	           {
	        	   if(strRt.compareToIgnoreCase("OFFLINE")==0)
	        	   {
	        		   return INTERNET_ERR;
	        	   }
	        	   else
	        	   {
	        		   return SERVER_ERR;
	        	   }
	           }//if(arrItem.length>0) 
           }
           //========================================
       }
       catch(Exception ex)
       {
       }
       // Reached only when an exception is thrown after the file is opened, for example by short
       // or malformed DRM data, so every such case reports FILE_ERR.
       return FILE_ERR;
   }
	
	private int makeInt(byte[] array, int offset)
	{
		// Reads 4 bytes little-endian, masking each to 8 bits: bytes 0x10, 0x02, 0, 0 give 0x0210,
		// which is 528.
		return (((int) array[offset + 0] & 0xFF) << 0) + (((int)array[offset + 1] << 8) & 0xFF00)
		+ (((int)array[offset + 2] << 16) & 0xFF0000) + (((int) array[offset + 3] << 24) & 0xFF000000) ;
	}		
	//----------------------------------------------------------------------------------------
	public boolean DownSet()
	{
		// The url_code=10 request goes to the same book server as MakeBook; true only when the
		// whole reply equals DOWNSETOK ignoring case, and false on an empty reply or an exception.
		String strParam= "user_id="+m_ebd.m_strID;
		strParam+= "&user_pw="+m_ebd.m_strPW;
		strParam+= "&url_code=10";
		strParam+= "&group_code="+m_ebd.m_strGroup;
		strParam+= "&lending_num="+m_book.m_strIndex;
		strParam+= "&book_num="+m_book.m_strBookGUID;
		strParam+= "&file_type="+m_book.m_strFileType;
		boolean bRet= false;
		try
		{
			byte[] result= BmsNetwork.getNetData("http://"+m_ebd.m_strBookDownURL, strParam.getBytes(), (m_ebd.m_strGUID).getBytes());
	        if(result.length ==0)
	        {
	        	bRet=false;
	        }
	        else
	        {
	        	if((new String(result, "euc-kr")).compareToIgnoreCase("DOWNSETOK")==0)
	        	{
	        		bRet= true;
	        	}
	        }
		}
		catch(Exception e)
		{
			bRet= false;
		}
		return bRet;
	}
   //==================================================================================================
   public void certOlxbRoolback()
   {
	   // Does nothing unless checkLibBookOlxb has filled both the library id and the book number;
	   // it resends their verify parameters without dates and ignores the reply and any error.
	   if(m_book.m_strLibId.length()==0||m_book.m_strBookNum.length()==0)
		   return;
	   String strParam = "library_id="+m_book.m_strLibId+"&book_num="+m_book.m_strBookNum+"&iphone_key="+m_strDeviceKey; 
       try
       {
	       byte[] byParam= strParam.getBytes();
	       BmsNetwork.getNetData("http://drm-host.example/epml_b2b_drm/iphoneDRM/verify.asp", byParam, null);
       }
       catch(Exception ex)
       {
       }
   }
   
   public void certRollback()
   {
	   // Posts the lending index to the return page on the host saved by checkLibBook; the reply
	   // and any error are ignored.
	   String strParam = "lib_idx="+m_book.m_strIndex;
       try
       {
	       byte[] byParam= strParam.getBytes();
	       BmsNetwork.getNetData("http://"+m_book.m_strCertHost+"/iphone_return.asp", byParam, null);
       }
       catch(Exception ex)
       {
       }
   }
}

/*
 * Shows the details of one library book and lets the user borrow it, running each network request
 * on a worker thread and updating the screen through a main-thread handler. onCreate reads the
 * manager, library index and book from intent extras, then starts the detail request. The reply is
 * EUC-KR text made of '>'-separated records, each holding '@'-separated key=value pairs, which are
 * parsed into fields and into m_book. The worker writes shared fields such as m_strMsg and m_bSuc
 * before posting a message code, and the handler reads them. Navigation choices here, and those
 * returned by shelfMyLibrary, are passed back to the caller as boolean result extras.
 */
package com.belverel.xdfplus;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.belverel.util.BmsNetwork;
import com.belverel.util.shelfBasicData;
import com.belverel.util.shelfBookDataContainer;
import com.belverel.util.shelfEbdManager;
import com.belverel.util.shelfEbdMgrDataContainer;

/**
 * Implements Runnable so this instance is the body of every worker thread; run picks its request
 * from m_nThreadType, so that field must be set before each thread is started.
 */
public class shelfLibraryDetail extends Activity implements Runnable
{
    /**
     * One dialog serves both requests: message 0 shows it, messages 1, 3 and 6 hide it, and
     * Lending changes its text.
     */
    ProgressDialog     m_watingDlg;
    /**
     * Written on the worker thread just before message 3 is posted, then read by the handler to
     * build the toast.
     */
    String             m_strMsg;
    /**
     * 0 means the submenu is hidden and 1 means it is shown; the menu key and the back key both
     * branch on it.
     */
    int                m_nMode;
    RelativeLayout     m_submenu;
    
    shelfEbdManager m_shelf;
    /**
     * Index into m_shelf.m_arrLib; it is -1 when the extra is absent.
     */
    int m_nLibraryIndex;
    shelfBasicData.shelfBookData m_book;
    
    /**
     * 58 selects the detail request and 60 selects lending.
     */
    int m_nThreadType;
    
    // Set so that ShowDetail, which runs after a failed request too, finds a value in each.
    String m_strPubDate = "";
    String m_strRegDate = "";
    String m_strDistributor = "";
    String m_strFileSize = "0";
    String m_strBookDescription = "";
    String m_strAuthorDescrption = "";
    String m_strAbleLent = "";
    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, which Android requires for window features.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.shelflibrarydetail);
        
        Intent intent = getIntent();
        shelfEbdMgrDataContainer dc = intent.getParcelableExtra("ebdmanager");
        // finish does not return from onCreate, so the else branch is what keeps the rest of setup
        // from running without a manager.
        if(dc == null)
        {
            intent = new Intent();
            setResult(RESULT_CANCELED,intent);
            finish();
        }
        else
        {
            m_shelf = dc.getData();
            m_nLibraryIndex = intent.getIntExtra("libraryindex",-1);
            shelfBookDataContainer bookdc = intent.getParcelableExtra("book");
            if(bookdc == null)
            {
                Intent intent1 = new Intent();
                setResult(RESULT_CANCELED,intent1);
                finish();    
            }
            else
            {
                m_book = bookdc.getData();
                findViewById(R.id.menu_shelf).setOnClickListener(mClickListenter);
                findViewById(R.id.menu_stand).setOnClickListener(mClickListenter);
                findViewById(R.id.menu_home).setOnClickListener(mClickListenter);
                findViewById(R.id.menu_mylibrary).setOnClickListener(mClickListenter);
                findViewById(R.id.btn_lent).setOnClickListener(mClickListenter);
        
                m_nMode = 0;
                m_submenu =(RelativeLayout)findViewById(R.id.layout_submenu);
                // Starts hidden, to match m_nMode 0.
                m_submenu.setVisibility(View.GONE);
        
                m_watingDlg = new ProgressDialog(this);
                m_watingDlg.setMessage("도서 정보를 가져옵니다...");
                m_watingDlg.setIndeterminate(true);
                // Not cancelable, so the dialog stays up until the handler hides it.
                m_watingDlg.setCancelable(false); 
                
                // Cleared before any lending thread can set it.
                m_bSuc = false;
                Thread thread;
                // 58: fetch book detail
                m_nThreadType = 58;
                thread = new Thread(this); 
                thread.start();
            }       
        }
        
    }
    
    @Override
    public boolean onCreateOptionsMenu( Menu menu )
    {
        // Each call flips the submenu between hidden and shown. Returning false tells Android not
        // to display an options menu, so the key only toggles the submenu.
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
    public boolean onKeyUp(int keyCode, KeyEvent event)
    {
        // Back with the submenu hidden closes the activity with RESULT_OK. Back with it shown only
        // hides it.
        if(keyCode == KeyEvent.KEYCODE_BACK)
        {
            if(m_nMode == 0)
            {
                // Dismissed before finish so the dialog is not left attached to a finishing
                // activity.
                if(m_watingDlg != null){
                    m_watingDlg.dismiss();
                }
                
                Intent intent = new Intent();
                setResult(RESULT_OK,intent);
                finish();
            }
            else if(m_nMode == 1)
            {
                m_nMode = 0;
                m_submenu.setVisibility(View.GONE);
            }
        }
        return false; 
    }
    
    /*submenu and lend button click listener*/
    View.OnClickListener mClickListenter = new View.OnClickListener() {
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.btn_lent:
                    Lending();
                    break;
                // Both the shelf and home buttons report the same "gotlibhome" flag to the caller.
                case R.id.menu_shelf:
                case R.id.menu_home:
                    if(m_watingDlg != null){
                        m_watingDlg.dismiss();
                    }
                    
                    Intent intent = new Intent();
                    intent.putExtra("gotlibhome", true);
                    setResult(RESULT_OK,intent);
                    finish();
                    break;
                case R.id.menu_stand:
                    if(m_watingDlg != null){
                        m_watingDlg.dismiss();
                    }
                    
                    Intent intent1 = new Intent();
                    intent1.putExtra("gotostand", true);
                    setResult(RESULT_OK,intent1);
                    finish();
                    break;
                case R.id.menu_mylibrary:
                {
                    // Opens shelfMyLibrary with request code 111; its reply is relayed in
                    // onActivityResult.
                    shelfEbdMgrDataContainer edc = new shelfEbdMgrDataContainer(m_shelf);
                    Intent intent2 = new Intent(shelfLibraryDetail.this,shelfMyLibrary.class);
                    intent2.putExtra("ebdmanager", edc);
                    intent2.putExtra("libraryindex", m_nLibraryIndex);
                    startActivityForResult(intent2,111);    
                }
                    break;
                    
                default :
                    break;
            }
        }
    };
    
    public void run()
    {
        // Each branch posts 0, does the request, then posts a result code. The handler takes them
        // in order on the main thread, so the dialog is shown before the result is handled.
        if(m_nThreadType == 58)
        {
            handler.sendMessage(Message.obtain(handler,0));
            GetDetail();
            // Sent even after GetDetail has posted 3, so the toast comes first and ShowDetail then
            // fills the views with whatever was parsed or with the field defaults.
            handler.sendMessage(Message.obtain(handler,1));
        }
        else if(m_nThreadType == 60)
        {
            handler.sendMessage(Message.obtain(handler,0));
            RealLending();
            // Always sent; the handler decides from m_bSuc whether to open the library.
            handler.sendMessage(Message.obtain(handler,6)); 
        }    
    }
    
    public void GetDetail()
    {
        // The entry supplies the group, the user GUID and the host for the request, plus the
        // m_strGUID bytes given to getNetData.
        shelfBasicData.shelfEDBData item = m_shelf.m_arrLib.get(m_nLibraryIndex);
        
        try
        {
            String strParam = new String("url_code=25&group_code=" + item.m_strGroup + "&book_num=" + m_book.m_strBookGUID + "&user_guid=" + item.m_strUserGUID);
            String strURL = new String("http://" + item.m_strHostCappuccino + "/bookdetail.asp");
            
            // getBytes with no argument uses the platform's default charset.
            byte[] byParam = strParam.getBytes();

            byte[] result = BmsNetwork.getNetData(strURL, byParam, (item.m_strGUID).getBytes());
            
            // A reply of exactly 10 bytes, or none (a network failure), is treated as a failed
            // lookup rather than parsed.
            if(result.length == 10 || result.length == 0)
            {
                m_strMsg = "도서 정보를 가져오는데 실패하였습니다.";
                handler.sendMessage(Message.obtain(handler,3));
            }
            else
            {
                // The entity and <BR> replacements must happen before the split on '>', because
                // "<BR>" itself contains '>' and would otherwise cut a record in two.
                String strRt = new String(result,"euc-kr");
                strRt = strRt.replace("<BR>","\n");
                strRt = strRt.replace("&#40;","(");
                strRt = strRt.replace("&#41;",")");
                strRt = strRt.replace("&#39;","'");
                
                // Only the first record is read. For example, "title=A@file_size=2048>..." yields
                // the pairs title=A and file_size=2048.
                String arrDetailList[] = strRt.split(">");
                if(arrDetailList.length > 0)
                {
                    String strDetail = arrDetailList[0];
                    
                    String arrItem[] = strDetail.split("@");
                    for(int j=0;j<arrItem.length;j++)
                    {
                        String strCateItem = arrItem[j];
                        String arrTemp[] = strCateItem.split("=");
                        // A pair whose value contains '=' splits into more than two parts and is
                        // skipped. So is a pair with no '=' or with an empty value, because split
                        // drops trailing empty strings.
                        if(arrTemp.length == 2)
                        {
                            String strTag = arrTemp[0];
                            // Each matches call is a substring test, so order matters:
                            // ".*author.*" would also match "author_intro", which is why the intro
                            // tags are tested first.
                            if(strTag.matches(".*publish_date.*"))
                            {
                                m_strPubDate = arrTemp[1];
                            }
                            else if(strTag.matches(".*register_date.*"))
                            {
                                m_strRegDate = arrTemp[1];
                            }
                            else if(strTag.matches(".*distributor.*"))
                            {
                                m_strDistributor = arrTemp[1];
                            }
                            else if(strTag.matches(".*book_intro.*"))
                            {
                                m_strBookDescription = arrTemp[1];
                            }
                            else if(strTag.matches(".*author_intro.*"))
                            {
                                m_strAuthorDescrption = arrTemp[1];
                            }
                            else if(strTag.matches(".*file_size.*"))
                            {
                                m_strFileSize = arrTemp[1];
                            }
                            else if(strTag.matches(".*availability.*"))
                            {
                                m_strAbleLent = arrTemp[1];
                            }
                            else if(strTag.matches(".*author.*"))
                            {
                                // Parsed values for author, publisher, file type, reservation
                                // count and title overwrite the copy in m_book that ShowDetail
                                // reads.
                                m_book.m_strAuthor = arrTemp[1];
                            }
                            else if(strTag.matches(".*publisher.*"))
                            {
                                m_book.m_strPublisher = arrTemp[1];
                            }
                            else if(strTag.matches(".*file_type.*"))
                            {
                                m_book.m_strFileType = arrTemp[1];
                            }
                            else if(strTag.matches(".*reserve_count.*"))
                            {
                                m_book.m_strReserveCount = arrTemp[1];
                            }
                            else if(strTag.matches(".*title.*"))
                            {
                                m_book.m_strTitle = arrTemp[1];
                            }
                        }
                    }
                }    
            }
        }
        catch(Exception e)
        {
            m_strMsg = "인터넷 연결 상태가 불안정 합니다.\n잠시 후 다시 시도해 주세요.";
            handler.sendMessage(Message.obtain(handler,3));
        }
    }
    
    /**
     * Runs on the main thread from message 1, after GetDetail has filled the fields.
     */
    public void ShowDetail()
    {
        RelativeLayout layout = (RelativeLayout)findViewById(R.id.layout_main);
        layout.setVisibility(View.VISIBLE);
        
        // load cover image
        String strSDPath = "unmounted";
        // The cover is read from <external storage>/xdfcover/<book GUID>_low. When storage is not
        // mounted, the path starts with "unmounted" and no file is found.
        String strSub = "/xdfcover";
        
        String ext = Environment.getExternalStorageState();
        if (ext.equals(Environment.MEDIA_MOUNTED)) {
            strSDPath = Environment.getExternalStorageDirectory().getAbsolutePath();
        }
        
        String strFullPath = strSDPath + strSub + "/" + m_book.m_strBookGUID +"_low";
        ImageView viewCover = (ImageView)findViewById(R.id.img_bookcover);
        // decodeFile returns null when the file is missing or cannot be decoded, and
        // setImageBitmap(null) leaves the view empty.
        Bitmap bitmap = BitmapFactory.decodeFile(strFullPath);
        viewCover.setImageBitmap(bitmap);
        
        // book type(format)
        String strFileType = "XDF";
        ImageView viewType = (ImageView)findViewById(R.id.img_booktype);
        // Only the type "olxb", in any case, gets the XML icon and label; every other type is
        // shown as XDF.
        if ((m_book.m_strFileType).compareToIgnoreCase("olxb") == 0)
        {
            viewType.setImageResource(R.drawable.book_xml);
            strFileType = "XML";
        }
        else 
        {
            viewType.setImageResource(R.drawable.book_xdf);
        }  
        
        // book title
        TextView viewTitle = (TextView)findViewById(R.id.detail_book_title);
        viewTitle.setText(m_book.m_strTitle);
        
        // book author & publisher
        TextView viewAuthorPublisher = (TextView)findViewById(R.id.detail_book_author_publisher);
        viewAuthorPublisher.setText(m_book.m_strAuthor + " / " + m_book.m_strPublisher);
        
        // pub date & reg date
        TextView viewDate = (TextView)findViewById(R.id.detail_book_pubdate_regdate);
        // The registration date is shown only when it is longer than ten characters, and then cut
        // to its first ten; for example, a 19-character value keeps characters 0 to 9. Otherwise
        // only the publication date appears.
        if(m_strRegDate.length() > 10)
        {
            viewDate.setText("출판일 : " + m_strPubDate + " / 등록일 : " + m_strRegDate.substring(0,10));
        }
        else
        {
            viewDate.setText("출판일 : " + m_strPubDate);
        }
        
        // distributor
        TextView viewDistributor = (TextView)findViewById(R.id.detail_book_distributor);
        viewDistributor.setText("공급처 : " + m_strDistributor);
        
        // type, size, availability & reservations
        String strAbleLent = "대출불가능";
        // Only an availability value of exactly "1" selects the lendable text.
        if((m_strAbleLent).compareToIgnoreCase("1") == 0)
        {
            strAbleLent = "대출가능";
        }
        
        TextView viewLentInfo = (TextView)findViewById(R.id.detail_lent_info);
        // Integer division turns bytes into whole KB: "5000" gives 4 and the default "0" gives 0.
        int nSize = Integer.parseInt(m_strFileSize)/1024;
        viewLentInfo.setText("형태 : " + strFileType + " / 용량 : " + nSize + "KB / "+ strAbleLent +" / 예약 :(" +  m_book.m_strReserveCount + ")");
        
        // book description
        TextView viewBookDes = (TextView)findViewById(R.id.book_description);
        viewBookDes.setText(m_strBookDescription);    
        
        // author description
        TextView viewAuthorDes = (TextView)findViewById(R.id.author_description);
        viewAuthorDes.setText(m_strAuthorDescrption);    
    }
    
    /**
     * Each click starts a new thread on this same Runnable and reuses the one dialog with lending
     * text.
     */
    void Lending()
    {
        m_watingDlg.setMessage("도서 대출중입니다....");
        Thread thread;
        // 60: lend the book
        m_nThreadType = 60;
        thread = new Thread(this); 
        thread.start();
    }
    
    void RealLending()
    {
        shelfBasicData.shelfEDBData item = m_shelf.m_arrLib.get(m_nLibraryIndex);
        try
        {
            // The same page handles lending and return; flag=1 is what this request sends.
            String strParam = new String("url_code=24&group_code=" + item.m_strGroup + "&user_guid=" + item.m_strUserGUID + "&flag=1&book_num=" + m_book.m_strBookGUID);
            byte[] byParam = strParam.getBytes();
            byte[] result = BmsNetwork.getNetData("http://" + item.m_strHostCappuccino + "/lendingReturn.asp", byParam, (item.m_strGUID).getBytes());
            // Here an empty reply means a network failure, as it does in GetDetail.
            if(result.length == 0)
            {
                m_strMsg = "인터넷 연결 상태가 불안정 합니다.\n잠시 후 다시 시도해 주세요.";
                handler.sendMessage(Message.obtain(handler,3));
                return;
            }
            else
            {
                String strRt = new String(result,"euc-kr");
                String arrBookList[] = strRt.split(">");
                
                // At most the first 12 '>'-separated records are scanned; a reply with 3 records
                // gives nTotal 3.
                int nTotal = 12;
                if(arrBookList.length < 12)
                {
                    nTotal = arrBookList.length;
                }
                
                String strError = "";
                
                for(int i=0;i<nTotal;i++)
                {
                    String strBook = arrBookList[i];
                    String arrItem[] = strBook.split("@");
                    for(int j=0;j<arrItem.length;j++)
                    {
                        String strBookItem = arrItem[j];
                        String arrTemp[] = strBookItem.split("=");
                        
                        // arrTemp always has at least one element, because split returns the whole
                        // string when there is no '='.
                        String strTag = arrTemp[0];
                        // A later error_code overwrites an earlier one, so the last one found
                        // wins.
                        if(arrTemp.length == 2 && strTag.matches(".*error_code.*"))
                        {
                            strError = arrTemp[1];
                        }
                           
                    }
                }
                
                // Any non-empty error code counts as failure. Codes 1 to 6 each choose a message;
                // any other code leaves m_strMsg as it was.
                if(strError.length() > 0)
                {
                    m_bSuc = false;
                    if(strError.compareToIgnoreCase("1") == 0)
                    {
                        m_strMsg = "대출되는 책이 아닙니다.";
                    }
                    else if(strError.compareToIgnoreCase("2") == 0)
                    {
                        m_strMsg = "이미 대출하신 책입니다.";
                    }
                    else if(strError.compareToIgnoreCase("3") == 0)
                    {
                        m_strMsg = "이미 예약하신 책입니다.";
                    }
                    else if(strError.compareToIgnoreCase("4") == 0)
                    {
                        m_strMsg = "대출받은 책의 권수가 대출한도를 초과하였습니다.";
                    }
                    else if(strError.compareToIgnoreCase("5") == 0)
                    {
                        m_strMsg = "선택하신 책은 이미 다른 사용자에게 대출 되었습니다.";
                    }
                    else if(strError.compareToIgnoreCase("6") == 0)
                    {
                        m_strMsg = "먼저 예약하신 분이 있습니다.";
                    }
                    handler.sendMessage(Message.obtain(handler,3));
                    return;
                }
                else
                {
                    // On success the flag is set and the selected library entry's
                    // ClearMyLibraryBook is called, both before run posts message 6, which opens
                    // shelfMyLibrary.
                    m_bSuc = true;
                    m_shelf.m_arrLib.get(m_nLibraryIndex).ClearMyLibraryBook();
                }
            }
        }
        catch(Exception e)
        {
            m_strMsg = "인터넷 연결 상태가 불안정 합니다.\n잠시 후 다시 시도해 주세요.";
            handler.sendMessage(Message.obtain(handler,3));
        }
    }
    
    /*set when lending succeeded*/
    boolean m_bSuc;
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Relays the first flag found, in the order gotostand, gotoshelf, gotlibhome, back to this
        // activity's caller and finishes. With none of them set, this screen stays open.
        if((data != null) && (resultCode == RESULT_OK))
        {
           boolean bGoStand =  data.getBooleanExtra("gotostand",false);
           if(bGoStand)
           {
               if(m_watingDlg != null){
                   m_watingDlg.dismiss();
               }
               
               Intent intent = new Intent();
               intent.putExtra("gotostand", bGoStand);
               setResult(RESULT_OK,intent);
               finish();
           }
           else
           {
               boolean bGoShelf =  data.getBooleanExtra("gotoshelf",false);
               if(bGoShelf)
               {
                   if(m_watingDlg != null){
                       m_watingDlg.dismiss();
                   }
                   
                   Intent intent = new Intent();
                   intent.putExtra("gotoshelf", bGoShelf);
                   setResult(RESULT_OK,intent);
                   finish();
               }
               else
               {
                   boolean bGoHome =  data.getBooleanExtra("gotlibhome",false);
                   if(bGoHome)
                   {
                       if(m_watingDlg != null){
                           m_watingDlg.dismiss();
                       }
                       
                       Intent intent = new Intent();
                       intent.putExtra("gotlibhome", bGoHome);
                       setResult(RESULT_OK,intent);
                       finish();
                   }
               }
           }
        }
    }
    
    /**
     * Created as a field while the activity is constructed on the main thread, so handleMessage
     * runs there; for that reason all view work from the worker threads goes through it.
     */
    Handler handler = new Handler()
    {
        public void handleMessage(Message msg)
        {   
            switch (msg.what)
            {
                case 0:
                    m_watingDlg.show();
                    break;
                case 1:
                    // hide rather than dismiss keeps the dialog usable for the later lending
                    // request.
                    m_watingDlg.hide();
                    ShowDetail();
                    break;
                case 3: // show message
                    // Shows whatever m_strMsg the worker wrote last before posting this message.
                    Toast.makeText(shelfLibraryDetail.this,m_strMsg,Toast.LENGTH_SHORT).show();
                    m_watingDlg.hide();
                    break;
                case 6:
                {
                    m_watingDlg.hide();
                    if(m_bSuc)
                    {
                        // Cleared so that a later message 6 does not reopen the library without a
                        // new success.
                        m_bSuc = false;
                        Intent intent = new Intent(shelfLibraryDetail.this,shelfMyLibrary.class);
                        shelfEbdMgrDataContainer edc = new shelfEbdMgrDataContainer(m_shelf);
                        intent.putExtra("ebdmanager", edc);
                        intent.putExtra("libraryindex", m_nLibraryIndex);
                        startActivityForResult(intent,111);    
                    }
                }
                    break;
            }       
        }
    };
}

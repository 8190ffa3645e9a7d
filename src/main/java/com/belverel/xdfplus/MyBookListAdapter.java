/*
 * Builds ListView rows for book shelves from a list of MyBookListItem. getView shows either a
 * paging row (LIBRARY_MORE) with previous/page/next controls, or a book row whose cover, type
 * icon, dates, expiry badge, checkbox and buttons depend on the item type. Every button stores its
 * row position in its tag; the listeners parse it back and pass a BTN_ code and the position to
 * the hosting activity's onClickListButton, casting the context to shelfMyLibrary,
 * shelfLibraryMain or shelfLibraryBookList. m_strCurDate, loaded at construction and by
 * ReloadServertime, decides which stand books get the expiry badge.
 */
package com.belverel.xdfplus;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belverel.util.BmsNetwork;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

class MyBookListAdapter extends BaseAdapter {
	LayoutInflater m_inflater;
	Context m_context;
	/**
	 * Current time as text, compared as a string with book end dates.
	 */
	String m_strCurDate;
	ArrayList<MyBookListItem> m_arrList;
	int m_layout;
	int m_nPos;
	/**
	 * When true, book rows show a selection checkbox.
	 */
	boolean m_bEdit;
	/**
	 * Chooses shelfLibraryMain (true) or shelfLibraryBookList (false) as the host for lent and
	 * paging clicks.
	 */
	boolean m_bMain;
	/**
	 * Page numbers for the LIBRARY_MORE row, set through setBookCount.
	 */
	int m_nCurPage;
	int m_nTotalPage;
	
	public void SetMain(boolean bMain){
		m_bMain = bMain;
	}

	public void setEidt(boolean bEdit){
		m_bEdit = bEdit;
	}
	
	public void setBookCount(int nCurPage, int nTotalPage) {
		m_nCurPage = nCurPage;
		m_nTotalPage = nTotalPage;
	}
	
	/**
	 * Keeps a reference to arrSrc, so rows reflect later changes to that list when redrawn.
	 */
	public MyBookListAdapter(Context c, int layout, ArrayList<MyBookListItem> arrSrc) {
		m_context = c;
		m_inflater = (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		m_arrList = arrSrc;
		m_layout = layout;
		m_bEdit = false;
		m_bMain = false;
		ReloadServertime();
	}

	/**
	 * Uses BmsNetwork.GetServerTime(); if that returns an empty string, the device clock is
	 * formatted as "yyyy-MM-dd HH:mm".
	 */
	public void ReloadServertime(){
		m_strCurDate = BmsNetwork.GetServerTime();			
		if(m_strCurDate.length()==0){
			SimpleDateFormat formatter = new SimpleDateFormat ( "yyyy-MM-dd HH:mm", Locale.KOREA );
			Date currentTime = new Date ( );
			m_strCurDate = formatter.format ( currentTime );
		}		
	}

	public int getCount() {
		return m_arrList.size();
	}

	/**
	 * Returns the book title, not the list item.
	 */
	public String getItem(int position) {
		return m_arrList.get(position).m_book.m_strTitle;
	}

	public long getItemId(int position) {
		return position;
	}

	/**
	 * The tag holds the position set in getView; the context must be a shelfMyLibrary or the cast
	 * throws ClassCastException.
	 */
	View.OnClickListener mClickDown = new View.OnClickListener(){
		public void onClick(View v){
			Object tagNum;
			int nPos;
			tagNum = v.getTag();
			nPos = Integer.parseInt(tagNum.toString());
			
			shelfMyLibrary library =  (shelfMyLibrary)m_context;
			library.onClickListButton(MyBookListItem.BTN_DOWN, nPos);
		}
	};
	
	/**
	 * Same tag parsing as mClickDown, but the host type follows m_bMain.
	 */
	View.OnClickListener mClickLent = new View.OnClickListener(){
		public void onClick(View v){
			Object tagNum;
			int nPos;
			tagNum = v.getTag();
			nPos = Integer.parseInt(tagNum.toString());
			
			if(m_bMain == true){
				shelfLibraryMain main =  (shelfLibraryMain)m_context;
				main.onClickListButton(MyBookListItem.BTN_LENT, nPos);
			}
			else{
				shelfLibraryBookList book =  (shelfLibraryBookList)m_context;
				book.onClickListButton(MyBookListItem.BTN_LENT, nPos);
			}
		}
	};
	
	View.OnClickListener mClickReturn = new View.OnClickListener(){
		public void onClick(View v){
			Object tagNum;
			int nPos;
			tagNum = v.getTag();
			nPos = Integer.parseInt(tagNum.toString());
			
			shelfMyLibrary library =  (shelfMyLibrary)m_context;
			library.onClickListButton(MyBookListItem.BTN_RETURN, nPos);
		}
	};	

	/**
	 * The page label, previous and next buttons of the LIBRARY_MORE row all forward through the
	 * host chosen by m_bMain.
	 */
	View.OnClickListener mClickPage = new View.OnClickListener(){
		public void onClick(View v){
			Object tagNum;
			int nPos;
			tagNum = v.getTag();
			nPos = Integer.parseInt(tagNum.toString());
			
			if(m_bMain == true){
				shelfLibraryMain main =  (shelfLibraryMain)m_context;
				main.onClickListButton(MyBookListItem.BTN_PAGE, nPos);
			}
			else{
				shelfLibraryBookList book =  (shelfLibraryBookList)m_context;
				book.onClickListButton(MyBookListItem.BTN_PAGE, nPos);
			}
		}
	};
	
	View.OnClickListener mClickPre = new View.OnClickListener(){
		public void onClick(View v){
			Object tagNum;
			int nPos;
			tagNum = v.getTag();
			nPos = Integer.parseInt(tagNum.toString());
			
			if(m_bMain == true){
				shelfLibraryMain main =  (shelfLibraryMain)m_context;
				main.onClickListButton(MyBookListItem.BTN_PRE, nPos);
			}
			else{
				shelfLibraryBookList book =  (shelfLibraryBookList)m_context;
				book.onClickListButton(MyBookListItem.BTN_PRE, nPos);
			}
		}
	};
	
	View.OnClickListener mClickNext = new View.OnClickListener(){
		public void onClick(View v){
			Object tagNum;
			int nPos;
			tagNum = v.getTag();
			nPos = Integer.parseInt(tagNum.toString());
			
			if(m_bMain == true){
				shelfLibraryMain main =  (shelfLibraryMain)m_context;
				main.onClickListButton(MyBookListItem.BTN_NEXT, nPos);
			}
			else{
				shelfLibraryBookList book =  (shelfLibraryBookList)m_context;
				book.onClickListButton(MyBookListItem.BTN_NEXT, nPos);
			}
		}
	};

	public View getView(int position, View convertView, ViewGroup parent){
		m_nPos = position;
		// Rows are recycled, so every visibility, text and listener below is set on each call
		// rather than relying on the inflated defaults.
		if(convertView == null)
			convertView = m_inflater.inflate(m_layout, parent, false);
        RelativeLayout layoutmain = (RelativeLayout)convertView.findViewById(R.id.layout_main);
        RelativeLayout layoutmore = (RelativeLayout)convertView.findViewById(R.id.layout_more);
		if(m_arrList.get(position).m_nType == MyBookListItem.LIBRARY_MORE){
			layoutmain.setVisibility(View.GONE);
			layoutmore.setVisibility( View.VISIBLE);
			
	        Button btn_pre, btn_next;
	        TextView txtPage;
	        btn_pre = (Button) convertView.findViewById(R.id.btn_pre);
	        btn_next = (Button) convertView.findViewById(R.id.btn_next);
	        txtPage = (TextView) convertView.findViewById(R.id.cell_page);
	        txtPage.setText(""+m_nCurPage);
	        
	        btn_pre.setTag(position);
	        btn_pre.setFocusable(false);
	        btn_pre.setOnClickListener(mClickPre);

	        btn_next.setTag(position);
	        btn_next.setFocusable(false);
	        btn_next.setOnClickListener(mClickNext);

	        txtPage.setTag(position);
	        txtPage.setFocusable(false);
	        txtPage.setOnClickListener(mClickPage);

	        btn_next.setVisibility(View.VISIBLE);
	        btn_pre.setVisibility(View.VISIBLE);
	        
	        // On page 1 the previous button hides and on the last page the next button hides; with
	        // 1 of 1 both hide.
	        if(m_nCurPage ==1) {
	        	btn_pre.setVisibility(View.GONE);
	        }
	        if(m_nCurPage ==m_nTotalPage){
	        	btn_next.setVisibility(View.GONE);
	        }
		}
		else{
			layoutmain.setVisibility( View.VISIBLE);
			layoutmore.setVisibility(View.GONE);
			
		    // Cover file is <external storage>/xdfcover/<book GUID>_low; when storage is not
		    // mounted the path starts with "unmounted", decodeFile returns null and the image is
		    // cleared.
		    String sd = Environment.getExternalStorageState();
		    String strSDPath="";
		    String strSub = "/xdfcover";
		    if (sd.equals(Environment.MEDIA_MOUNTED)) {
		        File sdDirPath = Environment.getExternalStorageDirectory();
		        strSDPath = sdDirPath.getAbsolutePath();
		    } else
		    	strSDPath = "unmounted";
			String strFullPath = strSDPath+strSub+"/"+m_arrList.get(position).m_book.m_strBookGUID+"_low";		    
	        
			ImageView imgBook = (ImageView)convertView.findViewById(R.id.img_bookcover);
			Bitmap bitmap = BitmapFactory.decodeFile(strFullPath);
			imgBook.setImageBitmap(bitmap);
			
			ImageView imgBookType = (ImageView)convertView.findViewById(R.id.img_booktype);
			// File type "olxb" in any case gets the XML icon; any other type gets the XDF icon.
			if(m_arrList.get(position).m_book.m_strFileType.compareToIgnoreCase("olxb")==0){
				imgBookType.setImageResource(R.drawable.book_xml);
			} else {
				imgBookType.setImageResource(R.drawable.book_xdf);
			}
			
			TextView cell_title = (TextView)convertView.findViewById(R.id.cell_book_title);
			cell_title.setText(m_arrList.get(position).m_book.m_strTitle);
			TextView cell_author = (TextView)convertView.findViewById(R.id.cell_book_author_publisher);
			cell_author.setText(m_arrList.get(position).m_book.m_strAuthor+" / "+m_arrList.get(position).m_book.m_strPublisher);
			
			// substring(0,10) keeps the first ten characters of the date string, so each date
			// shown must be at least that long. Stand books label the date as purchase for group
			// code "01", loan otherwise, and only when a start date exists.
			TextView cell_getdate = (TextView)convertView.findViewById(R.id.cell_book_getdate);
			if(m_arrList.get(position).m_nType==MyBookListItem.STORE_BOOK){
				cell_getdate.setText("구입일:" + m_arrList.get(position).m_book.m_strStartDate.substring(0,10));
			}
			else if(m_arrList.get(position).m_nType==MyBookListItem.MY_BOOK_OLD ||
					m_arrList.get(position).m_nType==MyBookListItem.MY_BOOK_NEW){
				cell_getdate.setText("대출일:" + m_arrList.get(position).m_book.m_strStartDate.substring(0,10));
			}
			else if(m_arrList.get(position).m_nType==MyBookListItem.LIBRARY_BOOK){
				cell_getdate.setText("등록일:" + m_arrList.get(position).m_book.m_strRegDate.substring(0,10));
			}
			else if(m_arrList.get(position).m_nType==MyBookListItem.STAND_BOOK){
				if(m_arrList.get(position).m_book.m_strStartDate.length()>0){
					if(m_arrList.get(position).m_book.m_strGroupCode.compareToIgnoreCase("01")==0)
						cell_getdate.setText("구입일:" + m_arrList.get(position).m_book.m_strStartDate.substring(0,10));
					else
						cell_getdate.setText("대출일:" + m_arrList.get(position).m_book.m_strStartDate.substring(0,10));
				}
			}
			
			TextView cell_retdate = (TextView)convertView.findViewById(R.id.cell_book_retdate);
			// A recycled row may still hold another book's dates: start from the layout's state.
			cell_retdate.setText("");
			cell_retdate.setVisibility(View.VISIBLE);
			convertView.findViewById(R.id.cell_book_lent_info).setVisibility(View.GONE);
			// For store and stand books with an end date, the lent-info view replaces the return
			// date and shows the viewing expiry date.
			if(m_arrList.get(position).m_nType==MyBookListItem.STORE_BOOK || 
					m_arrList.get(position).m_nType==MyBookListItem.STAND_BOOK){
				if(m_arrList.get(position).m_book.m_strEndDate.length()>0){
					cell_retdate.setVisibility(View.GONE);
					TextView cell_lentinfo = (TextView)convertView.findViewById(R.id.cell_book_lent_info);					
					cell_lentinfo.setVisibility(View.VISIBLE);					
					cell_lentinfo.setText("기기 열람만료일:" + m_arrList.get(position).m_book.m_strEndDate.substring(0,10) );
				}
			}
			else if(m_arrList.get(position).m_nType==MyBookListItem.MY_BOOK_OLD || 
					m_arrList.get(position).m_nType==MyBookListItem.MY_BOOK_NEW){
				// Loan books append the return date after the loan date.
				if(m_arrList.get(position).m_book.m_strEndDate.length()>0){
					cell_retdate.setText(" / 반납일:" + m_arrList.get(position).m_book.m_strEndDate.substring(0,10));
				}				
			}
			else if(m_arrList.get(position).m_nType==MyBookListItem.LIBRARY_BOOK){
				// Library books show rental, reservation and holding counts instead of dates.
				cell_retdate.setVisibility(View.GONE);
				TextView cell_lentinfo = (TextView)convertView.findViewById(R.id.cell_book_lent_info);					
				cell_lentinfo.setVisibility(View.VISIBLE);					
				cell_lentinfo.setText("대출 : "+m_arrList.get(position).m_book.m_strRentalCount 
						+ " / 예약 : "+m_arrList.get(position).m_book.m_strReserveCount
						+ " / 보유수량 : "+m_arrList.get(position).m_book.m_strHoldingCount
						);
			}
			
			ImageView imgBookdown = (ImageView)convertView.findViewById(R.id.img_bookdown);
			if(m_arrList.get(position).m_nType==MyBookListItem.STAND_BOOK){				
				// Stand books whose end date sorts before the current time as a string get an
				// expiry badge; an empty end date always sorts earlier, so it also gets the badge.
				// Group code "01" picks the store badge.
				if(m_strCurDate.compareToIgnoreCase(m_arrList.get(position).m_book.m_strEndDate)>0){
					if(m_arrList.get(position).m_book.m_strGroupCode.compareToIgnoreCase("01")==0)
						imgBookdown.setImageResource(R.drawable.book_end_store);
					else
						imgBookdown.setImageResource(R.drawable.book_end_library);
					imgBookdown.setVisibility(View.VISIBLE);
				}
				else{
					imgBookdown.setVisibility(View.INVISIBLE);
				}				
			}
			else if(m_arrList.get(position).m_nType==MyBookListItem.MY_BOOK_OLD ||
					m_arrList.get(position).m_nType==MyBookListItem.MY_BOOK_NEW){
				// The downloaded badge appears when the flag contains an uppercase Y anywhere.
				if(m_arrList.get(position).m_book.m_strDownFlag.matches(".*Y.*")){
					imgBookdown.setImageResource(R.drawable.book_down);
					imgBookdown.setVisibility(View.VISIBLE);
				}
				else{
					imgBookdown.setVisibility(View.INVISIBLE);
				}
			}
			else{
				imgBookdown.setVisibility(View.INVISIBLE);
			}
			
			CheckBox ch = (CheckBox)convertView.findViewById(R.id.edit_check); 
			// In edit mode every book row shows its checkbox set from the item's m_bSel.
			if(m_bEdit == true){
				if(m_arrList.get(position).m_nType==MyBookListItem.STAND_BOOK){
						ch.setVisibility(View.VISIBLE);
						ch.setChecked(m_arrList.get(position).m_bSel);
				}
				else{
					ch.setVisibility(View.VISIBLE);
					ch.setChecked(m_arrList.get(position).m_bSel);
				}
			}
			else{
				ch.setVisibility(View.GONE);
			}
			
			Button bntdown = (Button)convertView.findViewById(R.id.btn_down);
			Button bntlent = (Button)convertView.findViewById(R.id.btn_lent);
			Button bntreturn = (Button)convertView.findViewById(R.id.btn_return);
			// Store and stand books get no action buttons.
			if(m_arrList.get(position).m_nType==MyBookListItem.STAND_BOOK ||
					m_arrList.get(position).m_nType==MyBookListItem.STORE_BOOK){
				bntdown.setVisibility(View.GONE);
				bntlent.setVisibility(View.GONE);
				bntreturn.setVisibility(View.GONE);
			}
			else if(m_arrList.get(position).m_nType==MyBookListItem.MY_BOOK_OLD ||
					m_arrList.get(position).m_nType==MyBookListItem.MY_BOOK_NEW){
				bntdown.setVisibility(View.VISIBLE);
				bntlent.setVisibility(View.VISIBLE);
				bntreturn.setVisibility(View.VISIBLE);
				// The download button hides only when the flag equals "Y" ignoring case; otherwise
				// it forwards BTN_DOWN.
				if(m_arrList.get(position).m_book.m_strDownFlag.compareToIgnoreCase("Y")==0){
					bntdown.setVisibility(View.GONE);
				}
				else{
					bntdown.setTag(position);
					bntdown.setFocusable(false);
					bntdown.setOnClickListener(mClickDown);
				}
				
				// Only MY_BOOK_NEW rows offer return.
				if(m_arrList.get(position).m_nType==MyBookListItem.MY_BOOK_NEW){
					bntreturn.setTag(position);
					bntreturn.setFocusable(false);
					bntreturn.setOnClickListener(mClickReturn);
				}
				else{
					bntreturn.setVisibility(View.GONE);
				}
				
				bntlent.setVisibility(View.GONE);
			}
			else if(m_arrList.get(position).m_nType==MyBookListItem.LIBRARY_BOOK){
				bntlent.setTag(position);
				bntlent.setFocusable(false);
				bntlent.setOnClickListener(mClickLent);
				bntlent.setVisibility(View.VISIBLE);
				bntdown.setVisibility(View.GONE);
				bntreturn.setVisibility(View.GONE);
			}
		}
		
		return convertView;
	}	
}

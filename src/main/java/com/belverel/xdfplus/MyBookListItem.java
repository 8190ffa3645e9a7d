/*
 * Pairs a book record with a row type and a selection flag for MyBookListAdapter. The type
 * constants pick each row's layout, dates and buttons; the BTN_ codes are sent with the row
 * position to the host activity's onClickListButton.
 */
package com.belverel.xdfplus;

import com.belverel.util.shelfBasicData;

class MyBookListItem {
	public shelfBasicData.shelfBookData m_book;
	/**
	 * Starts false; edit-mode checkboxes show it.
	 */
	public boolean m_bSel;
	int m_nType;
	public static final int STORE_BOOK		= 0;	// 구입도서
	public static final int MY_BOOK_OLD 	= 1;	// 대출도서
	public static final int MY_BOOK_NEW 	= 2;	// 대출도서, 반납 가능
	public static final int STAND_BOOK 	= 3;	// 기기 보유도서
	public static final int LIBRARY_BOOK = 4;	// 단말 도서관 도서
	public static final int LIBRARY_MORE = 5;	// 도서관 목록 페이지 이동

	public  static final int BTN_DOWN = 100;
	public  static final int BTN_RETURN = 200;
	public  static final int BTN_LENT = 300;
	public  static final int BTN_PAGE = 400;
	public  static final int BTN_PRE = 500;
	public  static final int BTN_NEXT = 600;
	
	MyBookListItem(shelfBasicData.shelfBookData book, int nType){
		m_book = book;
		m_nType = nType;
		m_bSel = false;
	}
}

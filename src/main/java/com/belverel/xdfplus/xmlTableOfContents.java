/*
 * Lists titles with their page numbers and returns the tapped row's page in "selectpage". Titles
 * arrive as a string array in the "list_page" extra and pages as an int array in "list_title",
 * paired by index.
 */
package com.belverel.xdfplus;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.ArrayList;

public class xmlTableOfContents extends Activity {
	/**
	 * Built once in onCreate; the click listener reads the page from it by row position.
	 */
	public ArrayList<MyPageListItem> m_arrList;
	public int[] m_nPages;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		setContentView(R.layout.xmltableofcontents);
		
		Intent intent = getIntent();
		int nOrient = intent.getIntExtra("orientation", Configuration.ORIENTATION_PORTRAIT);
		boolean bLock = intent.getBooleanExtra("lock", false);
		
		// Orientation is fixed only when "lock" is set; anything but landscape means portrait.
		if( bLock == true )
		{
			if( nOrient == Configuration.ORIENTATION_LANDSCAPE ) {
				setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE );
			} else {
				setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_PORTRAIT );
			}
		}
		
		String[] strTitles = intent.getStringArrayExtra("list_page");
		int[] nPages = intent.getIntArrayExtra("list_title");
		
		
		m_arrList = new ArrayList<MyPageListItem>();		
		// The int array sets the row count, so the title array needs at least as many entries.
		for( int i=0;i<nPages.length;i++)
		{
			m_arrList.add(new MyPageListItem(strTitles[i], nPages[i]));
		}
		
		MyPageListAdapter pageAdapter = new MyPageListAdapter(this, R.layout.xmlcellpage,  m_arrList);
		ListView list = (ListView)findViewById(R.id.list);
		list.setOnItemClickListener(mItemClickListener);
        list.setAdapter(pageAdapter);      
	}
		
	AdapterView.OnItemClickListener mItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView parent, View view, int position, long id) {
			Intent intent = new Intent();
	        // Only the page number is returned, with no orientation extra.
	        intent.putExtra("selectpage", m_arrList.get(position).m_nPage );
	        setResult(RESULT_OK, intent);
			finish();
		}
	};
}

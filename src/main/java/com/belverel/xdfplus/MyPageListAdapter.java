package com.belverel.xdfplus;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Table-of-contents rows pairing a title with a page number.
 */
class MyPageListAdapter extends BaseAdapter {
    Context                m_context;          // 상위 액티비티
    LayoutInflater         m_inflater;         // LayouInflater
    ArrayList<MyPageListItem>   m_arrList;          // 항목 배열list
    int                    m_layout;           // 항목 row 레이아웃

    public MyPageListAdapter(Context context, int alayout, ArrayList<MyPageListItem> aarSrc) {
        m_context = context;
        m_inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        m_arrList = aarSrc;         // 항목 배열list 가져오기
        m_layout = alayout;
    }

    public int getCount() {                    // list item 개수 리턴
        return m_arrList.size();
    }

    public String getItem(int position) {     // item 문자열 리턴
        return m_arrList.get(position).m_strTitle;
    }

    public long getItemId(int position) {        // item id 값 리턴
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {

        // The row is reused when convertView is given. Title, page and background are all set on
        // each call, so no old values remain.
        if( convertView == null )
            convertView = m_inflater.inflate(m_layout, parent, false);    // 하나의 row를 parent에 얹음.
        // parent가 있을 경우, parent에 convertView 삽입,
        // false가 있을 경우 convertVeiw를 반환함.

        TextView viewTitle = (TextView) convertView.findViewById(R.id.cell_title);
        viewTitle.setText(m_arrList.get(position).m_strTitle);
        TextView viewPage = (TextView) convertView.findViewById(R.id.cell_page);
        // m_nPage is zero-based and is shown plus one, so page 0 reads "1".
        viewPage.setText(String.format("%d", m_arrList.get(position).m_nPage + 1 ));
        convertView.setBackgroundColor(Color.WHITE);

        return convertView;
    }
}

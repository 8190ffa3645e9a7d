package com.belverel.xdfplus;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Font face list. Rows 1 to 3 preview their face, so the list order must match sans serif, serif
 * and monospace.
 */
class MyTextListAdapter extends BaseAdapter {
    Context m_context;          // 상위 액티비티
    LayoutInflater m_inflater;         // LayouInflater
    ArrayList<String> m_arrList;          // 항목 배열list
    int m_layout;           // 항목 row 레이아웃

    public MyTextListAdapter(Context context, int alayout, ArrayList<String> arrList) {
        m_context = context;
        m_inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        m_arrList = arrList;         // 항목 배열list 가져오기
        m_layout = alayout;
    }

    public int getCount() {                    // list item 개수 리턴
        return m_arrList.size();
    }

    public String getItem(int position) {     // item 문자열 리턴
        // Returns the empty string for every position; the names are reachable only through the
        // list passed in.
        return "";
    }

    public long getItemId(int position) {        // item id 값 리턴
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {

        if( convertView == null )
            convertView = m_inflater.inflate(m_layout, parent, false);    // 하나의 row를 parent에 얹음.
        // parent가 있을 경우, parent에 convertView 삽입,
        // false가 있을 경우 convertVeiw를 반환함.

        TextView viewTitle = (TextView) convertView.findViewById(R.id.pop_tag_fontface);
        viewTitle.setText(m_arrList.get(position));
        // Positions 1, 2 and 3 get sans serif, serif and monospace; other positions (a recycled
        // row too) get the default typeface.
        if( position == 1 )
            viewTitle.setTypeface(Typeface.SANS_SERIF);
        else if( position == 2 )
            viewTitle.setTypeface(Typeface.SERIF);
        else if( position == 3 )
            viewTitle.setTypeface(Typeface.MONOSPACE);
        else
            viewTitle.setTypeface(Typeface.DEFAULT);

        convertView.setBackgroundColor(Color.WHITE);

        return convertView;
    }
}

/*
 * Feeds a list of named colours to an AdapterView and reuses row views when it can; each row shows
 * a name and a swatch filled from the item's colour string. With the font-colour flag set, an
 * extra "Auto" row sits at position 0, and every later position maps to list index position - 1.
 */
package com.belverel.xdfplus;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

class MyColorListAdapter extends BaseAdapter {
    Context m_context;          // 상위 액티비티
    LayoutInflater m_inflater;         // LayouInflater
    /**
     * When true, getCount and getView shift every entry down by one to make room for the Auto row.
     */
    boolean m_bFontColor;
    ArrayList<MyColorListItem> m_arrList;          // 항목 배열list
    int m_layout;           // 항목 row 레이아웃

    public MyColorListAdapter(Context context, int alayout, ArrayList<MyColorListItem> aarSrc, boolean bFontColor) {
        m_context = context;
        m_inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        m_arrList = aarSrc;         // 항목 배열list 가져오기
        m_layout = alayout;
        m_bFontColor = bFontColor;
    }

    public int getCount() {                    // list item 개수 리턴
        if( m_bFontColor )
            return m_arrList.size() + 1;
        else
            return m_arrList.size();
    }

    public String getItem(int position) {     // item 문자열 리턴
        if( m_bFontColor )
            return "";
        else
            return m_arrList.get(position).m_strName;
    }

    public long getItemId(int position) {        // item id 값 리턴
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {

        // A recycled row may be reused here, so every branch below must reset the layout
        // visibility it may have changed.
        if( convertView == null )
            convertView = m_inflater.inflate(m_layout, parent, false);    // 하나의 row를 parent에 얹음.
        // parent가 있을 경우, parent에 convertView 삽입,
        // false가 있을 경우 convertVeiw를 반환함.

        TextView viewTitle = (TextView) convertView.findViewById(R.id.pop_tag_color);
        ImageView viewValue = (ImageView) convertView.findViewById(R.id.pop_value_color);
        RelativeLayout layout = (RelativeLayout)convertView.findViewById(R.id.pop_value_color_layout);

        if (m_bFontColor) {
            if (position == 0) {
                viewTitle.setText("Auto");
                layout.setVisibility(View.INVISIBLE);
            } else {
                // Offset example: with three colours, getCount gives 4 and position 3 reads index
                // 2. parseColor throws IllegalArgumentException if the string cannot be parsed.
                viewValue.setBackgroundColor(Color.parseColor(m_arrList.get(position - 1).m_strValue));
                viewTitle.setText(m_arrList.get(position - 1).m_strName);
                // A recycled row may have been the Auto row, whose swatch was hidden, so it is
                // shown again.
                layout.setVisibility(View.VISIBLE);
            }
        } else {
            viewTitle.setText(m_arrList.get(position).m_strName);
            viewValue.setBackgroundColor(Color.parseColor(m_arrList.get(position).m_strValue));
            layout.setVisibility(View.VISIBLE);
        }
        convertView.setBackgroundColor(Color.WHITE);

        return convertView;
    }
}

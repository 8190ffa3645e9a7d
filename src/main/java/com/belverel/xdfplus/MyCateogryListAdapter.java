package com.belverel.xdfplus;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Shows one title per MyCategoryListItem. The list is kept by reference, not copied, so later
 * changes to it show up in getCount and getView.
 */
class MyCateogryListAdapter extends BaseAdapter {
    Context                m_context;          // 상위 액티비티
    LayoutInflater         m_inflater;         // LayouInflater
    ArrayList<MyCategoryListItem>   m_arrList;          // 항목 배열list
    int                    m_layout;           // 항목 row 레이아웃

    public MyCateogryListAdapter(Context context, int alayout, ArrayList<MyCategoryListItem> aarSrc) {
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
        // The id is just the row position, so ids change when items are inserted or removed.
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {

        // A new row is inflated on every call, so no text carries over from another row.
        View view = m_inflater.inflate(m_layout, parent, false);    // 하나의 row를 parent에 얹음.
        // parent가 있을 경우, parent에 convertView 삽입,
        // false가 있을 경우 convertVeiw를 반환함.

        TextView viewTitle = (TextView) view.findViewById(R.id.cell_category_title);
        viewTitle.setText(m_arrList.get(position).m_strTitle);

        return view;
    }
}

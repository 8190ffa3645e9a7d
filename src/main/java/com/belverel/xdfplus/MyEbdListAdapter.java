/*
 * Feeds title, URL and login rows to an AdapterView, with one MyEbdListItem per position. Each row
 * shows the title, shows the URL only when there is one, and shows an icon picked by the login
 * flag.
 */
package com.belverel.xdfplus;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

class MyEbdListAdapter extends BaseAdapter {
    Context m_context;          // 상위 액티비티
    LayoutInflater m_inflater;  // LayouInflater
    ArrayList<MyEbdListItem> m_arrList;  // 항목 배열list
    int m_layout;               // 항목 row 레이아웃

    public MyEbdListAdapter(Context context, int alayout, ArrayList<MyEbdListItem> aarSrc) {
        m_context = context;
        m_inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        m_arrList = aarSrc;         // 항목 배열list 가져오기
        m_layout = alayout;
    }

    public int getCount() {                    // list item 개수 리턴
        return m_arrList.size();
    }

    public String getItem(int position) {     // item 문자열 리턴
        // Returns the item's title, while getItemId below returns the position itself.
        return m_arrList.get(position).m_strTitle;
    }

    public long getItemId(int position) {        // item id 값 리턴
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {

        // Inflates a new row on every call and ignores convertView, so the height and gravity
        // changes below never carry over to another row.
        View view = m_inflater.inflate(m_layout, parent, false);    // 하나의 row를 parent에 얹음.
        // parent가 있을 경우, parent에 convertView 삽입,
        // false가 있을 경우 convertVeiw를 반환함.
        TextView viewTitle = (TextView) view.findViewById(R.id.cell_ebd_title);
        viewTitle.setText(m_arrList.get(position).m_strTitle);
        TextView viewUrl = (TextView)view.findViewById(R.id.cell_ebd_url);
        // An empty URL collapses its view to zero height and centres the title vertically;
        // m_strUrl must not be null, or length() throws.
        if( m_arrList.get(position).m_strUrl.length() == 0 ) {
            viewUrl.setHeight(0);
            viewTitle.setGravity(Gravity.CENTER_VERTICAL);
        }
        else
            viewUrl.setText(m_arrList.get(position).m_strUrl);
        ImageView imglogin = (ImageView)view.findViewById(R.id.cell_ebd_login);
        // A logged-in entry gets the highlighted detail drawable, and the others get the plain
        // one.
        if( m_arrList.get(position).m_bLogin == true )
            imglogin.setImageResource(R.drawable.btn_detail_over);
        else
            imglogin.setImageResource(R.drawable.btn_detail);

        return view;
    }
}

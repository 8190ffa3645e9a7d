/*
 * Holds one MyEbdListAdapter row: a title, a URL (an empty URL hides its view) and a login flag
 * that picks the icon.
 */
package com.belverel.xdfplus;

class MyEbdListItem {
    public String m_strTitle;
    public String m_strUrl;
    public boolean m_bLogin;

    MyEbdListItem(String strTitle, String strUrl, boolean bLogin) {
        this.m_strTitle = strTitle;
        this.m_strUrl = strUrl;
        this.m_bLogin = bLogin;
    }
}

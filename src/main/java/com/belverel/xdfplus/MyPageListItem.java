/*
 * Holds one page-list row: a title and a page index, which MyPageListAdapter shows as m_nPage + 1.
 */
package com.belverel.xdfplus;

class MyPageListItem {
    public String m_strTitle;
    public int m_nPage;

    MyPageListItem(String strTitle, int nPage) {
        this.m_strTitle = strTitle;
        this.m_nPage = nPage;
    }
}

/*
 * Holds one colour row: a display name and a colour string for Color.parseColor.
 */
package com.belverel.xdfplus;

class MyColorListItem {
    public String m_strName;
    public String m_strValue;

    MyColorListItem(String strName, String strValue) {
        this.m_strName = strName;
        this.m_strValue = strValue;
    }
}

/*
 * Holds the title of one category list entry.
 */
package com.belverel.xdfplus;

class MyCategoryListItem {
	public String 		m_strTitle;

	MyCategoryListItem(String strTitle){
		m_strTitle = strTitle;
	}
}

package com.belverel.util;

import java.util.ArrayList;

/**
 * Data holders of the shelf screens: books, categories, e-book services (stores "01" and
 * libraries "03"), visit / auto-login rows and the DRM user records of an XDF file.
 */
public class shelfBasicData {

	public static class shelfBookData {
		public String m_strBookGUID = "";
		public String m_strTitle = "";
		public String m_strAuthor = "";
		public String m_strPublisher = "";
		public String m_strFileType = "";
		public String m_strStartDate = "";
		public String m_strEndDate = "";
		public String m_strRegDate = "";
		public String m_strGroupCode = "";
		public String m_strRentalCount = "";
		public String m_strReserveCount = "";
		public String m_strHoldingCount = "";
		public String m_strDownFlag = "";
		public String m_strCoverURL = "";
		public String m_strLentFlag = "";
		public String m_strIndex = "";
		public String m_strLibId = "";
		public String m_strBookNum = "";
		public String m_strCertHost = "";
	}

	public static class shelfCategoryData {
		public String m_strCategoryCode = "";
		public String m_strCategoryName = "";
	}

	public static class shelfEDBData {
		public String m_strGUID = "";
		public String m_strName = "";
		public String m_strGroup = "";
		public String m_strWebURL = "";
		public String m_strLoginURL = "";
		public String m_strHostCappuccino = "";
		public String m_strHost = "";
		public String m_strUserGUID = "";
		public String m_strUserName = "";
		public String m_strID = "";
		public String m_strPW = "";
		public String m_strBookListURL = "";
		public String m_strCoverURL = "";
		public String m_strBookDownURL = "";
		public boolean m_bLogin = false;
		public boolean m_bAuto = false;
		public boolean m_bLandR = false;
		public ArrayList<shelfBookData> m_arrBookList = new ArrayList<shelfBookData>();
		public ArrayList<shelfBookData> m_arrNewList = new ArrayList<shelfBookData>();

		/** Ends the sign-in; the directory fields and the GUID stay. */
		public void LogoutClear() {
			m_bLogin = false;
			m_bAuto = false;
			m_bLandR = false;
			m_strUserGUID = "";
			m_strUserName = "";
			m_strID = "";
			m_strPW = "";
			m_arrBookList.clear();
			m_arrNewList.clear();
		}

		/** Empties the user's books so that the next list screen fetches them again. */
		public void ClearBook() {
			m_arrBookList.clear();
		}

		/** After a loan: the user's loans are fetched again. */
		public void ClearMyLibraryBook() {
			ClearBook();
		}
	}

	public static class shelfEDBMiniData {
		public String m_strGroupCode = "";
		public String m_strGUID = "";
		public String m_strID = "";
		public String m_strPW = "";
		public int m_nIndex = 0;
	}

	public static class shelfXDFDRmData {
		public String m_strURL = "";
		public String m_strID = "";
		public String m_strPW = "";
	}
}

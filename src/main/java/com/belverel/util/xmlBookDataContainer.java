/*
 * Hands an xmlBook between Android components through Parcelable without serialising it.
 * writeToParcel writes nothing, and createFromParcel returns the last instance constructed, which
 * is kept in a static field, so this works only within one process.
 */
package com.belverel.util;

import android.os.Parcel;
import android.os.Parcelable;

import com.belverel.xdfplus.xmlBook;

public class xmlBookDataContainer implements Parcelable { //class for intent datahandling

	private static xmlBook m_book;

	public xmlBookDataContainer(xmlBook data) {
		m_book = data;
		pd =this;
	}

	public xmlBook getData() {
		return m_book;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
	}

	static  xmlBookDataContainer pd = null;
	public static final Parcelable.Creator<xmlBookDataContainer> CREATOR = new Parcelable.Creator<xmlBookDataContainer>() {
		@Override
		public xmlBookDataContainer createFromParcel(Parcel in) {
			return pd;
		}

		@Override
		public xmlBookDataContainer[] newArray(int size) {
			return new xmlBookDataContainer[size];
		}
	};

}

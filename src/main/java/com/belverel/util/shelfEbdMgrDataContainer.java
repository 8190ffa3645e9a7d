/*
 * Hands a shelfEbdManager between Android components through Parcelable without serialising it.
 * writeToParcel writes nothing, and createFromParcel returns the last instance constructed, which
 * is held in a static field. Unparcelling therefore works only in the same process and only after
 * construction.
 */
package com.belverel.util;

import android.os.Parcel;
import android.os.Parcelable;

public class shelfEbdMgrDataContainer implements Parcelable { //class for intent datahandling

	private static shelfEbdManager m_shelf;

	public shelfEbdMgrDataContainer(shelfEbdManager data) {
		m_shelf = data;
		pd = this;
	}

	public shelfEbdManager getData() {
		return m_shelf;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
	}

	static shelfEbdMgrDataContainer pd = null;
	public static final Parcelable.Creator<shelfEbdMgrDataContainer> CREATOR = new Parcelable.Creator<shelfEbdMgrDataContainer>() {
		@Override
		public shelfEbdMgrDataContainer createFromParcel(Parcel in) {
			return pd;
		}

		@Override
		public shelfEbdMgrDataContainer[] newArray(int size) {
			return new shelfEbdMgrDataContainer[size];
		}
	};

}

/*
 * Hands a book record to another screen through an Intent without serializing it: the constructor
 * puts the record and itself in static fields, writeToParcel writes nothing, and CREATOR returns
 * the stored container.
 */
package com.belverel.util;

import android.os.Parcel;
import android.os.Parcelable;

public class shelfBookDataContainer implements Parcelable { //class for intent datahandling

	/**
	 * Static, so the receiver gets the same object that was handed on.
	 */
	private static shelfBasicData.shelfBookData m_book;

	public shelfBookDataContainer(shelfBasicData.shelfBookData data) {
		m_book = data;
		pd = this;
	}

	public shelfBasicData.shelfBookData getData() {
		return m_book;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
	}

	static shelfBookDataContainer pd = null;
	public static final Parcelable.Creator<shelfBookDataContainer> CREATOR = new Parcelable.Creator<shelfBookDataContainer>() {
		@Override
		public shelfBookDataContainer createFromParcel(Parcel in) {
			// The parcel is ignored, so a receiver gets the container constructed most recently in
			// this process.
			return pd;
		}

		@Override
		public shelfBookDataContainer[] newArray(int size) {
			return new shelfBookDataContainer[size];
		}
	};

}

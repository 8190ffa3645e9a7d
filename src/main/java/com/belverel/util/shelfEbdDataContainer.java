/*
 * Hands an e-book service record to another screen through an Intent without serializing it: the
 * constructor puts the record and itself in static fields, writeToParcel writes nothing, and
 * CREATOR returns the stored container.
 */
package com.belverel.util;

import android.os.Parcel;
import android.os.Parcelable;

public class shelfEbdDataContainer implements Parcelable { //class for intent datahandling

	/**
	 * Static, so the receiver gets the same object that was handed on.
	 */
	private static shelfBasicData.shelfEDBData m_ebd;

	public shelfEbdDataContainer(shelfBasicData.shelfEDBData data) {
		m_ebd = data;
		pd = this;
	}

	public shelfBasicData.shelfEDBData getData() {
		return m_ebd;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
	}

	static shelfEbdDataContainer pd = null;
	public static final Parcelable.Creator<shelfEbdDataContainer> CREATOR = new Parcelable.Creator<shelfEbdDataContainer>() {
		@Override
		public shelfEbdDataContainer createFromParcel(Parcel in) {
			// The parcel is ignored, so a receiver gets the container constructed most recently in
			// this process.
			return pd;
		}

		@Override
		public shelfEbdDataContainer[] newArray(int size) {
			return new shelfEbdDataContainer[size];
		}
	};

}

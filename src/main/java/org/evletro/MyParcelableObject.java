package org.evletro;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The Class MyParcelableObject.
 */
public class MyParcelableObject implements Parcelable {
	
	/** The m data. */
	private Object[] mData;

	/*
	 * (non-Javadoc)
	 * @see android.os.Parcelable#describeContents()
	 */
	public int describeContents() {
		return 0;
	}

	/*
	 * (non-Javadoc)
	 * @see android.os.Parcelable#writeToParcel(android.os.Parcel, int)
	 */
	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeArray(mData);
	}

	/**
	 * Instantiates a new my parcelable object.
	 *
	 * @param in the in
	 */
	private MyParcelableObject(Parcel in) {
		mData = in.readArray(getClass().getClassLoader());
	}

	/**
	 * Instantiates a new my parcelable object.
	 *
	 * @param data the data
	 */
	public MyParcelableObject(Object[] data) {
		this.mData = data;
	}

	/** The Constant CREATOR. */
	public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {

		public MyParcelableObject createFromParcel(Parcel in) {
			return new MyParcelableObject(in);
		}

		public MyParcelableObject[] newArray(int size) {
			return new MyParcelableObject[size];
		}
	};

	/**
	 * Gets the data.
	 *
	 * @return the data
	 */
	public Object[] getData() {
		return mData;
	}
}

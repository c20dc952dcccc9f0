/*
 * Carries an Object array through a Parcel: writeToParcel uses Parcel.writeArray and CREATOR
 * rebuilds it through the private constructor with readArray, so every element must be a type
 * Parcel can write as a value.
 */
package org.evletro.library;

import android.os.Parcel;
import android.os.Parcelable;

public class MyParcelableObject implements Parcelable {

    private Object[] mData;

    /**
     * Keeps the caller's array reference, so later changes to it show through getData.
     */
    public MyParcelableObject(Object[] data) {
        mData = data;
    }

    public Object[] getData() {
        return mData;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeArray(mData);
    }

    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        public MyParcelableObject createFromParcel(Parcel in) {
            return new MyParcelableObject(in);
        }

        public MyParcelableObject[] newArray(int size) {
            return new MyParcelableObject[size];
        }
    };

    private MyParcelableObject(Parcel in) {
        mData = in.readArray(getClass().getClassLoader());
    }
}

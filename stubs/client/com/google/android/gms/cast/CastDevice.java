/*
 * Stand-in for the Cast SDK's CastDevice: a plain device for running the app here; not the real
 * library. It only carries the device's name through an Intent.
 */
package com.google.android.gms.cast;

import android.os.Parcel;
import android.os.Parcelable;

public class CastDevice implements Parcelable {

    public static final Parcelable.Creator<CastDevice> CREATOR = new Parcelable.Creator<CastDevice>() {
        @Override
        public CastDevice createFromParcel(Parcel in) {
            return new CastDevice(in.readString());
        }

        @Override
        public CastDevice[] newArray(int size) {
            return new CastDevice[size];
        }
    };

    private final String friendlyName;

    public CastDevice(String friendlyName) {
        this.friendlyName = friendlyName;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(friendlyName);
    }
}

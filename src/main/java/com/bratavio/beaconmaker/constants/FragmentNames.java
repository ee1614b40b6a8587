/*
 * Names the app's screens as an enum that can travel in a Parcel. Only the ordinal is written, and
 * createFromParcel maps it back through values(). Reordering or inserting constants therefore
 * changes which name an already written number reads back as.
 */
package com.bratavio.beaconmaker.constants;

import android.os.Parcel;
import android.os.Parcelable;

public enum FragmentNames implements Parcelable{
    SPLASH_SCREEN,
    BEACON_LIST_FRAGMENT,
    BEACON_DETAILS_FRAGMENT,
    IBEACON_CONFIGURATION_FRAGMENT;

    public static final Creator<FragmentNames> CREATOR = new Creator<FragmentNames>() {
        public FragmentNames createFromParcel(Parcel in) {
            return FragmentNames.values()[in.readInt()];
        }

        public FragmentNames[] newArray(int size) {
            return new FragmentNames[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.ordinal());
    }
}

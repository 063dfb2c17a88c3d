/*
 * Carries one destination between Android components as a Parcelable; the four string fields are
 * written and read in one fixed order, and each may be null.
 */
package com.oblarel.net.bean;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A destination offered in a search block of the featured feed.
 */
public class SearchDataItem implements Parcelable {
    public String id;
    public String type;
    public String name;
    public String url;

    public SearchDataItem() {
    }

    /**
     * Reads the fields in the same order writeToParcel writes them; adding a field or changing
     * this order on one side only swaps or corrupts values.
     */
    protected SearchDataItem(Parcel in) {
        id = in.readString();
        type = in.readString();
        name = in.readString();
        url = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(type);
        dest.writeString(name);
        dest.writeString(url);
    }

    @Override
    public int describeContents() {
        // Zero, because none of the fields is a file descriptor.
        return 0;
    }

    /**
     * Android needs this public static CREATOR to rebuild the object from a Parcel.
     */
    public static final Creator<SearchDataItem> CREATOR = new Creator<SearchDataItem>() {
        @Override
        public SearchDataItem createFromParcel(Parcel in) {
            return new SearchDataItem(in);
        }

        @Override
        public SearchDataItem[] newArray(int size) {
            return new SearchDataItem[size];
        }
    };
}

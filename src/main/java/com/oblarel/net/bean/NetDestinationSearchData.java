/*
 * Titled list of search items made Parcelable so it can be passed between Android components; the
 * read and write orders must match, with the title first and then the list.
 */
package com.oblarel.net.bean;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 * A titled block of destinations offered for search in the featured feed.
 */
public class NetDestinationSearchData implements Parcelable {
    public String title;
    public ArrayList<SearchDataItem> searchDataItems;

    public NetDestinationSearchData() {
    }

    protected NetDestinationSearchData(Parcel in) {
        title = in.readString();
        // Builds each item through SearchDataItem.CREATOR, pairing with writeTypedList below; a
        // list written as null reads back as null.
        searchDataItems = in.createTypedArrayList(SearchDataItem.CREATOR);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeTypedList(searchDataItems);
    }

    @Override
    public int describeContents() {
        // Zero means no file descriptors are carried.
        return 0;
    }

    public static final Creator<NetDestinationSearchData> CREATOR = new Creator<NetDestinationSearchData>() {
        @Override
        public NetDestinationSearchData createFromParcel(Parcel in) {
            return new NetDestinationSearchData(in);
        }

        @Override
        public NetDestinationSearchData[] newArray(int size) {
            return new NetDestinationSearchData[size];
        }
    };
}

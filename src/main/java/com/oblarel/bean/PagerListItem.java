/*
 * Holds one page of preview items plus two flags and passes them through a Parcel: the typed list
 * first, then listGotoTop, then lastItem, each flag as one byte.
 */
package com.oblarel.bean;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class PagerListItem implements Parcelable {

    private List<ISpotPreviewItem> data = new ArrayList<ISpotPreviewItem>();
    private boolean listGotoTop = false;
    private boolean lastItem = false;

    public PagerListItem() {
        super();
    }

    /**
     * data is already a fresh empty list from its initializer when this runs, so readTypedList
     * fills it. Reads must follow the write order exactly.
     */
    private PagerListItem(Parcel data) {
        data.readTypedList(this.data, ISpotPreviewItem.CREATOR);
        // Any nonzero byte reads as true; writeToParcel only writes 1 or 0.
        listGotoTop = (data.readByte() != 0);
        lastItem = (data.readByte() != 0);
    }

    public void setData(List<ISpotPreviewItem> data) {
        this.data = data;
    }

    public void setListGotoTop(boolean listGotoTop) {
        this.listGotoTop = listGotoTop;
    }

    public void setLastItem(boolean lastItem) {
        this.lastItem = lastItem;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeTypedList(data);
        dest.writeByte((byte) (listGotoTop ? 1 : 0));
        dest.writeByte((byte) (lastItem ? 1 : 0));
    }

    /**
     * A raw Creator whose Object-returning methods delegate to the private constructor and to a
     * typed array of the requested size.
     */
    public static final Parcelable.Creator<PagerListItem> CREATOR = new Parcelable.Creator() {

        public PagerListItem createPagerListItem(Parcel data) {
            return new PagerListItem(data);
        }

        @Override
        public Object createFromParcel(Parcel source) {
            return createPagerListItem(source);
        }

        public PagerListItem[] newPagerListItemArray(int size) {
            return new PagerListItem[size];
        }

        @Override
        public Object[] newArray(int size) {
            return newPagerListItemArray(size);
        }
    };

}

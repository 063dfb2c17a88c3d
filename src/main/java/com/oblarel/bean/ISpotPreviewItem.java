package com.oblarel.bean;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * An item of a story being edited or previewed. The type selects the kind: 0 POI, 1 description,
 * 2 image, 3 day. Subclasses write their type first, then this part, then their own fields, so
 * CREATOR can read the type and build the matching subclass.
 */
public abstract class ISpotPreviewItem implements Parcelable {

    protected int type;

    protected long spotId;

    public ISpotPreviewItem() {
    }

    /**
     * Reads this part only (its own copy of the type, then the spot id); the leading type int has
     * already been consumed by CREATOR.
     */
    public ISpotPreviewItem(Parcel in) {
        type = in.readInt();
        spotId = in.readLong();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(type);
        dest.writeLong(spotId);
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public long getSpotId() {
        return spotId;
    }

    public void setSpotId(long spotId) {
        this.spotId = spotId;
    }

    public static final Parcelable.Creator<ISpotPreviewItem> CREATOR = new Parcelable.Creator<ISpotPreviewItem>() {
        @Override
        public ISpotPreviewItem createFromParcel(Parcel source) {
            int type = source.readInt();
            switch (type) {
                case 0:
                    return new SpotPreviewPoi(source);
                case 1:
                    return new SpotPreviewDescription(source);
                case 2:
                    return new SpotPreviewImage(source);
                case 3:
                    return new SpotPreviewDay(source);
                default:
                    return null;
            }
        }

        @Override
        public ISpotPreviewItem[] newArray(int size) {
            return new ISpotPreviewItem[size];
        }
    };
}

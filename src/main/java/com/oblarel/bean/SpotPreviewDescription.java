package com.oblarel.bean;

import android.os.Parcel;

/**
 * Preview item of type 1, holding the text of a story.
 */
public class SpotPreviewDescription extends ISpotPreviewItem {
    private String description;

    public SpotPreviewDescription() {
        setType(1);
    }

    /**
     * The leading type int is consumed by the caller, not here.
     */
    public SpotPreviewDescription(Parcel in) {
        super(in);
        description = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(type);
        super.writeToParcel(dest, flags);
        dest.writeString(description);
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}

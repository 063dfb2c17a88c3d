/*
 * Describes one gallery photo or video, or a remote image when url is set, and passes it between
 * screens as a Parcelable. setmId and setmDataPath fill every alias of the id and path, and the
 * Parcel constructor goes through them, so after unparceling the aliases agree. Only id and
 * dataPath are written, and the thumbnail bitmap is not written at all. The several path getters
 * all return dataPath.
 */
package com.oblarel.gallery;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * A photo or video of the device gallery, or a remote image of a POI. Screens read the same
 * values under several names (id/imageId/_id, path/dataPath/mediaPath); the setters fill all of
 * them. thumbnail is a decoded preview kept in memory only.
 */
public class Image implements Parcelable {
    /**
     * id, imageId and _id stay equal only when set through setmId; assigning one field directly
     * leaves the others stale.
     */
    public long id;
    public long imageId;
    public long _id;
    public Uri uri;
    public String path;
    public String dataPath;
    public String mediaPath;
    public String url;
    public long dateTaken;
    public double latitude;
    public double longitude;
    public int orientation;
    /**
     * Not parceled, so it is null on an unparceled copy and must be decoded again.
     */
    public Bitmap thumbnail;
    private String mimeType;
    private int width;
    private int height;
    private String videoThum;
    private int videoSeconds;
    private String videoDuration;

    public Image() {
    }

    /**
     * Reads in the order writeToParcel writes; id and path go through the setters so their aliases
     * are filled from the one stored value.
     */
    protected Image(Parcel in) {
        setmId(in.readLong());
        // A null uri is written as null and read back as null.
        uri = in.readParcelable(Uri.class.getClassLoader());
        setmDataPath(in.readString());
        url = in.readString();
        dateTaken = in.readLong();
        latitude = in.readDouble();
        longitude = in.readDouble();
        orientation = in.readInt();
        mimeType = in.readString();
        width = in.readInt();
        height = in.readInt();
        videoThum = in.readString();
        videoSeconds = in.readInt();
        videoDuration = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes id and dataPath only, so imageId, _id, path and mediaPath come back equal to them
        // even if they held other values before.
        dest.writeLong(id);
        dest.writeParcelable(uri, flags);
        dest.writeString(dataPath);
        dest.writeString(url);
        dest.writeLong(dateTaken);
        dest.writeDouble(latitude);
        dest.writeDouble(longitude);
        dest.writeInt(orientation);
        dest.writeString(mimeType);
        dest.writeInt(width);
        dest.writeInt(height);
        dest.writeString(videoThum);
        dest.writeInt(videoSeconds);
        dest.writeString(videoDuration);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<Image> CREATOR = new Creator<Image>() {
        @Override
        public Image createFromParcel(Parcel in) {
            return new Image(in);
        }

        @Override
        public Image[] newArray(int size) {
            return new Image[size];
        }
    };

    public long getId() {
        return id;
    }

    public void setmId(long id) {
        this.id = id;
        this.imageId = id;
        this._id = id;
    }

    public void setmUri(Uri uri) {
        this.uri = uri;
    }

    /**
     * getPath, getThumbnailPath, getLoadOption and getVideoPath all return dataPath, so one value
     * serves thumbnails, full loading and video playback.
     */
    public String getPath() {
        return dataPath;
    }

    public void setmDataPath(String path) {
        this.path = path;
        this.dataPath = path;
        this.mediaPath = path;
    }

    /** The file a thumbnail of this image is decoded from. */
    public String getThumbnailPath() {
        return dataPath;
    }

    /** What the gallery image fetcher decodes this image from. */
    public String getLoadOption() {
        return dataPath;
    }

    public String getVideoPath() {
        return dataPath;
    }

    public void setmMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    /** True for photos; a missing mime type counts as a photo. */
    public boolean isImage() {
        // "image/jpeg" gives true, "video/mp4" false; a null mime type also gives true.
        return mimeType == null || mimeType.startsWith("image");
    }

    /** True for a file on the device, false for a remote image. */
    public boolean isLocal() {
        // A null or empty url counts as local.
        return TextUtils.isEmpty(url);
    }

    public long getDateTaken() {
        return dateTaken;
    }

    public void setmDateTaken(long dateTaken) {
        this.dateTaken = dateTaken;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public int getOrientation() {
        return orientation;
    }

    /**
     * Package-private, so only gallery code sets orientation; it is parceled with the rest.
     */
    void setOrientation(int orientation) {
        this.orientation = orientation;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    /**
     * Package-private like setOrientation; width and height are written to the parcel together.
     */
    void setSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public String getVideoThum() {
        return videoThum;
    }

    public void setVideoThum(String videoThum) {
        this.videoThum = videoThum;
    }

    public int getVideoSeconds() {
        return videoSeconds;
    }

    /**
     * Only sets the seconds; the display text in videoDuration is set separately and is not
     * derived from them here.
     */
    public void setVideoTime(int seconds) {
        this.videoSeconds = seconds;
    }

    /** The video length as shown, e.g. "00:12". */
    public String getVideoTimeText() {
        return videoDuration;
    }

    public void setVideoDuration(String duration) {
        this.videoDuration = duration;
    }
}

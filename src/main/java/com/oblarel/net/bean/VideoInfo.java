/*
 * Holds one video's server metadata plus upload state, filled from JSON by fastjson through its
 * public fields and passed between Android components as a Parcelable. The parcel constructor
 * reads fields in exactly the order writeToParcel writes them, so a field added to one must be
 * added at the same position in the other. CREATOR is what Android uses to rebuild single
 * instances and arrays from a Parcel.
 */
package com.oblarel.net.bean;

import android.os.Parcel;
import android.os.Parcelable;

import com.alibaba.fastjson.annotation.JSONField;

import java.util.ArrayList;
import java.util.List;

public class VideoInfo implements Parcelable {
    /**
     * Values the status field is compared against: transcoding, done or failed.
     */
    public static final int STATUS_TRANSCODING = 0;
    public static final int STATUS_OK = 1;
    public static final int STATUS_FAIL = 2;

    public String url;
    public String cover;
    public int height;
    public int width;
    public int duration;
    public String datetime;
    public String size;
    /**
     * The JSON key "video_list" fills this list. It starts empty, so a response without that key
     * leaves an empty list rather than null, but rebuilding from a Parcel gives null when null was
     * written.
     */
    @JSONField(name = "video_list")
    public List<TransferVideoInfo> transfers = new ArrayList<TransferVideoInfo>();
    public int status;

    public boolean isVideo;
    public String localCover;
    public String videoPath;
    public int videoProgress;
    public boolean videoNeedUpload;
    public String videoId;
    public int uploadStatus;

    public VideoInfo() {

    }

    /**
     * Reads each value in the write order of writeToParcel. Booleans come back from single bytes,
     * where any non-zero byte is true.
     */
    protected VideoInfo(Parcel in) {
        url = in.readString();
        cover = in.readString();
        height = in.readInt();
        width = in.readInt();
        duration = in.readInt();
        datetime = in.readString();
        size = in.readString();
        transfers = in.createTypedArrayList(TransferVideoInfo.CREATOR);
        status = in.readInt();
        isVideo = in.readByte() != 0;
        localCover = in.readString();
        videoPath = in.readString();
        videoProgress = in.readInt();
        videoNeedUpload = in.readByte() != 0;
        videoId = in.readString();
        uploadStatus = in.readInt();
    }

    public static final Creator<VideoInfo> CREATOR = new Creator<VideoInfo>() {
        @Override
        public VideoInfo createFromParcel(Parcel in) {
            return new VideoInfo(in);
        }

        @Override
        public VideoInfo[] newArray(int size) {
            return new VideoInfo[size];
        }
    };

    @Override
    public String toString() {
        // Leaves out transfers and status.
        return "VideoInfo{" +
                "url='" + url + '\'' +
                ", cover='" + cover + '\'' +
                ", height=" + height +
                ", width=" + width +
                ", duration=" + duration +
                ", datetime='" + datetime + '\'' +
                ", size='" + size + '\'' +
                ", isVideo=" + isVideo +
                ", localCover='" + localCover + '\'' +
                ", videoPath='" + videoPath + '\'' +
                ", videoProgress=" + videoProgress +
                ", videoNeedUpload=" + videoNeedUpload +
                ", videoId='" + videoId + '\'' +
                ", uploadStatus=" + uploadStatus +
                '}';
    }

    @Override
    public int describeContents() {
        // 0 means the parcel holds no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(url);
        dest.writeString(cover);
        dest.writeInt(height);
        dest.writeInt(width);
        dest.writeInt(duration);
        dest.writeString(datetime);
        dest.writeString(size);
        // writeTypedList writes each TransferVideoInfo through its own writeToParcel, so that
        // class must keep its read and write order in step too.
        dest.writeTypedList(transfers);
        dest.writeInt(status);
        // true is written as 1 and false as 0, matching the != 0 test on read.
        dest.writeByte((byte) (isVideo ? 1 : 0));
        dest.writeString(localCover);
        dest.writeString(videoPath);
        dest.writeInt(videoProgress);
        dest.writeByte((byte) (videoNeedUpload ? 1 : 0));
        dest.writeString(videoId);
        dest.writeInt(uploadStatus);
    }
}

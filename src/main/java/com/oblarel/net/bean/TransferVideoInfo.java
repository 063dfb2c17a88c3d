/*
 * Describes a transcoded video file, taking its size from "trans_size" and its link from "path" in
 * JSON. All seven fields move through a Parcel.
 */
package com.oblarel.net.bean;

import android.os.Parcel;
import android.os.Parcelable;

import com.alibaba.fastjson.annotation.JSONField;

public class TransferVideoInfo implements Parcelable {
    //源视频名
    public String name;
    @JSONField(name = "trans_size")
    //源视频大小
    public long transSize;
    //原视频高度
    public int height;
    //源视频宽度
    public int witdh;
    //码率
    public int bitrate;
    //源视频帧率
    public int fps;
    //视频链接
    @JSONField(name = "path")
    public String url;

    public TransferVideoInfo(){

    }

    /**
     * Reads name, size, height, width, fps, url and finally bitrate; this differs from the
     * declaration order, so the write side must keep the same sequence.
     */
    protected TransferVideoInfo(Parcel in) {
        name = in.readString();
        transSize = in.readLong();
        height = in.readInt();
        witdh = in.readInt();
        fps = in.readInt();
        url = in.readString();
        bitrate = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeLong(transSize);
        dest.writeInt(height);
        dest.writeInt(witdh);
        dest.writeInt(fps);
        dest.writeString(url);
        dest.writeInt(bitrate);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Creates instances through the protected constructor, which this nested creator can reach.
     */
    public static final Creator<TransferVideoInfo> CREATOR = new Creator<TransferVideoInfo>() {
        @Override
        public TransferVideoInfo createFromParcel(Parcel in) {
            return new TransferVideoInfo(in);
        }

        @Override
        public TransferVideoInfo[] newArray(int size) {
            return new TransferVideoInfo[size];
        }
    };
}

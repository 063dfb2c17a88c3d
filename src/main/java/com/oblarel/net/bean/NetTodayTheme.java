/*
 * Holds one theme entry (URLs, titles, counts, cover text and mask) and round-trips all twelve
 * public fields through a Parcel. The constructor reads strings and ints in the same sequence that
 * writeToParcel writes them. That sequence is the only link between the two, so a new field has to
 * be added at the same position on both sides. toString prints every field for logging.
 */
package com.oblarel.net.bean;

import android.os.Parcel;
import android.os.Parcelable;

public class NetTodayTheme  implements Parcelable{

    public String url;
    public String title;
    public int type;
    public String htmlUrl;
    public String coverUrl;
    public String text;
    public int commentCount;
    public int likedCount;
    public int id;
    public String coverTitle;
    public String coverSubTitle;
    public int coverMask;

    public NetTodayTheme() {

    }

    /**
     * The order here must match writeToParcel exactly, because Parcel values carry no names;
     * swapping two ints such as commentCount and likedCount would silently exchange their values.
     */
    public NetTodayTheme(Parcel source) {
        this.url = source.readString();
        this.title = source.readString();
        this.type = source.readInt();
        this.htmlUrl = source.readString();
        this.coverUrl = source.readString();
        this.text = source.readString();
        this.commentCount = source.readInt();
        this.likedCount = source.readInt();
        this.id = source.readInt();
        this.coverTitle = source.readString();
        this.coverSubTitle = source.readString();
        this.coverMask = source.readInt();
    }

    @Override
    public String toString() {
        // Builds one line holding all twelve fields for logging; null strings print as "null".
        return "NetTheme [url=" + url + ", title=" + title + ", type=" + type
                + ", htmlUrl=" + htmlUrl + ", coverUrl=" + coverUrl + ", text="
                + text + ", commentConut = " + commentCount + ", likedCount = " + likedCount +", id=" + id + ", coverTitle=" + coverTitle
                + ", coverSubTitle=" + coverSubTitle + ", coverMask="
                + coverMask + "]";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Fields are written in declaration order, which the parcel constructor mirrors.
        dest.writeString(this.url);
        dest.writeString(this.title);
        dest.writeInt(this.type);
        dest.writeString(this.htmlUrl);
        dest.writeString(this.coverUrl);
        dest.writeString(this.text);
        dest.writeInt(this.commentCount);
        dest.writeInt(this.likedCount);
        dest.writeInt(this.id);
        dest.writeString(this.coverTitle);
        dest.writeString(this.coverSubTitle);
        dest.writeInt(this.coverMask);
    }

    /**
     * Parcel uses this to rebuild a theme from bytes and to allocate arrays of them, whose slots
     * start null.
     */
    public static final Creator<NetTodayTheme> CREATOR = new Creator<NetTodayTheme>() {
        // 使用这个方法从Parcel中取出实现了Parcelable接口的实例
        @Override
        public NetTodayTheme createFromParcel(Parcel source) {
            return new NetTodayTheme(source);
        }

        @Override
        public NetTodayTheme[] newArray(int size) {
            return new NetTodayTheme[size];
        }
    };
}

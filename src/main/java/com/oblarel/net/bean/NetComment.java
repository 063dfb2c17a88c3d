/*
 * Comment data is carried between Android components as a Parcelable; the Parcel constructor reads
 * fields in exactly the order writeToParcel writes them, and CREATOR is what the platform calls to
 * rebuild a comment.
 */
package com.oblarel.net.bean;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

/**
 * A comment on an item. parentNetComment is the comment this one answers, holding only its id and
 * text; dateAdded is in milliseconds.
 */
public class NetComment implements Parcelable, Serializable {
    public long id;
    public String comment;
    public long dateAdded;
    public int device;
    public NetUser user;
    public NetComment parentNetComment;

    public NetComment() {
    }

    protected NetComment(Parcel in) {
        id = in.readLong();
        comment = in.readString();
        dateAdded = in.readLong();
        device = in.readInt();
        user = in.readParcelable(NetUser.class.getClassLoader());
        // The parent is itself parcelled recursively, so a chain of replies is carried as deep as
        // its parent links go.
        parentNetComment = in.readParcelable(NetComment.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeString(comment);
        dest.writeLong(dateAdded);
        dest.writeInt(device);
        // Keep this order matched with the Parcel constructor; a field added here must be read at
        // the same position there.
        dest.writeParcelable(user, flags);
        dest.writeParcelable(parentNetComment, flags);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<NetComment> CREATOR = new Creator<NetComment>() {
        @Override
        public NetComment createFromParcel(Parcel in) {
            return new NetComment(in);
        }

        @Override
        public NetComment[] newArray(int size) {
            return new NetComment[size];
        }
    };
}

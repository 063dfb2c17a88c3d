/*
 * Carries one tip with its like state, time text, trip id, content and tags, and can be flattened
 * into a Parcel. The parcel holds seven fields in a fixed order; mNetUser and isVerified are not
 * written, so they come back null and false. Equality and hashing use only id.
 */
package com.oblarel.net.bean;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

public class NetTip implements Parcelable {
	public long id;
	public boolean liked;
	public int likedCount;
	public String dataTime;
	public long trip_id;
	public String content;
	public List<NetTag> tags;
	public NetUser mNetUser;
    public boolean isVerified;

	public NetTip() {

	}

	public NetTip(Parcel source) {
		this.id = source.readLong();
        // A boolean goes across as one byte: 1 for true, and any other byte is read back as false.
        this.liked = source.readByte() == 1;
		this.likedCount = source.readInt();
		this.dataTime = source.readString();
		this.trip_id = source.readLong();
		this.content = source.readString();
		// Tags must be read last, matching the writeList at the end of writeToParcel.
		this.tags = source.readArrayList(NetTag.class.getClassLoader());
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(this.id);
        dest.writeByte((byte) (this.liked ? 1 : 0));
		dest.writeInt(this.likedCount);
		dest.writeString(this.dataTime);
		dest.writeLong(this.trip_id);
		dest.writeString(this.content);
		dest.writeList(this.tags);
	}

	public static final Creator<NetTip> CREATOR = new Creator<NetTip>() {
		// 使用这个方法从Parcel中取出实现了Parcelable接口的实例
		@Override
		public NetTip createFromParcel(Parcel source) {
			return new NetTip(source);
		}

		@Override
		public NetTip[] newArray(int size) {
			return new NetTip[size];
		}
	};

	/**
	 * Folds the 64-bit id into an int by XOR of its two halves; for id 5 the result is 31 * 1 + 5
	 * = 36.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + (int) (id ^ (id >>> 32));
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		NetTip other = (NetTip) obj;
		if (id != other.id)
			return false;
		return true;
	}

}

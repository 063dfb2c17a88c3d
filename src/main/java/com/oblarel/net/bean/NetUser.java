/*
 * Describes a user as fastjson reads it, with the three avatar sizes taken from the avatar_s,
 * avatar_m and avatar_l keys. The object can travel by Parcel or by Java serialization. The parcel
 * carries only the seven fields declared before CREATOR, so the level, cover, SNS and uid fields
 * are dropped there. A third constructor copies identity and avatars from a User.
 */
package com.oblarel.net.bean;

import android.os.Parcel;
import android.os.Parcelable;

import com.alibaba.fastjson.annotation.JSONField;
import com.oblarel.bean.User;

import java.io.Serializable;

public class NetUser implements Parcelable, Serializable {
	@JSONField(name = "id")
	public long id;
	@JSONField(name = "name")
	public String name;
	@JSONField(name = "avatar_s")
	public String avatarSmall;
	@JSONField(name = "avatar_m")
	public String avatarNorm;
	@JSONField(name = "avatar_l")
	public String avatarLarger;
	/**
	 * Defaults to an empty string, yet a parcel copy holds null if null was written.
	 */
	public String bio = "";
	public int relationship;

	public NetUser() {

	}

	/**
	 * Reads id, name, the three avatars, bio and relationship in the order writeToParcel wrote
	 * them.
	 */
	public NetUser(Parcel in) {
		id = in.readLong();
		name = in.readString();
		avatarSmall = in.readString();
		avatarNorm = in.readString();
		avatarLarger = in.readString();
		bio = in.readString();
		relationship = in.readInt();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(id);
		dest.writeString(name);
		dest.writeString(avatarSmall);
		dest.writeString(avatarNorm);
		dest.writeString(avatarLarger);
		dest.writeString(bio);
		dest.writeInt(relationship);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public static final Creator<NetUser> CREATOR = new Creator<NetUser>() {
		@Override
		public NetUser createFromParcel(Parcel in) {
			return new NetUser(in);
		}

		@Override
		public NetUser[] newArray(int size) {
			return new NetUser[size];
		}
	};

	/**
	 * Fields from here on are outside the parcel format and reset to their defaults in a parceled
	 * copy.
	 */
	public boolean isV;
	public String lv;
	public boolean showBtnFollow = false;
	public String lvName;
	public String levelName;
	public String levelValue;
	public String cover;
	public int sns_type;
	public int content_type;
	public String snsUserName;
	public String uid;

	/**
	 * Copies id, name and the three avatar URLs, with avatarLarge feeding avatarLarger; bio stays
	 * empty and relationship stays zero.
	 */
	public NetUser(User user) {
		this.id = user.userId;
		this.name = user.name;
		this.avatarSmall = user.avatarSmall;
		this.avatarNorm = user.avatarNorm;
		this.avatarLarger = user.avatarLarge;
	}
}

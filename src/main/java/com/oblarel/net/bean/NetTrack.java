/*
 * Holds one track record of a trip: text, photos and their size, place names, two coordinate
 * pairs, counters, its user and optional video info. writeToParcel and the Parcel constructor move
 * most fields in one fixed order, ending with the user, header flag, day, title and video. netpoi,
 * model, lastTime and timeZone are left out of the parcel, so a rebuilt track has them null or
 * false. toString reports the fields up to day but omits tripName, the photo size, shared, title
 * and video.
 */
package com.oblarel.net.bean;

import android.os.Parcel;
import android.os.Parcelable;

public class NetTrack implements Parcelable {
	public long id;
	public long tripId;
	/**
	 * Starts as an empty string, but a parcel copy takes whatever was written, so it is null if
	 * the source held null.
	 */
	public String tripName = "";
	public String text;
	public String photo;
	public String photoSmall;
	public String province;
	public String city;
	public String country;
	public int privacy;
	public boolean track;
	public int comments;
	public boolean recommended;
	public String localTime;
	public int recommendations;
	public int device;
	public long dateAdded;
	/**
	 * One of two coordinate pairs; all four doubles are parceled in declaration order, mars pair
	 * first.
	 */
	public double marsLatitude;
	public double marsLongitude;
	public double latitude;
	public double longitude;
	/**
	 * A fresh instance always has a user object, while a parcel copy replaces it with whatever was
	 * written.
	 */
	public NetUser user = new NetUser();
	public boolean isHeader;
	public int day;
	public NetPoi netpoi;
	public String title;
	public String model;
	public boolean lastTime; //true表示这是最后一条 false反则
	public String timeZone;
	public int photoWidth;
	public int photoHeight;
	public int shared;
	public VideoInfo videoInfo;

	public NetTrack() {
	}

	public NetTrack(Parcel source) {
		this.id = source.readLong();
		this.tripId = source.readLong();
		this.tripName = source.readString();
		this.text = source.readString();
		this.photo = source.readString();
		this.photoSmall = source.readString();
		this.province = source.readString();
		this.city = source.readString();
		this.country = source.readString();
		this.privacy = source.readInt();
		// track, recommended and isHeader are each sent as one byte, where 1 means true.
		this.track = source.readByte() == 1;
		this.comments = source.readInt();
		this.recommended = source.readByte() == 1;
		this.localTime = source.readString();
		this.recommendations = source.readInt();
		this.device = source.readInt();
		this.dateAdded = source.readLong();
		this.marsLatitude = source.readDouble();
		this.marsLongitude = source.readDouble();
		this.latitude = source.readDouble();
		this.longitude = source.readDouble();
		this.photoWidth = source.readInt();
		this.photoHeight = source.readInt();
		this.shared = source.readInt();
		// user.getClass() is safe to call here because the field initialiser has already set user
		// before the constructor body runs; the read then overwrites it.
		this.user = source.readParcelable(user.getClass().getClassLoader());
		this.isHeader = source.readByte() == 1;
		this.day = source.readInt();
		this.title = source.readString();
		// The video info is last on both sides and is read with its own class loader.
		this.videoInfo = source.readParcelable(VideoInfo.class.getClassLoader());
	}

	@Override
	public String toString() {
		return "NetTrack [id=" + id + ", tripId=" + tripId + ", text=" + text
				+ ", photo=" + photo + ", photoSmall=" + photoSmall
				+ ", province=" + province + ", city=" + city + ", country="
				+ country + ", privacy=" + privacy + ", track=" + track
				+ ", comments=" + comments + ", recommended=" + recommended
				+ ", localTime=" + localTime + ", recommendations="
				+ recommendations + ", device=" + device + ", dateAdded="
				+ dateAdded + ", marsLatitude=" + marsLatitude
				+ ", marsLongitude=" + marsLongitude + ", latitude=" + latitude
				+ ", longitude=" + longitude + ", user=" + user
				+ ", isHeader=" + isHeader + ", day=" + day + "]";
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(this.id);
		dest.writeLong(this.tripId);
		dest.writeString(this.tripName);
		dest.writeString(this.text);
		dest.writeString(this.photo);
		dest.writeString(this.photoSmall);
		dest.writeString(this.province);
		dest.writeString(this.city);
		dest.writeString(this.country);
		dest.writeInt(this.privacy);
		dest.writeByte((byte) (this.track ? 1 : 0));
		dest.writeInt(this.comments);
		dest.writeByte((byte) (this.recommended ? 1 : 0));
		dest.writeString(this.localTime);
		dest.writeInt(this.recommendations);
		dest.writeInt(this.device);
		dest.writeLong(this.dateAdded);
		dest.writeDouble(this.marsLatitude);
		dest.writeDouble(this.marsLongitude);
		dest.writeDouble(this.latitude);
		dest.writeDouble(this.longitude);
		dest.writeInt(this.photoWidth);
		dest.writeInt(this.photoHeight);
		dest.writeInt(this.shared);
		// The user is written at the same point where the constructor reads it, after shared and
		// before isHeader.
		dest.writeParcelable(this.user, flags);
		dest.writeByte((byte) (this.isHeader ? 1 : 0));
		dest.writeInt(this.day);
		dest.writeString(this.title);
		dest.writeParcelable(this.videoInfo, 1);
	}

	/**
	 * Rebuilds tracks through the Parcel constructor; newArray leaves each slot null.
	 */
	public static final Creator<NetTrack> CREATOR = new Creator<NetTrack>() {
		public NetTrack createFromParcel(Parcel source) {
			return new NetTrack(source);
		}

		public NetTrack[] newArray(int size) {
			return new NetTrack[size];
		}
	};
}

/*
 * Describes one photo entry in the spot preview list, typed 2: position, description, local source
 * and target paths, remote path and URL, creation time, selection state, keys, size and a
 * last-in-list flag. It round-trips through a Parcel, with the write and the Parcel constructor
 * listing fields in one shared order.
 */
package com.oblarel.bean;

import android.os.Parcel;
import android.os.Parcelable;

public class SpotPreviewImage extends ISpotPreviewItem implements Parcelable{
	private long mThumbnailId;
	private double latitude;
	private double longitude;
	private String imgDescription;
	private String surcePath;
	private String targetPath;
	private String remotePaht;
	private String remoteUrl;
	private long createdTime;
	private boolean check;
	private String photoKey;
	private String detailId;
	private String mQiNiuKey;
	private boolean isLocalImage;
	private int imageWidth;
	private int iamgeHeigh;
	/**
	 * Not part of the parcel, so an item rebuilt from a Parcel always has it false.
	 */
	private boolean isLast;
	public int getImageWidth() {
		return imageWidth;
	}
	
	public void setImageWidth(int imageWidth) {
		this.imageWidth = imageWidth;
	}
	
	public int getIamgeHeigh() {
		return iamgeHeigh;
	}
	
	public void setIamgeHeigh(int iamgeHeigh) {
		this.iamgeHeigh = iamgeHeigh;
	}
	
	public boolean isLocalImage() {
		return isLocalImage;
	}
	
	public void setLocalImage(boolean isLocalImage) {
		this.isLocalImage = isLocalImage;
	}
	
	public String getQiNiuKey() {
		return mQiNiuKey;
	}
	
	public void setQiNiuKey(String mQiNiuKey) {
		this.mQiNiuKey = mQiNiuKey;
	}
	
	public String getDetailId() {
		return detailId;
	}
	
	public void setDetailId(String detailId) {
		this.detailId = detailId;
	}
	
	public String getPhotoKey() {
		return photoKey;
	}
	
	public void setPhotoKey(String photoKey) {
		this.photoKey = photoKey;
	}
	
	public String getRemoteUrl() {
		return remoteUrl;
	}
	
	public void setRemoteUrl(String remoteUrl) {
		this.remoteUrl = remoteUrl;
	}
	public long getmThumbnailId() {
		return mThumbnailId;
	}
	public void setmThumbnailId(long mThumbnailId) {
		this.mThumbnailId = mThumbnailId;
	}
	
	public boolean isLast() {
		return isLast;
	}

	public void setLast(boolean isLast) {
		this.isLast = isLast;
	}
	
	/**
	 * Tags the item with type 2; the poi and day items use 0 and 3.
	 */
	public SpotPreviewImage(){
		setType(2);
	}
	
	/**
	 * Reads fields in exactly the order writeToParcel writes them after the type and the
	 * superclass data; changing one side alone shifts every later value. mThumbnailId comes after
	 * check here, not in declaration order.
	 */
	public SpotPreviewImage(Parcel in) {
		super(in);
		latitude = in.readDouble();
		longitude = in.readDouble();
		imgDescription = in.readString();
		surcePath = in.readString();
		targetPath = in.readString();
		remotePaht = in.readString();
		createdTime = in.readLong();
		// Booleans travel as one byte, 1 for true and 0 for false; any non-zero byte reads back as
		// true.
		check = in.readByte() != 0;
		mThumbnailId = in.readLong();
		remoteUrl = in.readString();
		photoKey = in.readString();
		detailId = in.readString();
		mQiNiuKey = in.readString();
		isLocalImage = in.readByte() != 0;
		imageWidth = in.readInt();
		iamgeHeigh = in.readInt();
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The leading type int is not read by the Parcel constructor, so whoever recreates the
		// item must read it first and then pass the Parcel on.
		dest.writeInt(type);
		super.writeToParcel(dest, flags);
		dest.writeDouble(latitude);
		dest.writeDouble(longitude);
		dest.writeString(imgDescription);
		dest.writeString(surcePath);
		dest.writeString(targetPath);
		dest.writeString(remotePaht);
		dest.writeLong(createdTime);
		dest.writeByte((byte) (check ? 1 : 0));
		dest.writeLong(mThumbnailId);
		dest.writeString(remoteUrl);
		dest.writeString(photoKey);
		dest.writeString(detailId);
		dest.writeString(mQiNiuKey);
		dest.writeByte((byte) (isLocalImage ? 1 : 0));
		// Width and height close the record; a new field must go after them in both methods to
		// keep the two orders matched.
		dest.writeInt(imageWidth);
		dest.writeInt(iamgeHeigh);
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
	public String getImgDescription() {
		return imgDescription;
	}
	public void setImgDescription(String imgDescription) {
		this.imgDescription = imgDescription;
	}
	public String getSurcePath() {
		return surcePath;
	}
	public void setSurcePath(String surcePath) {
		this.surcePath = surcePath;
	}
	public String getTargetPath() {
		return targetPath;
	}
	public void setTargetPath(String targetPath) {
		this.targetPath = targetPath;
	}
	public String getRemotePaht() {
		return remotePaht;
	}
	public void setRemotePaht(String remotePaht) {
		this.remotePaht = remotePaht;
	}
	public long getCreatedTime() {
		return createdTime;
	}
	public void setCreatedTime(long createdTime) {
		this.createdTime = createdTime;
	}
	public boolean isCheck() {
		return check;
	}
	public void setCheck(boolean check) {
		this.check = check;
	}

}

/*
 * Pairs a NetPoi with its images and moves both through a Parcel, the poi first and then the
 * images as a typed array.
 */
package com.oblarel.bean;

import android.os.Parcel;
import android.os.Parcelable;

import com.oblarel.gallery.Image;
import com.oblarel.net.bean.NetPoi;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PhotoPoi implements Parcelable{
	
	public NetPoi poi;
	public List<Image> images = new ArrayList<Image>(); 
	
	public PhotoPoi() {
		
	}
	
	public PhotoPoi(Parcel data) {
		this.poi = (NetPoi)data.readParcelable(NetPoi.class.getClassLoader());
		
		Parcelable[] list = data.readParcelableArray(Image.class.getClassLoader());
		// Copies the Parcelable[] into an Image[] and wraps it with Arrays.asList. After
		// unparceling, images is therefore fixed-size: add or remove throws
		// UnsupportedOperationException, while set works.
		this.images = Arrays.asList(Arrays.asList(list).toArray( new Image[list.length]));
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeParcelable(this.poi, flags);
		
		// The list is converted to an array because writeParcelableArray takes an array, not a
		// List.
		dest.writeParcelableArray(this.images.toArray(new Image[this.images.size()]), flags);
 	}

	public static final Parcelable.Creator<PhotoPoi> CREATOR = new Parcelable.Creator() {

		public PhotoPoi createPhotoPoi(Parcel data) {
			return new PhotoPoi(data);
		}

		@Override
		public Object createFromParcel(Parcel source) {
			return createPhotoPoi(source);
		}

		public PhotoPoi[] newPhotoPoiArray(int size) {
			return new PhotoPoi[size];
		}

		@Override
		public Object[] newArray(int size) {
			return newPhotoPoiArray(size);
		}
	};

}

/*
 * Carries what one share needs: a title, body text, link, an image given either as a bitmap or as
 * a file path, and a fallback bitmap. Each constructor fills exactly one of the two image sources
 * and leaves the other null; only the image path can be changed afterwards.
 */
package com.oblarel.bean;

import android.graphics.Bitmap;

import java.io.Serializable;

public class ShareData implements Serializable {

	public ShareData(String title, String content, String url, Bitmap bitmap, Bitmap defaultBitmap) {
		this.title = title;
		this.content = content;
		this.url = url;
		this.bitmap = bitmap;
		this.defaultBitmap = defaultBitmap;
	}
	

	public ShareData(String title, String content, String url, String imagePath, Bitmap defaultBitmap) {
		this.title = title;
		this.content = content;
		this.url = url;
		this.imagePath = imagePath;
		this.defaultBitmap = defaultBitmap;
	}

	public String getTitle() {
		return title;
	}

	public String getContent() {
		return content;
	}

	public Bitmap getBitmap() {
		return bitmap;
	}
	
	public String getUrl() {
		return url;
	}

	public Bitmap getDefaultBitmap() {
		return defaultBitmap;
	}


	public String getImagePath() {
		return imagePath;
	}

	public void setImagePath(String imagePath) {
		this.imagePath = imagePath;
	}

	private String title;
	private String content;
	private Bitmap bitmap;
	private String url;
	private String imagePath;
	private Bitmap defaultBitmap;

}

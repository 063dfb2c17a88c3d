/*
 * Serializable record of one photo of a spot, built from a server JSON object or through setters.
 * The JSON constructor reads keys named like the fields; isLocalImage, isFirst and isLast are
 * never read from JSON and must be set by the caller. getPhoto, getPhotoUrl and getLocalPath all
 * return the same string, so isLocalImage decides whether it is a path or a URL; getText and
 * getCaption likewise share one field.
 */
package com.oblarel.bean;

import org.json.JSONObject;

import java.io.Serializable;

/**
 * One photo of a spot with its caption and place. The photo is a local path when the spot has
 * been edited on this device and not uploaded yet, otherwise a URL.
 */
public class SpotDetail implements Serializable {
    private String detail_id;
    private String text;
    private String photo;
    /**
     * 0 when the JSON lacks photo_width, since optInt falls back to 0; photo_height behaves the
     * same.
     */
    private int photo_width;
    private int photo_height;
    private String photo_date_created;
    /**
     * Filled by optDouble, which gives NaN rather than 0 for a missing lat or lng key.
     */
    private double lat;
    private double lng;
    /**
     * False unless setiSLocalImage(true) is called; the JSON constructor leaves it false.
     */
    private boolean isLocalImage;
    /**
     * Position flags of this photo among the spot's photos, set by the caller through setFirst and
     * setLast.
     */
    private boolean isFirst;
    private boolean isLast;

    public SpotDetail() {
    }

    /**
     * A null json leaves every field at its default; a missing text key gives "" from optString,
     * not null.
     */
    public SpotDetail(JSONObject json) {
        if (json != null) {
            detail_id = json.optString("detail_id");
            text = json.optString("text");
            photo = json.optString("photo");
            photo_width = json.optInt("photo_width");
            photo_height = json.optInt("photo_height");
            photo_date_created = json.optString("photo_date_created");
            lat = json.optDouble("lat");
            lng = json.optDouble("lng");
        }
    }

    public String getDetailId() {
        return detail_id;
    }

    public void setDetail_id(String detail_id) {
        this.detail_id = detail_id;
    }

    public String getText() {
        return text;
    }

    public String getCaption() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getPhoto() {
        return photo;
    }

    public String getPhotoUrl() {
        return photo;
    }

    public String getLocalPath() {
        return photo;
    }

    public void setPhoto(String photo) {
        this.photo = photo;
    }

    public int getPhotoWidth() {
        return photo_width;
    }

    public void setPhoto_width(int photo_width) {
        this.photo_width = photo_width;
    }

    public int getPhotoHeight() {
        return photo_height;
    }

    public void setPhoto_height(int photo_height) {
        this.photo_height = photo_height;
    }

    public String getPhotoDateCreated() {
        return photo_date_created;
    }

    public void setPhoto_date_created(String photo_date_created) {
        this.photo_date_created = photo_date_created;
    }

    public double getLat() {
        return lat;
    }

    public void setLat(double lat) {
        this.lat = lat;
    }

    public double getLng() {
        return lng;
    }

    public void setLng(double lng) {
        this.lng = lng;
    }

    public boolean isLocalImage() {
        return isLocalImage;
    }

    public boolean isLocal() {
        return isLocalImage;
    }

    public void setiSLocalImage(boolean isLocalImage) {
        this.isLocalImage = isLocalImage;
    }

    public boolean isFirstDetail() {
        return isFirst;
    }

    public void setFirst(boolean isFirst) {
        this.isFirst = isFirst;
    }

    public boolean isLastDetail() {
        return isLast;
    }

    public void setLast(boolean isLast) {
        this.isLast = isLast;
    }
}

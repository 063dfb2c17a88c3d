package com.oblarel.map;

import android.graphics.Bitmap;

/**
 * A map marker: its icon, the icon's anchor, the point it marks (device and map coordinates) and
 * the way point content it stands for.
 */
public class OverlayMarkLocation {
    private final Bitmap icon;
    private float anchorX;
    private float anchorY;
    private double latitude;
    private double longitude;
    private double mapLatitude;
    private double mapLongitude;
    private String photo;
    private String text;
    private int index;

    public OverlayMarkLocation(Bitmap icon) {
        this.icon = icon;
    }

    public void setAnchor(float anchorX, float anchorY) {
        this.anchorX = anchorX;
        this.anchorY = anchorY;
    }

    public void setCoordinates(double latitude, double longitude, double mapLatitude, double mapLongitude) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.mapLatitude = mapLatitude;
        this.mapLongitude = mapLongitude;
    }

    public void setContent(String photo, String text, int index) {
        this.photo = photo;
        this.text = text;
        this.index = index;
    }
}

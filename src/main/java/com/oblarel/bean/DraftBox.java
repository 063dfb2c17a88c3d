/*
 * Mutable holder of one saved draft, filled through setters and read by the draft list.
 * getLastModify and getTime return the same value, and the cover stored by setCover comes back
 * through getCoverUrl.
 */
package com.oblarel.bean;

import com.oblarel.net.bean.NetTrip;

import java.util.ArrayList;

/**
 * A story draft kept in the draft folder: its file, trip, items and the summary the draft list
 * shows.
 */
public class DraftBox {
    /**
     * Location of the draft's own file, as given to setCachePath.
     */
    private String cachePath;
    private long lastModify;
    private NetTrip netTrip;
    /**
     * The story's items in order; each is one of the ISpotPreviewItem kinds, told apart by
     * getType.
     */
    private ArrayList<ISpotPreviewItem> spot;
    private String description;
    private String cover;
    /**
     * Set through setHaveImage; this class has no getter for it.
     */
    private boolean haveImage;

    public String getCachePath() {
        return cachePath;
    }

    public void setCachePath(String cachePath) {
        this.cachePath = cachePath;
    }

    public long getLastModify() {
        return lastModify;
    }

    public void setLastModify(long lastModify) {
        this.lastModify = lastModify;
    }

    public long getTime() {
        return lastModify;
    }

    public NetTrip getNetTrip() {
        return netTrip;
    }

    public void setNetTrip(NetTrip netTrip) {
        this.netTrip = netTrip;
    }

    public ArrayList<ISpotPreviewItem> getSpot() {
        return spot;
    }

    public void setSpot(ArrayList<ISpotPreviewItem> spot) {
        this.spot = spot;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getCoverUrl() {
        return cover;
    }

    public void setCover(String cover) {
        this.cover = cover;
    }

    public void setHaveImage(boolean haveImage) {
        this.haveImage = haveImage;
    }
}

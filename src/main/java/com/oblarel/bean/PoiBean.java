/*
 * Mutable POI row of the picker, filled through setters. getNetId returns the id given to setId,
 * getPoiName and getName return the same name, and setSpot_region pairs with getSpotRegion.
 */
package com.oblarel.bean;

/**
 * A POI offered in the POI picker (recent or nearby), with its selection state.
 */
public class PoiBean {
    private long id;
    private String poiName;
    private String poiAddress;
    private String spot_region;
    private int category;
    /**
     * Set through setType; this class has no getter for it.
     */
    private int type;
    /**
     * Read through isVerified; false until setVerified(true).
     */
    private boolean verified;
    /**
     * Selection state of the row in the picker; false on a new object.
     */
    private boolean checked;

    public long getNetId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getPoiName() {
        return poiName;
    }

    public String getName() {
        return poiName;
    }

    public void setPoiName(String poiName) {
        this.poiName = poiName;
    }

    public String getPoiAddress() {
        return poiAddress;
    }

    public void setPoiAddress(String poiAddress) {
        this.poiAddress = poiAddress;
    }

    public String getSpotRegion() {
        return spot_region;
    }

    public void setSpot_region(String spot_region) {
        this.spot_region = spot_region;
    }

    public int getCategory() {
        return category;
    }

    public void setCategory(int category) {
        this.category = category;
    }

    public void setType(int type) {
        this.type = type;
    }

    public boolean isVerified() {
        return verified;
    }

    public void setVerified(boolean verified) {
        this.verified = verified;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }
}

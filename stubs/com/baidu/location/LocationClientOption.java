/*
 * Stand-in for the Baidu location SDK's LocationClientOption: how a LocationClient locates
 * (coordinate type, whether satellites are used, the interval between fixes).
 */
package com.baidu.location;

public class LocationClientOption {

    public enum LocationMode {
        /** Satellite and network positioning together. */
        Hight_Accuracy
    }

    private String coorType;
    private boolean openGps;
    private LocationMode locationMode = LocationMode.Hight_Accuracy;
    private int scanSpan;

    public void setCoorType(String coorType) {
        this.coorType = coorType;
    }

    public String getCoorType() {
        return coorType;
    }

    public void setOpenGps(boolean openGps) {
        this.openGps = openGps;
    }

    public boolean isOpenGps() {
        return openGps;
    }

    public void setLocationMode(LocationMode locationMode) {
        this.locationMode = locationMode;
    }

    /** Milliseconds between fixes; 0 asks for single fixes only. */
    public void setScanSpan(int scanSpan) {
        this.scanSpan = scanSpan;
    }

    public int getScanSpan() {
        return scanSpan;
    }
}

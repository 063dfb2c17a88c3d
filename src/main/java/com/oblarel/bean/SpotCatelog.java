package com.oblarel.bean;

/**
 * An entry of the story catalogue of a trip: type 0 is a day header, type 1 a spot.
 */
public class SpotCatelog {
    private int type;
    private String title;
    private String spotId;

    public SpotCatelog(int type, String title, String spotId) {
        this.type = type;
        this.title = title;
        this.spotId = spotId;
    }

    public int getType() {
        return type;
    }

    public String getTitle() {
        return title;
    }

    public String getSpotId() {
        return spotId;
    }
}

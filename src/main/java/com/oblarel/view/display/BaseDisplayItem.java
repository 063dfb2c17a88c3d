package com.oblarel.view.display;

import com.oblarel.bean.SpotList;

/**
 * Holds the spot a display row belongs to, and the first image URL of that spot's picture row,
 * which the function bar uses for sharing.
 */
public abstract class BaseDisplayItem implements IDisplaySpotItem {
    public static final int TYPE_DAY = 0;
    public static final int TYPE_SPOT = 1;
    public static final int TYPE_DESC = 2;
    public static final int TYPE_IMGS = 3;
    public static final int TYPE_FUNC = 4;
    public static final int TYPE_LOCATION = 5;

    private SpotList data;
    private String firstImg;

    public void setData(SpotList data) {
        this.data = data;
    }

    @Override
    public SpotList getData() {
        return data;
    }

    @Override
    public SpotList getSpot() {
        return data;
    }

    public String getFirstImg() {
        return firstImg;
    }

    public void setFirstImg(String firstImg) {
        this.firstImg = firstImg;
    }
}

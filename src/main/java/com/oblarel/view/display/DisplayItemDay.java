package com.oblarel.view.display;

/**
 * Day header row, showing the date text of the day's first spot.
 */
public class DisplayItemDay extends BaseDisplayItem {
    private String time;

    @Override
    public int getType() {
        return TYPE_DAY;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public String getDayText() {
        return time;
    }
}

package com.oblarel.view.display;

/**
 * Location row. Its text is the custom location or the POI name; a verified POI makes it a link
 * to the POI page.
 */
public class DisplayItemLocation extends BaseDisplayItem {
    private String location;
    private boolean bind;

    @Override
    public int getType() {
        return TYPE_LOCATION;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public String getLocationText() {
        return location;
    }

    public void setBind(boolean bind) {
        this.bind = bind;
    }

    public boolean hasPoi() {
        return bind;
    }
}

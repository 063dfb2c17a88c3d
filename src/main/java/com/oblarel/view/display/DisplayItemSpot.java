package com.oblarel.view.display;

import com.oblarel.utility.ISODateUtils;
import com.oblarel.utility.Utility;

import java.util.Date;

/**
 * Spot title row: the spot's name and the time of day it was recorded.
 */
public class DisplayItemSpot extends BaseDisplayItem {

    @Override
    public int getType() {
        return TYPE_SPOT;
    }

    public String getName() {
        return getData() == null ? null : getData().getSpotName();
    }

    /** The spot's time as HH:mm, or empty when it has none. */
    public String getTime() {
        Date date = getData() == null ? null : ISODateUtils.parse(getData().getDateTour());
        return date == null ? "" : Utility.formatDate(date.getTime(), "HH:mm");
    }

    /** 0 lets the adapter use its default text colour. */
    public int getTextColor() {
        return 0;
    }
}

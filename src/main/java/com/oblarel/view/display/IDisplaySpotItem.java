package com.oblarel.view.display;

import com.oblarel.bean.SpotList;

/**
 * One row of the small spot display list. The type picks the row layout: 0 day, 1 spot,
 * 2 description, 3 pictures, 4 function bar, 5 location.
 */
public interface IDisplaySpotItem {
    int getType();

    /** The spot this row belongs to. */
    SpotList getData();

    /** Same spot as getData. */
    SpotList getSpot();
}

package com.oblarel.life;

/**
 * One row of the photo selection grid. The view type is 0 for an image cell, 1 for a date header
 * and 2 for the padding row.
 */
public interface ILifeSelectItem {
    int getViewType();

    default int getItemType() {
        return getViewType();
    }

    default int getType() {
        return getViewType();
    }
}

package com.oblarel.life;

/**
 * Empty row after the last image cell; view type 2 spans the whole grid width.
 */
public class LifeSelectItemPadding implements ILifeSelectItem {
    @Override
    public int getViewType() {
        return 2;
    }
}

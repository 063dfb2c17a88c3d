/*
 * Grid item for a date header, with view type 1 and one display string.
 */
package com.oblarel.life;

public class LifeSelectItemDate implements ILifeSelectItem {
    private String text;
    @Override
    public int getViewType() {
        return 1;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }
}

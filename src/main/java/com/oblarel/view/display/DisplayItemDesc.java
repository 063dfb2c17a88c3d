/*
 * Description row of the spot list, type 2, holding the spot's text set by setDesc and read
 * through getText.
 */
package com.oblarel.view.display;

/**
 * Description row holding the spot's text.
 */
public class DisplayItemDesc extends BaseDisplayItem {
    private String desc;

    @Override
    public int getType() {
        return TYPE_DESC;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public String getText() {
        return desc;
    }
}

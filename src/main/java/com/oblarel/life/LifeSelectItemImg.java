/*
 * Grid cell for one image. It holds the image, its checked state, its order and a space type that
 * the fragment cycles 0 to 2 within each day. Its view type is 0, and callers use that to cast
 * items to this class.
 */
package com.oblarel.life;

import com.oblarel.gallery.Image;

public class LifeSelectItemImg implements ILifeSelectItem {
    private Image image;
    private boolean checked;

    public int getOrder() {
        return order;
    }

    public int getSpaceType() {
        return spaceType;
    }

    public void setSpaceType(int spaceType) {
        this.spaceType = spaceType;
    }

    private int order = 0;
    private int spaceType = 0;

    public void setOrder(int order) {
        this.order = order;
    }

    @Override
    public int getViewType() {
        return 0;
    }

    public Image getImage() {

        return image;
    }

    public void setImage(Image image) {
        this.image = image;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }
}

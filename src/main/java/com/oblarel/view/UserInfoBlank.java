/*
 * A list item that holds only a height and reports view type -1.
 */
package com.oblarel.view;

public class UserInfoBlank implements IUserInfoItem {
    private float height;


    public float getHeight() {
        return height;
    }

    public void setHeight(float height) {
        this.height = height;
    }

    @Override
    public int getViewType() {
        return -1;
    }
}

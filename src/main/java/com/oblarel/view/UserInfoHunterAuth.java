/*
 * A list item with no data that reports view type 9.
 */
package com.oblarel.view;

public class UserInfoHunterAuth implements IUserInfoItem {
    @Override
    public int getViewType() {
        return 9;
    }
}

/*
 * Holds a section header row with a title, a count and a more-menu flag, and reports view type 2.
 * toString prints all three fields for logging.
 */
package com.oblarel.view;

public class UserItemMenuHeader implements IUserInfoItem{
    private String titleName;
    private int count;
    private boolean hasMoreMenu;

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public String getTitleName() {
        return titleName;
    }

    public void setTitleName(String titleName) {
        this.titleName = titleName;
    }

    public void setHasMoreMenu(boolean hasMoreMenu) {
        this.hasMoreMenu = hasMoreMenu;
    }

    @Override
    public String toString() {
        return "UserItemMenuHeader{" +
                "titleName='" + titleName + '\'' +
                ", count=" + count +
                ", hasMoreMenu=" + hasMoreMenu +
                '}';
    }

    @Override
    public int getViewType() {
        return 2;
    }
}

/*
 * Adds a relationship code to the shared header fields; changeRelationShip finds this item by its
 * view type 1 and updates the code.
 */
package com.oblarel.view;

public class UserItemOtherHeader extends BaseUserItemHeader implements IUserInfoItem {
    private int relationShip;

    public int getRelationShip() {
        return relationShip;
    }

    public void setRelationShip(int relationShip) {
        this.relationShip = relationShip;
    }

    @Override
    public int getViewType() {
        return 1;
    }
}
